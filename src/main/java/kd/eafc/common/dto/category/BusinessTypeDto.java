/*
 * Holds one business type as read from the business type entity: its keys, its layout and template
 * ids, its type code, the codes it can relate to, and a system flag. Plain bean accessors let
 * BusinessTypeConfig cache it as JSON and parse it back into the same fields.
 */
package kd.eafc.common.dto.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务类型（eafc_business_type）
 */
public class BusinessTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 主键（字符串） */
    private String id;

    /** 编码，即门类代码，如 PZ、DY、HD、FP */
    private String number;

    private String name;

    /** 业务类型码（eafc_businesstype），如 1 凭证、3 单据、13 银行回单、99 发票 */
    private Integer businessType;

    /** 档案实体（eafc_billid） */
    private String formId;

    /** 存储路径中的业务编码（eafc_business_code） */
    private String businessCode;

    /** 档案编辑布局（eafc_layout_file） */
    private String layoutFile;

    /** 案卷编辑布局（eafc_layout_volume） */
    private String layoutVolume;

    /** 采集界面的档案编辑布局（eafc_layout_cateview） */
    private String layoutCateView;

    /** 集成报文模板文件（eafc_im_template） */
    private String imTemplate;

    /** 可关联的业务类型编码（eafc_relation_busnum，逗号分隔） */
    private List<String> relationBusNums = new ArrayList<>();

    /** 是否系统预置（eafc_is_system） */
    private boolean system;

    public String getId() {
        return id;
    }

    /**
     * Kept as text; BusinessTypeConfig fills it from the numeric key.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Boxed, so it can be null; BusinessTypeConfig compares it with equals, or checks it for null
     * before unboxing.
     */
    public Integer getBusinessType() {
        return businessType;
    }

    public void setBusinessType(Integer businessType) {
        this.businessType = businessType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public String getLayoutFile() {
        return layoutFile;
    }

    public void setLayoutFile(String layoutFile) {
        this.layoutFile = layoutFile;
    }

    public String getLayoutVolume() {
        return layoutVolume;
    }

    public void setLayoutVolume(String layoutVolume) {
        this.layoutVolume = layoutVolume;
    }

    public String getLayoutCateView() {
        return layoutCateView;
    }

    public void setLayoutCateView(String layoutCateView) {
        this.layoutCateView = layoutCateView;
    }

    public String getImTemplate() {
        return imTemplate;
    }

    public void setImTemplate(String imTemplate) {
        this.imTemplate = imTemplate;
    }

    public List<String> getRelationBusNums() {
        return relationBusNums;
    }

    /**
     * A null argument becomes an empty list, so together with the field's initial value,
     * getRelationBusNums never returns null.
     */
    public void setRelationBusNums(List<String> relationBusNums) {
        this.relationBusNums = relationBusNums == null ? new ArrayList<>() : relationBusNums;
    }

    /**
     * This is/set pair exposes the flag as the bean property system, which the JSON round trip in
     * BusinessTypeConfig needs to keep the flag.
     */
    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
