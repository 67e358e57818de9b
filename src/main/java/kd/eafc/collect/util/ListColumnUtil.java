/*
 * Static factories build plain, combo and decimal list columns with the same setup. Each wraps the
 * caption in a LocaleString, uses one key as list field key, key and field name, sets the given
 * sequence, and fixes the width at 8%.
 */
package kd.eafc.collect.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.ListColumn;

/**
 * @package: kd.eafc.collect.util
 */
public class ListColumnUtil {

    // 创建ListColumn
    public static ListColumn createListColumn(String key, String caption, int colIndex){
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        // The width is a percentage string, so every column made here takes 8% of the list; twelve
        // such columns fill 96%.
        col.setWidth(new LocaleString("8%"));
        return col;
    }

    // 创建ComboListColumn
    public static ComboListColumn createComboListColumn(String key, String caption,int showStyle, int colIndex){
        ComboListColumn col = new ComboListColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        // showStyle is passed through as given; its meaning comes from ComboListColumn.
        col.setShowStyle(showStyle);
        return col;
    }

    // 创建DecimalListColumn
    public static DecimalListColumn createDecimalListColumn(String key, String caption, int colIndex){
        DecimalListColumn col = new DecimalListColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("8%"));
        // Zero values are displayed rather than hidden, and the format string # is applied to each
        // value.
        col.setZeroShow(true);
        col.setDisplayFormatString("#");
        return col;
    }
}
