/*
 * Exposes getArchiveStatus under /archive. It hands the request's params item list to
 * ArchiveRecordService and returns the service's result list as a success.
 */
package kd.eafc.collect.openapi.v2;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.collect.openapi.v2.data.ArchiveRecordDataResult;
import kd.eafc.collect.openapi.v2.model.ArchiveReqItemModel;
import kd.eafc.collect.openapi.v2.model.ArchiveReqModel;
import kd.eafc.collect.service.ArchiveRecordService;
import kd.eafc.collect.service.impl.ArchiveRecordServiceImpl;

/**
 * 归档状态接口，对外调用
 */
@ApiController(value = "dev", desc = "归档状态查询")
@ApiMapping("/archive")
public class ArchiveRecordApiController {

    private Log log = LogFactory.getLog(ArchiveRecordApiController.class);

    /**
     * Each controller object creates its own service instance when it is constructed.
     */
    private final ArchiveRecordService archiveService =  new ArchiveRecordServiceImpl();

    @ApiPostMapping(value = "getArchiveStatus", desc = "归档状态查询")
    public CustomApiResult<Object> getArchiveStatus(@NotNull @Valid @ApiRequestBody(value = "归档查询请求", required = true)
                                                            ArchiveReqModel arcReqModel) {
        log.info("ArchiveRecordApiController.getArchiveStatus.param:{}",arcReqModel);
        // The list is passed through unchanged, whether null or empty; how those cases are handled
        // is up to the service.
        List<ArchiveReqItemModel> paramArr = arcReqModel.getParams();
        List<ArchiveRecordDataResult> result = archiveService.getArchiveStatus(paramArr);

        // The result is always a success; a failure can only surface as an exception from the
        // service.
        return CustomApiResult.success(result);
    }
}
