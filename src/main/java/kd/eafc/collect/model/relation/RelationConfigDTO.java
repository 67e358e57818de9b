/*
 * Carries one relation configuration read from a platform DynamicObject: its id, number and name,
 * the source and target business document types, whether it spans archive organisations, the
 * archive organisations involved, the rule entries and the relation entity. toDTO builds the whole
 * tree in one pass, delegating each rule row to RelationConfigItemDTO.toDTO, and the accessors
 * expose the result.
 */
package kd.eafc.collect.model.relation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.collections.CollectionUtils;

public class RelationConfigDTO {

    /**
     * 关联配置单主键
     */
    private Long configId;

    /**
     * 关联配置单标识
     */
    private String number;

    /**
     * 关联配置单名称
     */
    private String name;

    /**
     * 源数据业务单据类型
     */
    private String sourceNumber;

    /**
     * 目标数据业务单据类型
     */
    private String targetNumber;

    /**
     * 是否跨档案机构
     */
    private Boolean interOrg;

    /**
     * 档案管理机构集合
     */
    private List<Long> arcOrgList;

    /**
     * 关联配置规则列表
     */
    private List<RelationConfigItemDTO> itemList;

    /**
     * 创建人
     */
    private Long creator;

    /**
    * 关联实体
    * */
    private String relationEntity;

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public List<Long> getArcOrgList() {
        return arcOrgList;
    }

    public void setArcOrgList(List<Long> arcOrgList) {
        this.arcOrgList = arcOrgList;
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public Boolean getInterOrg() {
        return interOrg;
    }

    public void setInterOrg(Boolean interOrg) {
        this.interOrg = interOrg;
    }

    public List<RelationConfigItemDTO> getItemList() {
        return itemList;
    }

    public void setItemList(List<RelationConfigItemDTO> itemList) {
        this.itemList = itemList;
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

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getRelationEntity() {
        return relationEntity;
    }

    public void setRelationEntity(String relationEntity) {
        this.relationEntity = relationEntity;
    }

    /**
     * Returns null for null input. The source type, target type and creator references are
     * dereferenced directly, so each must be set on the object or a NullPointerException is
     * thrown.
     */
    public static RelationConfigDTO toDTO(DynamicObject dynamicObject){
        if (dynamicObject!=null){
            RelationConfigDTO dto = new RelationConfigDTO();
            dto.setConfigId(dynamicObject.getLong("id"));
            dto.setNumber(dynamicObject.getString("number"));
            dto.setName(dynamicObject.getString("name"));
            dto.setInterOrg(dynamicObject.getBoolean("fpy_interorg"));
            // Only the number of each referenced business type is kept, not the reference itself.
            dto.setSourceNumber(dynamicObject.getDynamicObject("fpy_business_source").getString("number"));
            dto.setTargetNumber(dynamicObject.getDynamicObject("fpy_business_target").getString("number"));
            // The creator is stored as the referenced object's id rather than the object.
            dto.setCreator(dynamicObject.getDynamicObject("creator").getLong("id"));
            dto.setRelationEntity(dynamicObject.getString("fpy_relation_entity"));
            // The org and rule lists are assigned only when their entry collections have rows; an
            // empty or missing collection leaves the field null rather than an empty list, so
            // callers must null-check getArcOrgList and getItemList.
            DynamicObjectCollection orgCollection = dynamicObject.getDynamicObjectCollection("fpy_entryentityorg");
            if (CollectionUtils.isNotEmpty(orgCollection)){
                // Each org row contributes the id of its fpy_arcorg reference in row order; a row
                // with no reference there would throw.
                dto.setArcOrgList(orgCollection.stream().map(org->org.getDynamicObject("fpy_arcorg").getLong("id")).collect(Collectors.toList()));
            }
            DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("fpy_entryentity");
            if (CollectionUtils.isNotEmpty(entryCollection)){
                List<RelationConfigItemDTO> itemList = new ArrayList<>();
                for (DynamicObject entry:entryCollection){
                    // The item converter returns null only for a null row, and such results are
                    // skipped, so itemList holds one DTO per non-null row in collection order.
                    RelationConfigItemDTO item = RelationConfigItemDTO.toDTO(entry);
                    if (item!=null){
                        itemList.add(item);
                    }
                }
                dto.setItemList(itemList);
            }
            return dto;
        }
        return null;
    }
}
