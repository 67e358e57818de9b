/*
 * Builds the left menu tree out of nested nodes. Each node is created with a fixed id and code and
 * then filled in through setters. Children are attached with addChild, so deeper levels hang off
 * each node's own child list. Besides the title, a node can carry a business type code and key, a
 * node type, and a tip label with its colours.
 */
package kd.eafc.common.dto.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 整理/预归档页面左侧菜单树的节点（门类或业务类型）
 */
public class TidyMenuTreeMenuDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 节点标识（门类方案行标识） */
    private final String id;

    /** 门类代码 */
    private final String code;

    /** 显示标题 */
    private String title;

    /** 业务类型编码 */
    private String busNum;

    /** 门类/业务类型主键 */
    private Long busId;

    /** 节点类型（如 eafc_business_type） */
    private String busType;

    /** 提示标签文本、颜色、背景色 */
    private String tipTitle;

    private String tipColor;

    private String tipBackgroup;

    /**
     * Final and never replaced; getChildren hands out this same list.
     */
    private final List<TidyMenuTreeMenuDto> children = new ArrayList<>();

    /**
     * id and code can be set only here, and they stay fixed afterwards.
     */
    public TidyMenuTreeMenuDto(String id, String code) {
        this.id = id;
        this.code = code;
    }

    public String getId() {
        return id;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBusNum() {
        return busNum;
    }

    public void setBusNum(String busNum) {
        this.busNum = busNum;
    }

    public Long getBusId() {
        return busId;
    }

    public void setBusId(Long busId) {
        this.busId = busId;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getTipTitle() {
        return tipTitle;
    }

    public void setTipTitle(String tipTitle) {
        this.tipTitle = tipTitle;
    }

    public String getTipColor() {
        return tipColor;
    }

    public void setTipColor(String tipColor) {
        this.tipColor = tipColor;
    }

    public String getTipBackgroup() {
        return tipBackgroup;
    }

    public void setTipBackgroup(String tipBackgroup) {
        this.tipBackgroup = tipBackgroup;
    }

    public List<TidyMenuTreeMenuDto> getChildren() {
        return children;
    }

    /**
     * Appends in call order with no checks, so a node added twice appears twice.
     */
    public void addChild(TidyMenuTreeMenuDto child) {
        children.add(child);
    }
}
