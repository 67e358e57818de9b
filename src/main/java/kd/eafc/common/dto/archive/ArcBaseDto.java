/*
 * Serializable node of an archive relation tree. It carries the archive record id, its own uuid,
 * its parent's uuid, a display text, a business type code and, optionally, the current data
 * object. isRoot derives root status from the parent link alone.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案关联树上的一个节点（凭证、单据、发票、银行回单或自定义业务数据）
 */
public class ArcBaseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 档案数据的主键 */
    private Long id;

    /** 树节点标识（数字字符串，作为树形分录的行标识） */
    private String uuid;

    /** 上级节点的 uuid；根节点为 "0" */
    private String parentId;

    /** 节点显示文本 */
    private String text;

    /** 业务类型编码（PZ、DY、HD、FP 或自定义业务编码） */
    private String businessType;

    /** 节点对应档案的当前数据；可能为空 */
    private DynamicObject queryObj;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public DynamicObject getQueryObj() {
        return queryObj;
    }

    public void setQueryObj(DynamicObject queryObj) {
        this.queryObj = queryObj;
    }

    /**
     * 是否为树的根节点
     */
    public boolean isRoot() {
        // A node counts as a root when it has no usable parent link: null, empty and "0" all
        // qualify. A parentId of "0" and a missing one are therefore treated alike by
        // ArcCollectionDataDto's filters and its walk up to the root.
        return parentId == null || parentId.isEmpty() || "0".equals(parentId);
    }
}
