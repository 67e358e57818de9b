// Stand-in for the host platform's parameters of a form to show (form id, custom params, callback, style, status).
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

/**
 * Page ids in this stub come lazily from one static counter shared by all instances, giving page1,
 * page2 and so on until resetPageIds; getShowParameter returns the same object, and
 * setCustomParams merges into the existing map rather than replacing it, ignoring null.
 */
public class FormShowParameter implements Serializable {
    private static final AtomicLong PAGES = new AtomicLong();
    private String formId;
    private String pageId;
    private String parentPageId;
    private String caption;
    private boolean showTitle = true;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private String appId;
    private String serviceAppId;
    private int cacheExpireTime;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    /** The id of the page this parameter opens (given on first use). */
    public String getPageId() {
        if (pageId == null) {
            pageId = "page" + PAGES.incrementAndGet();
        }
        return pageId;
    }
    public void setPageId(String pageId) { this.pageId = pageId; }
    /** Stand-in: page ids start again at page1 (a new run of the start). */
    public static void resetPageIds() { PAGES.set(0); }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public void setOpenStyle(OpenStyle openStyle) { this.openStyle = openStyle; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getServiceAppId() { return serviceAppId; }
    public void setServiceAppId(String serviceAppId) { this.serviceAppId = serviceAppId; }
    public int getCacheExpireTime() { return cacheExpireTime; }
    public void setCacheExpireTime(int cacheExpireTime) { this.cacheExpireTime = cacheExpireTime; }

    /** The parameter the page was shown with (this one). */
    public FormShowParameter getShowParameter() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }
}
