/*
 * Fixed table of the allowed relations between business document types, each naming a source code,
 * a target code, the comma-separated index fields read on each side, the entity that stores the
 * link and its two id columns. The constants come in pairs for the two directions of one link: the
 * reverse constant swaps the codes, the index field lists and the order of the id columns but
 * keeps the same relation entity. Static lookups scan values() in declaration order and either
 * return the first match or collect distinct codes into a fresh list.
 */
package kd.eafc.collect.model.relation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum RelationBusEnum {

    /**
     * The id column order follows the direction of the constant: HD_PZ keeps the same relation
     * entity and lists the same two columns in reverse order, and the source index list here
     * includes one dotted field name.
     */
    PZ_HD("PZ","HD","eafc_uniqueid,eafc_voucher_type,eafc_vouchernum,eafc_entryentity.eafc_account_code","eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount","eafc_voucher_bank_receipt","eafc_voucherid,eafc_bankreceiptid"),
    HD_PZ("HD","PZ","eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount","eafc_uniqueid,eafc_voucher_type,eafc_vouchernum,eafc_entryentity.eafc_account_code","eafc_voucher_bank_receipt","eafc_bankreceiptid,eafc_voucherid"),

    DY_HD("DY","HD","eafc_uniqueid,eafc_billno,eafc_billname,eafc_scanbillno","eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount","eafc_bill_bank_receipt","eafc_billid,eafc_bankreceiptid"),
    HD_DY("HD","DY","eafc_uniqueid,eafc_bank_no,eafc_tradeid,eafc_payeeaccount,eafc_paymentaccount","eafc_uniqueid,eafc_billno,eafc_billname,eafc_scanbillno","eafc_bill_bank_receipt","eafc_bankreceiptid,eafc_billid");

    /**
    * 源业务单据编码
    * */
    private String srcBusNum;


    /**
    * 目标业务单据编码
    * */
    private String tarBusNum;

    /**
    * 源单据索引
    * */
    private String srcIndexField;

    /**
    * 目标单据索引
    * */
    private String tarIndexField;

    /**
    * 关联实体编码
    * */
    private String relationEntity;

    /**
     * 关联实体主键列名称
     * */
    private String relationIdField;

    RelationBusEnum(String srcBusNum, String tarBusNum, String srcIndexField, String tarIndexField, String relationEntity, String relationIdField) {
        this.srcBusNum = srcBusNum;
        this.tarBusNum = tarBusNum;
        this.srcIndexField = srcIndexField;
        this.tarIndexField = tarIndexField;
        this.relationEntity = relationEntity;
        this.relationIdField = relationIdField;
    }

    public String getSrcBusNum() {
        return srcBusNum;
    }

    public String getTarBusNum() {
        return tarBusNum;
    }

    public String getSrcIndexField() {
        return srcIndexField;
    }

    public String getTarIndexField() {
        return tarIndexField;
    }

    public String getRelationEntity() {
        return relationEntity;
    }

    public String getRelationIdField() {
        return relationIdField;
    }


    /**
     * 按单据获取对应的枚举
     * */
    public static RelationBusEnum getEnumBySrcNum(String srcBusNum){
        // Returns the first constant whose source code equals the argument, or null if none does,
        // including for null input; because "HD" is the source of both HD_PZ and HD_DY, it always
        // yields HD_PZ, the one declared first.
        RelationBusEnum[] tmpEnums = RelationBusEnum.values();
        for (RelationBusEnum tmpEnum :tmpEnums){
            if (tmpEnum.getSrcBusNum().equals(srcBusNum)){
                return tmpEnum;
            }
        }
        return null;
    }

    /**
    * 按源单据编码和目标单据编码确定单个枚举
    * */
    public static RelationBusEnum getEnumByBusNum(String srcBusNum,String tarBusNum){
        // Both codes must match exactly and case-sensitively; a pair that is not declared, such as
        // "PZ" with "DY", gives null.
        RelationBusEnum[] tmpEnums = RelationBusEnum.values();
        for (RelationBusEnum tmpEnum :tmpEnums){
            if (tmpEnum.getSrcBusNum().equals(srcBusNum)&&tmpEnum.getTarBusNum().equals(tarBusNum)){
                return tmpEnum;
            }
        }
        return null;
    }

    /**
    * 获取所有的源单据编码
    * */
    public static List<String> getAllSrcBusNum(){
        // The set drops repeats, so the four constants give three codes, PZ, HD and DY; the
        // returned list's order follows the HashSet and is not declaration order.
        Set<String> srcBusNumList = new HashSet<>();
        for (RelationBusEnum relationBusEnum:RelationBusEnum.values()){
            srcBusNumList.add(relationBusEnum.getSrcBusNum());
        }
        return new ArrayList<>(srcBusNumList);
    }

    /**
    * 获取所有的目标单据编码
    * */
    public static List<String> getAllTarBusNum(){
        Set<String> tarBusNumList = new HashSet<>();
        for (RelationBusEnum relationBusEnum:RelationBusEnum.values()){
            tarBusNumList.add(relationBusEnum.getTarBusNum());
        }
        return new ArrayList<>(tarBusNumList);
    }


    /**
    * 根据目标单据编码获取所有源单据编码
    * */
    public static List<String> getSrcBusNumByTar(String tarBusNum){
        // Collects the source codes of every constant targeting the argument, for example "HD"
        // gives PZ and DY; an unknown or null code gives an empty list, never null.
        Set<String> resultBusNumList = new HashSet<>();
        for (RelationBusEnum relationBusEnum:RelationBusEnum.values()){
            if (relationBusEnum.getTarBusNum().equals(tarBusNum)){
                resultBusNumList.add(relationBusEnum.getSrcBusNum());
            }
        }
        return new ArrayList<>(resultBusNumList);
    }

    /**
     * 根据源单据编码获取所有目标单据编码
     * */
    public static List<String> getTarBusNumBySrc(String srcBusNum){
        Set<String> resultBusNumList = new HashSet<>();
        for (RelationBusEnum relationBusEnum:RelationBusEnum.values()){
            if (relationBusEnum.getSrcBusNum().equals(srcBusNum)){
                resultBusNumList.add(relationBusEnum.getTarBusNum());
            }
        }
        return new ArrayList<>(resultBusNumList);
    }

}
