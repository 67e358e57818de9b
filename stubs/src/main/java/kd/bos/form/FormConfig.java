// Stand-in for the host platform's runtime configuration of a form (id and caption from its metadata).
package kd.bos.form;

public class FormConfig {
    private final String formId;
    private final String caption;

    public FormConfig(String formId, String caption) {
        this.formId = formId;
        this.caption = caption;
    }

    public String getFormId() { return formId; }
    public String getCaption() { return caption; }
}
