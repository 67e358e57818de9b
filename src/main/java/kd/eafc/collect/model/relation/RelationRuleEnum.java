package kd.eafc.collect.model.relation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 关联规则的匹配关系。value is stored in fpy_relation and is also the operator written into the
 * DataSet where-expression of the automatic match.
 */
public enum RelationRuleEnum {

    EQUALS("=", "等于"),
    NOT_EQUALS("!=", "不等于"),
    GREATER(">", "大于"),
    GREATER_EQUALS(">=", "大于等于"),
    LESS("<", "小于"),
    LESS_EQUALS("<=", "小于等于");

    private final String value;

    private final String name;

    RelationRuleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when no constant has the value.
     */
    public static RelationRuleEnum getEnumByValue(String value) {
        for (RelationRuleEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 下拉框选项：显示名称，值为运算符
     */
    public static List<ComboItem> transToComboItems() {
        List<ComboItem> items = new ArrayList<>(values().length);
        for (RelationRuleEnum item : values()) {
            items.add(new ComboItem(new LocaleString(item.name), item.value));
        }
        return items;
    }
}
