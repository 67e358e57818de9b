/*
 * Scheduled job that runs the enabled collection projects named in the "number" parameter. A
 * missing map or empty number throws KDBizException. Otherwise each loaded project whose execute
 * type is not "2" is run through ProjectService, and its result description is logged.
 */
package kd.eafc.collect.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * @description: 收集方案自动执行任务
 */
public class IntegrateProjectAutoExecuteTask extends AbstractTask {
	private static Log logger = LogFactory.getLog(IntegrateProjectAutoExecuteTask.class);

	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("进入自动执行方案调度,编码:{}", map != null ? map.get("number") : null);
		if (map == null || StringUtil.isEmpty(map.get("number"))) {
			logger.error("方案编码number为空");
			throw new KDBizException("方案编码number为空");
		}
		//只查询启用的
		Object number = map.get("number");
		// Accepts a comma-separated list, e.g. "P1,P2" gives an in-filter on two numbers; parts
		// are not trimmed, so "P1, P2" looks for " P2". Only projects with enable "1" are loaded.
		QFilter qFilter = new QFilter("number", "in", number.toString().split(",")).and("enable", "=", "1");
		DynamicObject[] projects = BusinessDataServiceHelper.load("eafc_im_project",
				EafcUtil.getAllFieldSql("eafc_im_project"), qFilter.toArray());
		for (DynamicObject project : projects) {
			String executeType = project.getString("eafc_execute_type");
			// Type "2" is skipped with an error log and the loop continues; any other value, null
			// included, is executed.
			if (StringUtil.equals(executeType, "2")) {
				logger.error("该方案的执行类型不是自动启动,编码:{}", project.getString("number"));
				continue;
			}
			logger.info("开始执行方案,编码:{}", project.getString("number"));
			// Projects run one at a time in the order returned by the load.
			Map<String, String> result = ProjectService.getInstance().execute(project.get("id"));
			logger.info("结束执行方案,返回:{}", result.get("description"));
		}
	}

}
