/*
 * Holds one rule row of a relation configuration: entry id, sequence, rule name and type, the rule
 * setting value and the source and target condition values. toDTO fills it from a platform
 * DynamicObject row and is called by RelationConfigDTO.toDTO for each rule entry.
 */
package kd.eafc.collect.model.relation;

import kd.bos.dataentity.entity.DynamicObject;

/**
* 关联配置规则明细
 */
public class RelationConfigItemDTO {

    /**
     * 单据entryid
     * */
    private Long entryId;

    /**
     * 规则明细序号
     */
    private Integer Seq;

    /**
     * 规则名称：数据档案型
     */
    private String ruleName;

    /**
     * 规则类型：数据档案型、关联表单型
     */
    private String ruleType;

    /**
     * 规则设置值：tag标签+解析逻辑
     */
    private String ruleConfigValue;

    /**
     * 源档案数据条件信息：tag标签
     */
    private String srcConditionValue;

    /**
     * 目标档案数据条件信息：tag标签
     */
    private String targetConditionValue;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Seq is boxed: instances built by toDTO always have it set, while instances created directly
     * read null until setSeq is called.
     */
    public Integer getSeq() {
        return Seq;
    }

    public void setSeq(Integer seq) {
        Seq = seq;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleConfigValue() {
        return ruleConfigValue;
    }

    public void setRuleConfigValue(String ruleConfigValue) {
        this.ruleConfigValue = ruleConfigValue;
    }

    public String getSrcConditionValue() {
        return srcConditionValue;
    }

    public void setSrcConditionValue(String srcConditionValue) {
        this.srcConditionValue = srcConditionValue;
    }

    public String getTargetConditionValue() {
        return targetConditionValue;
    }

    public void setTargetConditionValue(String targetConditionValue) {
        this.targetConditionValue = targetConditionValue;
    }
    /**
     * Returns null for a null row; otherwise every field is copied without conversion or
     * validation, and the int read from seq is autoboxed, so Seq is never null on this path. Each
     * of the three text values comes from the row's field whose name ends in _tag.
     */
    public static RelationConfigItemDTO toDTO(DynamicObject dynamicObject){
        if (dynamicObject!=null){
            RelationConfigItemDTO dto = new RelationConfigItemDTO();
            dto.setEntryId(dynamicObject.getLong("id"));
            dto.setSeq(dynamicObject.getInt("seq"));
            dto.setRuleName(dynamicObject.getString("fpy_rulename"));
            dto.setRuleType(dynamicObject.getString("fpy_ruletype"));
            dto.setRuleConfigValue(dynamicObject.getString("fpy_ruleconfigval_tag"));
            dto.setSrcConditionValue(dynamicObject.getString("fpy_srccondition_val_tag"));
            dto.setTargetConditionValue(dynamicObject.getString("fpy_targetcondition_val_tag"));
            return dto;
        }
        return null;
    }
}
