// Stand-in for the host platform's report filter field (a field of the report's filter panel).
package kd.bos.entity.report.queryds;

public class ReportFilterField {
    private String fieldName;
    private Object value;

    public ReportFilterField() {
    }

    public ReportFilterField(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
