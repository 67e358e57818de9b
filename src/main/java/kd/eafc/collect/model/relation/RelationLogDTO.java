/*
 * Builds one relation-log record, either from a source and target DynamicObject or from one joined
 * result row whose target columns carry the "_tar" suffix. Both factories start from newDTO, which
 * fills the task, mode, status, description, config, operator and rule name. Each then copies id,
 * archive org, book type, business category, file code, file sign and unique id for each side.
 * Base-data references are reduced to their primary keys by pk, and ids from rows are normalised
 * by toLong. As a result the log holds plain values whichever input was used.
 */
package kd.eafc.collect.model.relation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One line of the relation log (fpy_relation_log) and, on success, the source of the new relation row.
 */
public class RelationLogDTO {

    // 任务批次号
    private String taskNo;

    // 关联方式
    private String relationMode;

    // 关联状态
    private String relationStatus;

    // 关联方案id
    private Long relationConfig;

    // 组件规则名称
    private String ruleName;

    // 操作人
    private Object operator;

    // 来源归档组织
    private Object arcorgSrc;

    // 目标归档组织
    private Object arcorgTar;

    // 来源账簿类型
    private Object bookTypeSrc;

    // 目标账簿类型
    private Object bookTypeTar;

    // 来源三级分类
    private Object businessSrc;

    // 目标三级分类
    private Object businessTar;

    // 来源档号/文件编码
    private String fileCodeSrc;

    // 目标文件编码
    private String fileCodeTar;

    // 来源题名
    private String fileSignSrc;

    // 目标题名
    private String fileSignTar;

    // 来源单据id
    private Long idSrc;

    // 目标单据id
    private Long idTar;

    // 来源唯一标识
    private String uniqueIdSrc;

    // 目标唯一标识
    private String uniqueIdTar;

    // 说明
    private String description;

    /**
     * This suffix must stay equal to the one RelationRuleDTO appends when it writes the
     * where-expression, because the row overload reads target columns such as "id_tar" by this
     * name.
     */
    private static final String TARGET_SUFFIX = "_tar";

    /**
     * Log of one source record. tar is null when no target was matched; ids of referenced base
     * data are kept as their primary keys.
     */
    public static RelationLogDTO toDTO(DynamicObject src, DynamicObject tar, String taskNo, String relationMode,
                                       RelationStatusEnum status, Long configId, Object creator, String ruleName) {
        // status must not be null, since newDTO reads its status and description straight away and
        // would throw NullPointerException.
        RelationLogDTO dto = newDTO(taskNo, relationMode, status, configId, creator, ruleName);
        // When src is null every source field stays null. Only the shared fields from newDTO are
        // filled.
        if (src != null) {
            dto.setIdSrc(src.getLong("id"));
            // Referenced base data comes back as a DynamicObject. pk keeps only its primary key,
            // so the log stores the id and not the whole object.
            dto.setArcorgSrc(pk(src.get("eafc_arcorg")));
            dto.setBookTypeSrc(pk(src.get("eafc_book_type")));
            dto.setBusinessSrc(pk(src.get("eafc_business")));
            dto.setFileCodeSrc(src.getString("eafc_file_code"));
            dto.setFileSignSrc(src.getString("eafc_file_sign"));
            dto.setUniqueIdSrc(src.getString("eafc_uniqueid"));
        }
        // With tar null, as when no target was matched, all target fields stay null. The record
        // then still logs the source and the failure status.
        if (tar != null) {
            dto.setIdTar(tar.getLong("id"));
            dto.setArcorgTar(pk(tar.get("eafc_arcorg")));
            dto.setBookTypeTar(pk(tar.get("eafc_book_type")));
            dto.setBusinessTar(pk(tar.get("eafc_business")));
            dto.setFileCodeTar(tar.getString("eafc_file_code"));
            dto.setFileSignTar(tar.getString("eafc_file_sign"));
            dto.setUniqueIdTar(tar.getString("eafc_uniqueid"));
        }
        return dto;
    }

    /**
     * Log of one joined row of the automatic match: source columns under their own names, target
     * columns with the "_tar" suffix (id, id_tar, eafc_arcorg, eafc_arcorg_tar, ...).
     */
    public static RelationLogDTO toDTO(Map<String, Object> row, String taskNo, String relationMode,
                                       RelationStatusEnum status, Long configId, Object creator, String ruleName) {
        RelationLogDTO dto = newDTO(taskNo, relationMode, status, configId, creator, ruleName);
        // row must not be null, because the first get on it would throw NullPointerException. A
        // missing key reads as null and leaves that field null.
        dto.setIdSrc(toLong(row.get("id")));
        // The target id is read from "id" + "_tar", that is "id_tar". The same pattern gives
        // "eafc_arcorg_tar" and the other target keys below.
        dto.setIdTar(toLong(row.get("id" + TARGET_SUFFIX)));
        dto.setArcorgSrc(pk(row.get("eafc_arcorg")));
        dto.setArcorgTar(pk(row.get("eafc_arcorg" + TARGET_SUFFIX)));
        dto.setBookTypeSrc(pk(row.get("eafc_book_type")));
        dto.setBookTypeTar(pk(row.get("eafc_book_type" + TARGET_SUFFIX)));
        dto.setBusinessSrc(pk(row.get("eafc_business")));
        dto.setBusinessTar(pk(row.get("eafc_business" + TARGET_SUFFIX)));
        // toStr keeps text as it is and turns other values into their toString form. For example a
        // numeric file code 42 is stored as "42".
        dto.setFileCodeSrc(toStr(row.get("eafc_file_code")));
        dto.setFileCodeTar(toStr(row.get("eafc_file_code" + TARGET_SUFFIX)));
        dto.setFileSignSrc(toStr(row.get("eafc_file_sign")));
        dto.setFileSignTar(toStr(row.get("eafc_file_sign" + TARGET_SUFFIX)));
        dto.setUniqueIdSrc(toStr(row.get("eafc_uniqueid")));
        dto.setUniqueIdTar(toStr(row.get("eafc_uniqueid" + TARGET_SUFFIX)));
        return dto;
    }

    private static RelationLogDTO newDTO(String taskNo, String relationMode, RelationStatusEnum status, Long configId,
                                         Object creator, String ruleName) {
        RelationLogDTO dto = new RelationLogDTO();
        dto.setTaskNo(taskNo);
        dto.setRelationMode(relationMode);
        // All failure constants share one status value, so only the description written on the
        // next line tells a missing target apart from an existing relation.
        dto.setRelationStatus(status.getStatus());
        dto.setDescription(status.getDescription());
        dto.setRelationConfig(configId);
        dto.setOperator(creator);
        dto.setRuleName(ruleName);
        return dto;
    }

    /**
     * Returns the primary key of a DynamicObject. Any other value, including null or an id that is
     * already plain, passes through unchanged.
     */
    private static Object pk(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * Turns a row value into a Long, or null when it is null or blank. For example Integer 5 gives
     * 5, and " 123 " gives 123.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // longValue drops any fraction, so BigDecimal 12.9 gives 12. A value outside the long
        // range keeps only its low 64 bits.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // For a DynamicObject the primary key is converted in turn. If that key is null the result
        // is null.
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        // Any other value is trimmed and parsed. Blank text gives null, and text that is not a
        // number, such as "abc", makes Long.valueOf throw NumberFormatException.
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    private static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getRelationMode() {
        return relationMode;
    }

    public void setRelationMode(String relationMode) {
        this.relationMode = relationMode;
    }

    /**
     * Holds the stored status value taken from RelationStatusEnum.getStatus, not the constant's
     * name. The same value appears for every failure.
     */
    public String getRelationStatus() {
        return relationStatus;
    }

    public void setRelationStatus(String relationStatus) {
        this.relationStatus = relationStatus;
    }

    public Long getRelationConfig() {
        return relationConfig;
    }

    public void setRelationConfig(Long relationConfig) {
        this.relationConfig = relationConfig;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    /**
     * The operator is stored exactly as passed to the factory and is not reduced through pk. A
     * DynamicObject passed in stays a DynamicObject.
     */
    public Object getOperator() {
        return operator;
    }

    public void setOperator(Object operator) {
        this.operator = operator;
    }

    /**
     * Holds a primary key when the source value was a DynamicObject. Otherwise it holds the raw
     * value the input carried.
     */
    public Object getArcorgSrc() {
        return arcorgSrc;
    }

    public void setArcorgSrc(Object arcorgSrc) {
        this.arcorgSrc = arcorgSrc;
    }

    public Object getArcorgTar() {
        return arcorgTar;
    }

    public void setArcorgTar(Object arcorgTar) {
        this.arcorgTar = arcorgTar;
    }

    public Object getBookTypeSrc() {
        return bookTypeSrc;
    }

    public void setBookTypeSrc(Object bookTypeSrc) {
        this.bookTypeSrc = bookTypeSrc;
    }

    public Object getBookTypeTar() {
        return bookTypeTar;
    }

    public void setBookTypeTar(Object bookTypeTar) {
        this.bookTypeTar = bookTypeTar;
    }

    public Object getBusinessSrc() {
        return businessSrc;
    }

    public void setBusinessSrc(Object businessSrc) {
        this.businessSrc = businessSrc;
    }

    public Object getBusinessTar() {
        return businessTar;
    }

    public void setBusinessTar(Object businessTar) {
        this.businessTar = businessTar;
    }

    public String getFileCodeSrc() {
        return fileCodeSrc;
    }

    public void setFileCodeSrc(String fileCodeSrc) {
        this.fileCodeSrc = fileCodeSrc;
    }

    public String getFileCodeTar() {
        return fileCodeTar;
    }

    public void setFileCodeTar(String fileCodeTar) {
        this.fileCodeTar = fileCodeTar;
    }

    public String getFileSignSrc() {
        return fileSignSrc;
    }

    public void setFileSignSrc(String fileSignSrc) {
        this.fileSignSrc = fileSignSrc;
    }

    public String getFileSignTar() {
        return fileSignTar;
    }

    public void setFileSignTar(String fileSignTar) {
        this.fileSignTar = fileSignTar;
    }

    public Long getIdSrc() {
        return idSrc;
    }

    public void setIdSrc(Long idSrc) {
        this.idSrc = idSrc;
    }

    public Long getIdTar() {
        return idTar;
    }

    public void setIdTar(Long idTar) {
        this.idTar = idTar;
    }

    public String getUniqueIdSrc() {
        return uniqueIdSrc;
    }

    public void setUniqueIdSrc(String uniqueIdSrc) {
        this.uniqueIdSrc = uniqueIdSrc;
    }

    public String getUniqueIdTar() {
        return uniqueIdTar;
    }

    public void setUniqueIdTar(String uniqueIdTar) {
        this.uniqueIdTar = uniqueIdTar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
