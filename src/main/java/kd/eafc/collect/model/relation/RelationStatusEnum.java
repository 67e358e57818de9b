package kd.eafc.collect.model.relation;

import kd.eafc.common.constant.collect.FpyRelationLogConstant;

/**
 * 智能关联结果。status is the value stored in fpy_relation_status: success maps to
 * FpyRelationStatus.VAR_1, every failure to VAR_2; the description tells the failures apart.
 */
public enum RelationStatusEnum {

    Success(FpyRelationLogConstant.FpyRelationStatus.VAR_1.getValue(), "关联成功"),
    /**
     * 来源单据不在来源单据范围内
     */
    Fail_1(FpyRelationLogConstant.FpyRelationStatus.VAR_2.getValue(), "来源单据不满足来源单据范围"),
    /**
     * 未匹配到目标单据
     */
    Fail_2(FpyRelationLogConstant.FpyRelationStatus.VAR_2.getValue(), "未匹配到目标单据"),
    /**
     * 关联关系已存在
     */
    Fail_3(FpyRelationLogConstant.FpyRelationStatus.VAR_2.getValue(), "关联关系已存在");

    private final String status;

    private final String description;

    RelationStatusEnum(String status, String description) {
        this.status = status;
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
