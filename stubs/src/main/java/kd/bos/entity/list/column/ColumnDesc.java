// Stand-in for the host platform's runtime list column descriptor (the source of a list's packageData events).
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String key;
    private final String fieldKey;

    public ColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
