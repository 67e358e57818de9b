// Stand-in for the host platform's list column (a field shown as a column of a bill list).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.column.ColumnDesc;

public class ListColumn implements IListColumn {
    /** Visible everywhere (the host's bit mask of all places a column can show). */
    public static final int VISIBLE_ALL = 63;

    private String key;
    private String listFieldKey;
    private String fieldName;
    private String entityName;
    private LocaleString caption;
    private LocaleString width;
    private String textAlign = "default";
    private int seq;
    private int visible = VISIBLE_ALL;
    private boolean headerField = true;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public boolean isHeaderField() {
        return headerField;
    }

    public void setHeaderField(boolean headerField) {
        this.headerField = headerField;
    }

    /** The runtime descriptor of this column, the source of its packageData events. */
    public ColumnDesc createColumnDesc() {
        return new ColumnDesc(key, listFieldKey == null ? fieldName : listFieldKey);
    }

    /** Formats one cell value as the list shows it. */
    public Object formatValue(Object value) {
        return value;
    }
}
