/*
 * Provides four-property inspection entry points. queryInspectListInfo writes a start and an end
 * message to the shared class logger around a non-empty check on its InspectInfo argument.
 */
package kd.eafc.collect.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.util.StringUtil;

/**
 * 四性检测
 *
 */
public class InspectService {

    private final static Log logger = LogFactory.getLog(InspectService.class);

    public void archiveInspect() {

    }

    /**
     * 通过批量列表查询四性检测数据
     *
     * @param inspectInfo 批量列表参数
     */
    public void queryInspectListInfo(InspectInfo inspectInfo) {
        logger.info("开始四性检测......");
        if (StringUtil.isNotEmpty(inspectInfo)) {

        }
        logger.info("结束四性检测......");
    }

}
