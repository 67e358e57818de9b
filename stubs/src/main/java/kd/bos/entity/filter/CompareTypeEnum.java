// Stand-in for the host platform's compare types of a filter condition row (id = the QFilter operator it stands for).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=", "等于"),
    NOTEQUAL("!=", "不等于"),
    GREATER(">", "大于"),
    GREATEROREQUAL(">=", "大于或等于"),
    LESS("<", "小于"),
    LESSOREQUAL("<=", "小于或等于"),
    CONTAINS("like", "包含"),
    NOTCONTAINS("not like", "不包含"),
    IN("in", "包含任一"),
    NOTIN("not in", "不包含任一"),
    ISNULL("is null", "为空"),
    ISNOTNULL("is not null", "不为空");

    private final String id;
    private final String name;

    CompareTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
