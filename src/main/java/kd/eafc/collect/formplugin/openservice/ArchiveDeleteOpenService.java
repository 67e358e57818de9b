/*
 * Validates a delete request's parameters and passes them to the file handling service's
 * isRepeatArchive method, then turns the returned errcode/description map into an ApiResult.
 * doCustomService runs doBusiness inside a required transaction. On any exception it marks that
 * transaction for rollback and returns errcode "-1" with the exception message. The service is
 * called only after checkParam passes.
 */
package kd.eafc.collect.formplugin.openservice;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.util.StringUtil;

/**
 * 电子档案云删除归档文件API
 */
public class ArchiveDeleteOpenService implements IBillWebApiPlugin {
	private static final Log logger = LogFactory.getLog(ArchiveDeleteOpenService.class);
	/**
	 * One static service instance is shared by every call of this plugin.
	 */
	private static FileHandleService service = new FileHandleServiceImpl();
	
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
    	// The try-with-resources closes the handle after the inner block returns, so a rollback
    	// mark set in the catch is already on the handle when it closes.
    	try (TXHandle tx = TX.required()) {
    		try {
                return doBusiness(params);
            } catch (Exception e) {
                // The rollback is marked rather than rethrown, so the caller still gets a failure
                // ApiResult instead of an exception.
                tx.markRollback();
                logger.info("【电子档案云API】失败：", e);
                return errorResult("-1", e.getMessage());
            }
        }
    }
    
    private ApiResult doBusiness(Map<String, Object> params) {
    	logger.info("delete data:{}", params);
    	if(!checkParam(params)) {
    		return errorResult(ErrorType.DEAL_PARAM_IS_NULL);
    	}
    	Map<String, Object> map = service.isRepeatArchive(params);
		// Any errcode other than the SUCCESS code is relayed unchanged, with the service's own
		// description as the message.
		if (!ErrorType.SUCCESS.getErrcode().equals(map.get("errcode"))) {
			return errorResult(map.get("errcode").toString(),map.get("description").toString());
        }
		return successResult();
    }
    
    private boolean checkParam(Map<String, Object> params) {
    	// A request needs accountBookNo plus either both businessType and period, or billids. For
    	// example, {accountBookNo:"A", billids:"1,2"} passes, while {accountBookNo:"A",
    	// businessType:"X"} fails because period is missing.
    	return StringUtil.isNotEmpty(params) 
				&& StringUtil.isNotEmpty(params.get("accountBookNo"))
				&& ((StringUtil.isNotEmpty(params.get("businessType")) 
						&& StringUtil.isNotEmpty(params.get("period")))
					|| StringUtil.isNotEmpty(params.get("billids")));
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
        // ApiResult.fail takes the message first and the code second, the reverse of this method's
        // parameters.
        ApiResult result = ApiResult.fail(description, errcode);
        return result;
    }
}
