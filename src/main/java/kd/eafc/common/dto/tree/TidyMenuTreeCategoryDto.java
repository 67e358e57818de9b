/*
 * Describes one tab under a menu entry: its key, the business type code, the entity listed in it,
 * its fixed filters, and its visible and report flags. It is a plain mutable bean.
 */
package kd.eafc.common.dto.tree;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * 菜单（业务类型）下的一个页签：页签标识、嵌入列表的实体及其过滤条件
 */
public class TidyMenuTreeCategoryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 唯一标识（菜单类型+业务类型编码+页签），作为子列表的过滤缓存标识 */
    private String name;

    /** 页签标识，如 eafc_tabpageap1 */
    private String tabKey;

    /** 业务类型编码 */
    private String busNum;

    /** 页签中列表的实体 */
    private String billEntityId;

    /** 列表的固定过滤条件 */
    private QFilter[] qfilter;

    /** 是否显示 */
    private boolean visible;

    /** 是否为报表页签 */
    private boolean report;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getBusNum() {
        return busNum;
    }

    public void setBusNum(String busNum) {
        this.busNum = busNum;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's filters.
     */
    public QFilter[] getQfilter() {
        return qfilter;
    }

    /**
     * Keeps the caller's array by reference, and stores null as it is.
     */
    public void setQfilter(QFilter[] qfilter) {
        this.qfilter = qfilter;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }
}
