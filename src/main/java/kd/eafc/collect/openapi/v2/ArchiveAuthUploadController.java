/*
 * Parses the POST body into an UploadReqModel and passes it to ArchiveOpenApiController.upload.
 * The result is written back as one JSON object with errcode, description, traceId and data, using
 * the same flow as the start servlet.
 */
package kd.eafc.collect.openapi.v2;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.eafc.collect.openapi.v2.model.UploadReqModel;

/**
 * 利用自定义接口的新建接口
 * <p>
 * {@link kd.bos.openapi.common.spi.ICustomApiServlet}
 */
public class ArchiveAuthUploadController extends ArchiveServlet implements ICustomApiServlet {
    private static final Log logger = LogFactory.getLog(ArchiveAuthUploadController.class);
    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse httpServletResponse) {
        JSONObject requestJson = JSONObject.parseObject(getPostData(request));
        // A body that parses to null becomes an empty object, so the model reaches the controller
        // with every field null.
        if (requestJson == null) {
            requestJson = new JSONObject();
        }
        logger.info("ArchiveUploadController{}",requestJson);
        ArchiveOpenApiController controller = new ArchiveOpenApiController();
        UploadReqModel model = JSONObject.toJavaObject(requestJson,UploadReqModel.class);
        // The file content travels inside the model as the base64 string filebase64, and the call
        // completes before any response is written.
        CustomApiResult<Object> result = controller.upload(model);
        JSONObject resultJSon = new JSONObject();
        resultJSon.put("errcode",result.getErrorCode());
        resultJSon.put("description",result.getMessage());
        resultJSon.put("traceId",RequestContext.get().getTraceId());
        // On success data is null, because upload returns CustomApiResult.success(null).
        resultJSon.put("data",result.getData());
        writeData(resultJSon.toJSONString(),httpServletResponse);
    }
}
