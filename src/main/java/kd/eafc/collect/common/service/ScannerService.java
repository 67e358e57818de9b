/*
 * Builds the parameter objects that a custom scanner control on a form receives, and turns the
 * scanner's event strings into user messages. init and scanner assemble the same core settings:
 * page id, attachment save path, upload URL, timestamp, entity id, scanner defaults and installer
 * URL. Both hand these to the control through setData, and scanner also sends the operation and a
 * context path with no trailing slash. Attachment directories are built per tenant, account and
 * current date from the request context.
 */
package kd.eafc.collect.common.service;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

/**
 * 公共类，提供扫描仪相关功能方法
 */
public class ScannerService {

    /**
     * Both formats take tenant id, account id, year, full date and type; the first gives
     * /<tenant>/<account>/<yyyy>/eafc/<yyyyMMdd>/<type>/ and the second gives
     * /<tenant>/<account>/eafc/<yyyy>/<yyyyMMdd>/<type>/.
     */
    private static final String FMT_ATT_PATH = "/%s/%s/%s/eafc/%s/%s/";
    private static final String FMT_ATT_PATH_1 = "/%s/%s/eafc/%s/%s/%s/";
    public static final String OPERATE_ATTACH = "attach";

    //扫描仪安装程序位置
    public static final String JS_SCANNER_LOCATE = "kingdee/imc/scanner/rq-scanner/lib/JsScanner.msi";

    /**
     *
     * @description 扫描仪功能初始化
     */
    public static void init(CustomControl control, String pageId) {
        RequestContext request = RequestContext.get();
        JSONObject params = new JSONObject();
        params.put("pageId", pageId);
        params.put("init", "init");
        // The save path is the attach directory followed directly by the page id; for example,
        // .../attach/ plus p1 gives .../attach/p1.
        params.put("savePath", getAttachDir(OPERATE_ATTACH) + pageId + "");
        // Here attachment/upload.do is appended to the context path as it stands, whereas scanner
        // strips a trailing slash and inserts one itself.
        params.put("uploadUrl", request.getClientFullContextPath() + "attachment/upload.do");// 扫描仪附件上传地址
        params.put("time", System.currentTimeMillis());
        params.put("fid", control.getView().getEntityId());
        setScannerParam(params);

        params.put("downloadUrl", getJsScanner());
        control.setData(params);
    }

    /**
     *
     * @description 扫描
     */
    public static void scanner(CustomControl control, String pageId, String operate) {
        RequestContext request = RequestContext.get();
        JSONObject params = new JSONObject();
        params.put("pageId", pageId);
        params.put("operate", operate);
        params.put("savePath", getAttachDir(OPERATE_ATTACH) + pageId + "");
        String contextPath = request.getClientFullContextPath();
        // A trailing slash is removed so that contextPath and the upload URL built from it have a
        // single slash before attachment.
        if (contextPath.endsWith("/")) {
            contextPath = contextPath.substring(0, contextPath.length() - 1);
        }
        params.put("contextPath", contextPath);
        params.put("uploadUrl", contextPath + "/attachment/upload.do");
        params.put("time", System.currentTimeMillis());
        params.put("fid", control.getView().getEntityId());
        setScannerParam(params);

        params.put("downloadUrl", getJsScanner());
        control.setData(params);
    }

    /**
     *
     * @description 设置扫描仪相关参数
     */
    private static void setScannerParam(JSONObject param) {
        Map<String, String> map = null;
        String resolution = null;
        String scannerType = null;
        String limitpixel = null;
        if (map != null) {
            resolution = StringUtils.trimToEmpty(map.get("resolution"));
            scannerType = StringUtils.trimToEmpty(map.get("scanner_type"));
            limitpixel = StringUtils.trimToEmpty(map.get("limitpixel"));
        }
        if (StringUtils.isEmpty(scannerType)) {
            scannerType = "rq";
        }
        if (map != null && "dm".equals(scannerType)) {
            param.put("productKey", map.get("productkey"));
        }
        if (StringUtils.isEmpty(resolution)) {
            resolution = "100";
        }
        if (StringUtils.isEmpty(limitpixel)) {
            limitpixel = "2000";
        }
        param.put("scannerType", scannerType);
        param.put("resolution", resolution);
        param.put("fileLimitPixel", limitpixel);
    }

    /**
     *
     * @description 上传完成事件
     */
    public static boolean uploadFinish(String eventArgs) {
        // Returns true when any of the three markers occurs in the event text; because the test is
        // indexOf > 0, a marker at the very start is not counted.
        if (eventArgs != null && (eventArgs.indexOf("cancelSelectSource") > 0
                || eventArgs.indexOf("confirmDownload") > 0 || eventArgs.indexOf("cancelDownload") > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Description: 扫描失败事件，提示信息转换
     */
    public static boolean scannerFail(AbstractFormPlugin plugin, String eventArgs) {
        // Markers are checked in order and the first match decides the message; the answer to the
        // install confirm returns to the plugin under the callback id downJsScanner.
        if (eventArgs != null) {
            // 判断是否安装插件
            if (eventArgs.indexOf("JsScanner.msi") > 0) {
                plugin.getView().showConfirm("扫描仪需要安装JsScanner，是否安装？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("downJsScanner", plugin));
                return false;
                // 判断是否连接扫描仪或者超时
            } else if (eventArgs.indexOf("websocket connect error") > 0) {
                plugin.getView().showTipNotification("请确认已经连接并打开扫描仪！", Integer.valueOf(3 * 1000));
                return false;
                // 判断是否正确安装扫描仪驱动
            } else if (eventArgs.indexOf("No data source found in this environment") > 0) {
                plugin.getView().showTipNotification("请检查是否正确安装扫描仪驱动！", Integer.valueOf(3 * 1000));
                return false;
            } else {
                // Other text is tried as JSON, and a non-empty description is shown as a
                // three-second tip, which is the only case that returns true. Text that is not
                // JSON or has no description falls through to an error notification showing the
                // raw event text.
                JSONObject js;
                try {
                    js = JSONObject.parseObject(eventArgs);
                } catch (JSONException e) {
                    js = null;
                }
                if (js != null) {
                    String description = js.getString("description");
                    if (!StringUtils.isEmpty(description)) {
                        plugin.getView().showTipNotification(description, Integer.valueOf(3 * 1000));
                        return true;
                    }
                }
            }
        }
        plugin.getView().showErrorNotification(eventArgs);
        return false;
    }

    /**
     * 获取附件上传目录
     */
    public static String getAttachDir(String type) {
        RequestContext context = RequestContext.get();
        // The second format is chosen when EafcUtil reports that a file upload path is configured.
        return String.format(!EafcUtil.isConfigFileUploadPath() ? FMT_ATT_PATH : FMT_ATT_PATH_1,
                context.getTenantId(), context.getAccountId(), DateUtils.format(new Date(), "yyyy"),
                DateUtils.format(new Date(), "yyyyMMdd"), type);
    }

    /**
     *
     * @description 获取JSScanner地址
     */
    public static String getJsScanner() {
        RequestContext request = RequestContext.get();
        // The relative installer path is appended directly to the client context path.
        return request.getClientFullContextPath()+JS_SCANNER_LOCATE;
    }

}
