// Stand-in for the host platform's report column (a field of the report's result set shown as a column).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType;
    private LocaleString caption;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, String fieldType, LocaleString caption) {
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
