/*
 * Scheduled job that closes finished collection batches and starts their archive analysis. It
 * loads execution logs with status "0", groups them by batch number, and treats a batch as
 * complete once its log count equals the number of content rows on its project. A complete batch
 * has its logs set to "2" and saved. If their success counts sum above zero, a parameter map is
 * built from the first log, a batch context is created for the log's creator and organisation, and
 * IntegrateService.startAnalysis runs with that map.
 */
package kd.eafc.collect.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.integrate.IntegrateService;

/**
 * @description: 自动拆分归档的任务
 */
public class IntegrateAnalysisTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(IntegrateAnalysisTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		// Tenant, account, language and user are read once from the current context before the
		// loop; the user id is used only for logging.
		String tenant_id = RequestContext.get().getTenantId();
		String account_id = RequestContext.get().getAccountId();
		Lang lang = RequestContext.get().getLang();
		String userId = RequestContext.get().getUserId();
		// 查找执行日志中单据状态是执行中（即未拆分）的记录
		QFilter qFilter = new QFilter("eafc_exec_status", "=", "0");
		// The exists check skips the load when no log is pending.
		if (ORM.create().exists("eafc_im_project_exec_log", qFilter.toArray())){


			DynamicObject[] projectExecLogs = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id,eafc_batch_num,eafc_project,eafc_arcorg,"
					+ "eafc_book_type,eafc_period,eafc_exec_status,creator,eafc_sucess_count", qFilter.toArray());
			// Each group holds the pending logs of one batch number.
			Map<String, List<DynamicObject>> logListMap = Arrays.stream(projectExecLogs).collect(Collectors.groupingBy(log->log.getString("eafc_batch_num")));

			logListMap.forEach((batchNum,logList)->{
				//根据方案id加载方案
				Object projectId = logList.get(0).getDynamicObject("eafc_project").get("id");
				// The project is taken from the first log of the batch.
				DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "eafc_im_project");
				// Example: a project with three content rows and a batch with two pending logs is
				// left untouched until a later run finds three.
				DynamicObjectCollection contentCollection = projectObj.getDynamicObjectCollection("eafc_entryentity_content");
				//流程执行完成
				if(logList.size()==contentCollection.size()) {
					//将执行完成的日志单据状态改为已完成
					logList.forEach(log -> {
						// Status "2" is written before any analysis, so later runs no longer pick
						// up the batch, even when nothing was collected.
						log.set("eafc_exec_status", "2");
					});
					SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
					//如果收集成功的条数大于0,则进入档案拆分流程
					if (logList.stream().mapToInt(log-> log.getInt("eafc_sucess_count")).sum()>0) {
						// Book number and name, period and archivist come from the first log;
						// book-type fields are added only when that log has a book type.
						Map<String, Object> paramMap = new HashMap<>();
						paramMap.put("accountBookNo", logList.get(0).getDynamicObject("eafc_arcorg").getString("number"));
						paramMap.put("accountBookName", logList.get(0).getDynamicObject("eafc_arcorg").getString("name"));
						if (null!=logList.get(0).getDynamicObject("eafc_book_type")){
							paramMap.put("institutionIssuesNo", logList.get(0).getDynamicObject("eafc_book_type").getString("number"));
							paramMap.put("institutionIssuesName", logList.get(0).getDynamicObject("eafc_book_type").getString("name"));
						}
						paramMap.put("period", logList.get(0).getString("eafc_period"));
						paramMap.put("batchNumber", batchNum);
						paramMap.put("archivist", logList.get(0).getString("creator.name"));
						paramMap.put("dataSource", "integrate");
						logger.info("IntegrateAnalysisTask归档通知参数:{}", paramMap);

						// 用作业创建上下文
						DynamicObject[] log = BusinessDataServiceHelper.load("eafc_im_project_exec_log","creator,eafc_arcorg" ,new QFilter[] {new QFilter("eafc_batch_num", "=", batchNum)});
						// Reloads every log of the batch, whatever its status, and takes the
						// creator and organisation ids from the first one.
						String logUserId = log[0].getString("creator.id");
						String logOrgId = log[0].getString("eafc_arcorg.id");
						logger.info("执行作业者id：userId{}，登陆人id：{}",userId,logUserId);
						// The batch context uses the log's creator and organisation with the
						// tenant, account and language captured at the start.
						RequestContextCreator.createBatch(tenant_id, account_id, logUserId,
								Long.parseLong(logOrgId),lang, false);
						// A new IntegrateService is created for each batch that reaches this
						// point.
						new IntegrateService().startAnalysis(paramMap);
					}
				}
			});
		}
	}
}
