/*
 * Validates an archive start notice and hands it to the file handling service's startAnalysis,
 * mapping its errcode/description reply to an ApiResult. doCustomService wraps doBusiness in a
 * required transaction. Any exception marks that transaction for rollback, is logged at error
 * level, and is returned as errcode "-1" with the exception message. The parameter check runs
 * first, so the service is reached only with batchNumber, period and accountBookNo all present and
 * non-blank.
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
 * 电子档案云推送归档通知API
 */
public class ArchiveStartOpenService implements IBillWebApiPlugin {
	private static final Log logger = LogFactory.getLog(ArchiveStartOpenService.class);
	/**
	 * A single static service instance is shared by all requests.
	 */
	private static FileHandleService service = new FileHandleServiceImpl();
	
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
    	// The handle is closed when this block exits, after either return path has produced its
    	// result.
    	try (TXHandle tx = TX.required()) {
    		try {
                return doBusiness(params);
            } catch (Exception e) {
                // Marking rollback instead of rethrowing lets the failure reach the caller as an
                // ApiResult.
                tx.markRollback();
                logger.error("【电子档案云API】归档通知失败：", e);
                return errorResult("-1", e.getMessage());
            }
        }
    }
    
    private ApiResult doBusiness(Map<String, Object> params) {
    	logger.info("start data:{}", params);
		//1. 参数完整性校验
		if(!checkParam(params)) {
			return errorResult(ErrorType.DEAL_PARAM_IS_NULL);
		}
		//2. 参数正确性校验
		Map<String, Object> map = service.startAnalysis(params);
		// Only the SUCCESS errcode yields a success result; any other code is passed through with
		// the service's description.
		if (!ErrorType.SUCCESS.getErrcode().equals(map.get("errcode"))) {
			return errorResult(map.get("errcode").toString(),map.get("description").toString());
        }
		return successResult();
    }
    
    private boolean checkParam(Map<String, Object> params) {
    	// Each of the three values must be non-null before toString is called, and then none may
    	// be blank. For example, period " " fails the check even though it is not null.
    	return params != null
				&& params.get("batchNumber") != null
				&& params.get("period") != null
				&& params.get("accountBookNo") != null
				&& StringUtil.isNoneBlank(params.get("batchNumber").toString()
						,params.get("period").toString(),params.get("accountBookNo").toString());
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
        // ApiResult.fail expects the message before the code, so the arguments are swapped here.
        ApiResult result = ApiResult.fail(description, errcode);
        return result;
    }
}
