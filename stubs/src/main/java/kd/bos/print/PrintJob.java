// Stand-in for the host platform's print job (which bills of which form to print with which template).
package kd.bos.print;

import java.util.ArrayList;
import java.util.List;

public class PrintJob {
    private String pageId;
    private String formId;
    private String templateId;
    private List<Object> billIds = new ArrayList<>();
    private boolean sample;

    public PrintJob() {
    }

    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds == null ? new ArrayList<>() : billIds;
    }

    public boolean isSample() {
        return sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }
}
