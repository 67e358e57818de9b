/*
 * Immutable pair naming a filter property and the property to use in its place. Both are set once
 * in the constructor and never change, and nothing here checks them for null.
 */
package kd.eafc.common.dto.query;

import java.io.Serializable;

/**
 * 过滤条件的属性替换：把条件中的 filterField 换成 replaceField（如 eafc_year -> eafc_account_year）
 */
public class QueryFilterReplaceField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String filterField;

    private final String replaceField;

    public QueryFilterReplaceField(String filterField, String replaceField) {
        this.filterField = filterField;
        this.replaceField = replaceField;
    }

    public String getFilterField() {
        return filterField;
    }

    public String getReplaceField() {
        return replaceField;
    }
}
