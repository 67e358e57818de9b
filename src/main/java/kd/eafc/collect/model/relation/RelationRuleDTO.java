package kd.eafc.collect.model.relation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * One rule row of a relation component: source field, match relation, target field. Rules are
 * stored as a JSON array (fpy_ruleconfigval_TAG).
 */
public class RelationRuleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Suffix the automatic match gives to target columns of the joined data set.
     */
    private static final String TARGET_SUFFIX = "_tar";

    // 来源字段
    private String srcProp;

    // 来源字段名称
    private String srcPropName;

    // 目标字段
    private String tarProp;

    // 目标字段名称
    private String tarPropName;

    // 匹配关系，RelationRuleEnum 的值
    private String relation;

    // 是否索引字段（目标为索引字段且为等于关系）
    private Boolean indexFlag;

    public String getSrcProp() {
        return srcProp;
    }

    public void setSrcProp(String srcProp) {
        this.srcProp = srcProp;
    }

    public String getSrcPropName() {
        return srcPropName;
    }

    public void setSrcPropName(String srcPropName) {
        this.srcPropName = srcPropName;
    }

    public String getTarProp() {
        return tarProp;
    }

    public void setTarProp(String tarProp) {
        this.tarProp = tarProp;
    }

    public String getTarPropName() {
        return tarPropName;
    }

    public void setTarPropName(String tarPropName) {
        this.tarPropName = tarPropName;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Boolean getIndexFlag() {
        return indexFlag;
    }

    public void setIndexFlag(Boolean indexFlag) {
        this.indexFlag = indexFlag;
    }

    /**
     * Throws when a field or the relation is missing or the relation is not a known operator.
     */
    public void validate() {
        if (StringUtils.isBlank(srcProp) || StringUtils.isBlank(tarProp) || StringUtils.isBlank(relation)) {
            throw new KDBizException("源单字段、匹配关系、目标字段都不能为空");
        }
        if (RelationRuleEnum.getEnumByValue(relation) == null) {
            throw new KDBizException(String.format("不支持的匹配关系：%s", relation));
        }
    }

    /**
     * With isExpr true: the where-expression over the joined data set, each rule as
     * "src op tar_tar", joined with " and " (source a, "=", target b gives "a = b_tar").
     * With isExpr false: the text shown to the user, "来源名称 关系 目标名称" joined with "；".
     * An empty list gives "".
     */
    public static String printList(List<RelationRuleDTO> ruleList, boolean isExpr) {
        if (ruleList == null || ruleList.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>(ruleList.size());
        for (RelationRuleDTO rule : ruleList) {
            RelationRuleEnum relationEnum = RelationRuleEnum.getEnumByValue(rule.getRelation());
            if (isExpr) {
                String op = relationEnum == null ? rule.getRelation() : relationEnum.getValue();
                parts.add(String.format("%s %s %s", rule.getSrcProp(), op, rule.getTarProp() + TARGET_SUFFIX));
            } else {
                String opName = relationEnum == null ? rule.getRelation() : relationEnum.getName();
                parts.add(String.format("%s %s %s", StringUtils.defaultIfBlank(rule.getSrcPropName(), rule.getSrcProp()),
                        opName, StringUtils.defaultIfBlank(rule.getTarPropName(), rule.getTarProp())));
            }
        }
        return String.join(isExpr ? " and " : "；", parts);
    }

    @Override
    public String toString() {
        return "RelationRuleDTO{srcProp='" + srcProp + "', relation='" + relation + "', tarProp='" + tarProp
                + "', indexFlag=" + indexFlag + "}";
    }
}
