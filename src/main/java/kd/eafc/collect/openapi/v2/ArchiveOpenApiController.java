/*
 * Declares the archive open-API endpoints under /archive. upload, start and delete each copy their
 * request model field by field into a String-keyed map and pass it to the static
 * FileHandleService. An errcode in the returned map equal to ErrorType.SUCCESS becomes a success
 * result; anything else becomes a failure carrying errcode and description. The three auth/
 * endpoints hand big-file work to UploadBigFileService in the steps their descriptions give (get
 * an upload id, upload chunks, merge) and wrap whatever it returns as success. Both services are
 * static, so one instance of each serves every controller object, including those the servlets
 * create per request.
 */
package kd.eafc.collect.openapi.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.collect.model.GetFileIdDto;
import kd.eafc.collect.model.UploadChunkDto;
import kd.eafc.collect.openapi.v2.model.DeleteReqModel;
import kd.eafc.collect.openapi.v2.model.StartReqModel;
import kd.eafc.collect.openapi.v2.model.UploadReqModel;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.UploadBigFileService;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.service.impl.UploadBigFileServiceImpl;
import kd.eafc.collect.util.ErrorType;

/**
 * openapi 的controller
 *
 */
@ApiController(value = "dev", desc = "归档API")
@ApiMapping("/archive")
public class ArchiveOpenApiController implements Serializable {
    private static final Log logger = LogFactory.getLog(ArchiveOpenApiController.class);

    private static FileHandleService service = new FileHandleServiceImpl();

    private static final UploadBigFileService uploadBigFileService = new UploadBigFileServiceImpl();

    /**
     * Only the fields put below reach the service, so a new field on UploadReqModel must also be
     * added to paramMap.
     */
    @ApiPostMapping(value = "upload", desc = "上传文件")
    public CustomApiResult<Object> upload(@NotNull @Valid @ApiRequestBody(value = "上传文件请求", required = true) UploadReqModel uploadReqModel) {
        logger.info("ArchiveOpenApiController.upload,param:{}", uploadReqModel);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("accountBookNo", uploadReqModel.getAccountBookNo()); // 核算主体编码
        paramMap.put("accountBookName", uploadReqModel.getAccountBookName()); //核算主体名称
        paramMap.put("institutionIssuesNo", uploadReqModel.getInstitutionIssuesNo()); // 发行机构编码
        paramMap.put("institutionIssuesName", uploadReqModel.getInstitutionIssuesName()); // 发行机构名称
        paramMap.put("period", uploadReqModel.getPeriod()); // 期间
        paramMap.put("batchNumber", uploadReqModel.getBatchNumber()); // 批号
        paramMap.put("businessType", uploadReqModel.getBusinessType()); // 业务类型
        paramMap.put("fileName", uploadReqModel.getFileName()); // 文件名称
        paramMap.put("filebase64", uploadReqModel.getFilebase64()); // 文件流base64字符串
        paramMap.put("filePath", uploadReqModel.getFilePath());
        Map<String, Object> result = service.upload(paramMap);
        // The comparison starts from the constant, so a missing errcode does not throw here; it
        // simply selects the failure branch.
        if(ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
            return CustomApiResult.success(null);
        }
        // A failing result must contain both errcode and description, because toString is called
        // on each.
        return CustomApiResult.fail(result.get("errcode").toString(),  result.get("description").toString());
    }


    /**
     * Forwards the notification fields, including archivist and dataSource, to startAnalysis; no
     * file content is part of this call.
     */
    @ApiPostMapping(value = "start", desc = "归档通知")
    public CustomApiResult<Object> start(@NotNull @Valid @ApiRequestBody(value = "归档通知请求", required = true) StartReqModel startReqModel) {
        logger.info("ArchiveOpenApiController.start,param:{}", startReqModel);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("accountBookNo", startReqModel.getAccountBookNo()); // 核算主体编码
        paramMap.put("accountBookName", startReqModel.getAccountBookName()); // 核算主体名称
        paramMap.put("institutionIssuesNo", startReqModel.getInstitutionIssuesNo()); // 发行机构编码
        paramMap.put("institutionIssuesName", startReqModel.getInstitutionIssuesName()); // 发行机构名称
        paramMap.put("period", startReqModel.getPeriod()); // 期间
        paramMap.put("batchNumber", startReqModel.getBatchNumber()); // 批号
        paramMap.put("archivist", startReqModel.getArchivist()); // 归档人
        paramMap.put("dataSource", startReqModel.getDataSource()); //标识数据来源
        Map<String, Object> result = service.startAnalysis(paramMap);
        if(ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
            return CustomApiResult.success(null);
        }
        return CustomApiResult.fail(result.get("errcode").toString(),  result.get("description").toString());
    }

    /**
     * The collected fields go to the service's isRepeatArchive. A success returns an empty list,
     * so data is a list rather than null.
     */
    @ApiPostMapping(value = "delete", desc = "反归档")
    public CustomApiResult<@ApiResponseBody List<Map<String, String>>> delete(@NotNull @Valid @ApiRequestBody(value = "反归档请求", required = true) DeleteReqModel deleteReqModel) {
        logger.info("ArchiveOpenApiController.delete,param:{}", deleteReqModel);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("accountBookNo", deleteReqModel.getAccountBookNo()); // 核算主体编码
        paramMap.put("accountBookName", deleteReqModel.getAccountBookName()); // 核算主体名称
        paramMap.put("institutionIssuesNo", deleteReqModel.getInstitutionIssuesNo()); // 发行机构编码
        paramMap.put("institutionIssuesName",deleteReqModel.getInstitutionIssuesName()); // 发行机构名称
        paramMap.put("period", deleteReqModel.getPeriod()); // 期间
        paramMap.put("businessType", deleteReqModel.getBusinessType()); // 业务类型
        paramMap.put("billids", deleteReqModel.getBillids()); //单据id数组
        paramMap.put("archivist", deleteReqModel.getArchivist()); // 归档人
        paramMap.put("dataSource", deleteReqModel.getDataSource()); //标识数据来源
        paramMap.put("currency", deleteReqModel.getCurrency()); // 币别
        paramMap.put("reportType", deleteReqModel.getReportType()); // 报表类型
        Map<String, Object> result = service.isRepeatArchive(paramMap);
        if(ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
            return CustomApiResult.success(new ArrayList<>());
        }
        // On failure the service may put per-bill errors in data. The raw cast expects a list of
        // maps, and a value of another type throws ClassCastException. Each entry is copied into a
        // new map keeping only billid and message, so [{billid:"1", message:"m", x:"y"}] returns
        // [{billid:"1", message:"m"}].
        Object data = result.get("data");
        if(null != data){
            List<Map<String, String>> failList = (List) data;
            List<Map<String, String>> deleteFailList = Lists.newArrayList();
            for(Map<String, String> map : failList){
                Map<String, String> deleteFailMap = Maps.newHashMap();
                deleteFailMap.put("billid", map.get("billid"));
                deleteFailMap.put("message", map.get("message"));
                deleteFailList.add(deleteFailMap);
            }

            // The failure is built first and the trimmed list attached with setData, so errcode,
            // description and the per-bill list are returned together.
            CustomApiResult<List<Map<String, String>>> result1= CustomApiResult.fail(result.get("errcode").toString(),  result.get("description").toString());
            result1.setData(deleteFailList);
            return result1;
        }
        // Without data the failure carries only errcode and description.
        return CustomApiResult.fail(result.get("errcode").toString(),  result.get("description").toString());
    }

    /**
     * * 文件上传：get up load id
     */
    @ApiPostMapping(value = "auth/start/getuploadId", desc = "大文件上传接口（获取上传id）")
    public CustomApiResult<Map<String, Object>> getuploadId( @ApiRequestBody(required = true) GetFileIdDto getFileIdModel) {
        logger.info("ArchiveOpenApiController.getFileId");
        // 获取文件id
        return CustomApiResult.success(uploadBigFileService.uploadBigFile(getFileIdModel.convertToJSONObject()));
    }

    /**
     * * 文件上传：上传文件
     */
    @ApiPostMapping(value = "auth/uploadChunk", desc = "大文件上传接口（分块上传）")
    public CustomApiResult<Map<String, Object>> uploadChunk( @ApiRequestBody(required = true) UploadChunkDto uploadChunkModel) {
        logger.info("ArchiveOpenApiController.uploadChunk");
        // 上传文件
        return CustomApiResult.success(uploadBigFileService.uploadChunk(uploadChunkModel.convertToJSONObject()));
    }

    /**
     * * 文件上传：合并文件
     */
    @ApiPostMapping(value = "auth/mergeFile", desc = "大文件上传接口（合并分块）")
    public CustomApiResult<Map<String, Object>> mergeFile(@ApiParam("uploadId") String uploadId, @ApiParam("fileMd5") String fileMd5) {
        logger.info("ArchiveOpenApiController.mergeFile,param1:{}, param2:{}", uploadId, fileMd5);
        // 合并文件
        return CustomApiResult.success(uploadBigFileService.mergeFile(uploadId, fileMd5));
    }
}
