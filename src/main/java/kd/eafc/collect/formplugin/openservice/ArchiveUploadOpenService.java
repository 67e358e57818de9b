/*
 * Validates a file upload request and passes it to the file handling service's upload method,
 * converting the returned errcode/description map into an ApiResult. Unlike the delete and start
 * services, this one opens no transaction. An exception is only logged and returned as errcode
 * "-1" with its message. The upload is attempted only after checkParam accepts the parameters.
 */
package kd.eafc.collect.formplugin.openservice;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.util.StringUtil;

/**
 * 电子档案云上传文件API
 */
public class ArchiveUploadOpenService implements IBillWebApiPlugin {
	private static final Log logger = LogFactory.getLog(ArchiveUploadOpenService.class);
	/**
	 * The service instance is static and shared by every upload call.
	 */
	private static FileHandleService service = new FileHandleServiceImpl();
	
    @Override
    public ApiResult doCustomService(Map<String, Object> params){
    	try {
            // No transaction is opened here, so nothing is rolled back when doBusiness throws.
            return doBusiness(params);
        } catch (Exception e) {
            logger.info("【电子档案云API】上传文件失败：", e);
            return errorResult("-1", e.getMessage());
        }
    }
    
    private ApiResult doBusiness(Map<String, Object> params) {
    	//1. 参数完整性校验
    	if (!checkParam(params)) {
    		// The file name is logged only after validation, so it is known to be non-empty at
    		// that point.
    		return errorResult(ErrorType.DEAL_PARAM_IS_NULL);
    	}
    	logger.info("正在上传:"+params.get("fileName"));
    	//2.上传附件
    	Map<String, Object> map = service.upload(params);
		// Any errcode from the service other than SUCCESS is returned as-is with its description.
		if (!ErrorType.SUCCESS.getErrcode().equals(map.get("errcode"))) {
			return errorResult(map.get("errcode").toString(),map.get("description").toString());
        }
		return successResult();
    }
    
    private boolean checkParam(Map<String, Object> params) {
    	// batchNumber, businessType, period, accountBookNo and fileName are all required, and the
    	// content must come from filebase64 or filePath. Either one is enough: a request carrying
    	// only filePath passes.
    	return params != null
			&& StringUtil.isNotEmpty(params.get("batchNumber"))
			&& StringUtil.isNotEmpty(params.get("businessType"))
			&& StringUtil.isNotEmpty(params.get("period"))
			&& StringUtil.isNotEmpty(params.get("accountBookNo"))
			&& StringUtil.isNotEmpty(params.get("fileName"))
			&& (StringUtil.isNotEmpty(params.get("filebase64")) || StringUtil.isNotEmpty(params.get("filePath")));
    }

    private ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getErrcode());
        result.setMessage(ErrorType.SUCCESS.getDescription());
        return result;
    }

    private ApiResult errorResult(ErrorType error) {
        ApiResult result = ApiResult.fail(error.getDescription(), error.getErrcode());
        return result;
    }
    
    private ApiResult errorResult(String errcode, String description) {
        // The fail factory takes the description first and the code second.
        ApiResult result = ApiResult.fail(description, errcode);
        return result;
    }
}
