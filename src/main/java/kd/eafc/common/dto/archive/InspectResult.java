/*
 * Holds the outcome of one inspection item: its id, name, level, pass flag, failure reason and a
 * list of detail JSON objects. Plain getters and setters make it a bean that JSON tools can write
 * out and read back by property name.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 一个四性检测项的结果。以 JSON 保存在检测明细中（属性名即 getter 名）。
 */
public class InspectResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 检测项编号，如 js2_11、gd3_4 */
    private String inspectItemId;

    /** 检测项名称 */
    private String itemName;

    /** 检测级别（1 为严格） */
    private int level;

    /** 是否通过 */
    private boolean access;

    /** 不通过原因 */
    private String reason;

    /** 明细：每项含 result（结果描述）与 deal（处理建议） */
    private List<JSONObject> detail = new ArrayList<>();

    public InspectResult() {
    }

    /**
     * A null detail is replaced with an empty list, so getDetail returns a list for any object
     * built with this constructor.
     */
    public InspectResult(String inspectItemId, String itemName, int level, boolean access, String reason,
                         List<JSONObject> detail) {
        this.inspectItemId = inspectItemId;
        this.itemName = itemName;
        this.level = level;
        this.access = access;
        this.reason = reason;
        this.detail = detail == null ? new ArrayList<>() : detail;
    }

    public String getInspectItemId() {
        return inspectItemId;
    }

    public void setInspectItemId(String inspectItemId) {
        this.inspectItemId = inspectItemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Because of the is prefix, bean-based JSON names this property access.
     */
    public boolean isAccess() {
        return access;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<JSONObject> getDetail() {
        return detail;
    }

    /**
     * Stores the list as given, including null, which the constructor would not do.
     */
    public void setDetail(List<JSONObject> detail) {
        this.detail = detail;
    }
}
