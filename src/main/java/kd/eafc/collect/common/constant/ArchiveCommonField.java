/*
 * Resolves an archive type code such as ZZ, MXZ or SWZL to a field mapping table and to a form id.
 * It also builds a field map by matching a view type's properties against an entity type.
 * getArchiveField and getArchiveFormId only look the code up in tables that getFiledMap and
 * getFormMap build afresh on every call. So no state is shared, and a caller may change a returned
 * map without affecting later calls. Both tables hold the same thirteen codes, while
 * getCusBusFiledMap uses neither table.
 */
package kd.eafc.collect.common.constant;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.eafc.common.util.StringUtil;

public class ArchiveCommonField {

    /**
     * Returns an empty map for a null code but null for a non-null code missing from getFiledMap,
     * so callers must allow for both results. For example, "ZZ" yields twelve entries in insertion
     * order, starting with eafc_period and ending with org, eafc_arcorg and eafc_book_type.
     */
    public static Map<String,String> getArchiveField(String type){
        if(type == null){
            return new HashMap<>(0);
        }
        return getFiledMap().get(type);
    }

    /**
     * A null code and an unknown code both give null, so the result alone cannot tell the two
     * apart; "JB", for example, gives eafc_report_edit.
     */
    public static String getArchiveFormId(String type){
        if(type == null){
            return null;
        }
        return getFormMap().get(type);
    }

    /**
     * Walks each property of viewDyType and keeps a name only when entityDyType has a property of
     * that name whose alias passes StringUtil.isNotBlank. Each kept name maps to itself in an
     * unordered HashMap. A view type with no properties yields an empty map.
     */
    public static Map<String,String> getCusBusFiledMap(DynamicObjectType viewDyType,DynamicObjectType entityDyType){
        DataEntityPropertyCollection viewDyTypeProperties = viewDyType.getProperties();
        Map<String,String> retMap = new HashMap<>();
        for (IDataEntityProperty prop:viewDyTypeProperties){
            String name = prop.getName();
            // The primary key is left out even when the entity side gives it an alias.
            if ("id".equals(name)) {
                continue;
            }
            // A null result here means the entity type has no property of this name, and the name
            // is dropped.
            IDataEntityProperty entityProperty = entityDyType.getProperty(name);
            if(entityProperty != null && StringUtil.isNotBlank(entityProperty.getAlias())){
                // skip the "_id" column of a basedata field
                if(name.endsWith("_id")){
                    // Strips the three-character suffix to find the field the column belongs to:
                    // eafc_org_id, 11 characters, becomes eafc_org, 8 characters.
                    String subField = name.substring(0, name.length() - "_id".length());
                    DynamicProperty subProp = entityDyType.getProperty(subField);
                    // The _id column is dropped only when the stripped name is a BasedataProp on
                    // the entity type. If that name is another kind of property or is missing,
                    // instanceof is false and the _id name is kept like any other.
                    if (subProp instanceof BasedataProp) {
                        continue;
                    }
                }
                // Key and value are always the same name, so the result has the same
                // Map<String,String> form as the tables from getArchiveField.
                retMap.put(name, name);
            }
        }
        return retMap;
    }

    /**
     * Builds all thirteen tables on every call, so each getArchiveField lookup pays for the full
     * set and gets fresh instances. The outer HashMap asks for capacity 11, which HashMap rounds
     * up to a 16-slot table; with load factor 1.0 its threshold is 16, so the thirteen puts cause
     * no resize. Each inner table is an anonymous LinkedHashMap subclass filled by an instance
     * initializer. It keeps put order for iteration and, being created in a static method, holds
     * no enclosing instance.
     */
    private static Map<String,Map<String,String>> getFiledMap(){
        Map<String,Map<String,String>> filedMap = new HashMap<>(11, 1.0f);
        //总账
        filedMap.put("ZZ",new LinkedHashMap<String,String>(11, 1.0f){
            {
                // Every ZZ entry maps a name to itself except org, which maps to eafc_org. That
                // org entry, together with eafc_arcorg and eafc_book_type, closes every table in
                // this method.
                put("eafc_period","eafc_period");
                put("eafc_subjcode","eafc_subjcode");
                put("eafc_subjname","eafc_subjname");
                put("eafc_abstract","eafc_abstract");
                put("eafc_debit","eafc_debit");
                put("eafc_credit","eafc_credit");
                put("eafc_tradetype","eafc_tradetype");
                put("eafc_amount","eafc_amount");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //明细账
        filedMap.put("MXZ",new LinkedHashMap<String,String>(14, 1.0f){
            {
                put("eafc_period","eafc_period");
                put("eafc_subjcode","eafc_subjcode");
                put("eafc_subjname","eafc_subjname");
                // Unlike ZZ, MXZ renames three keys: eafc_date to eafc_posting_date,
                // eafc_vouchertype to eafc_voucher_type and eafc_vouchernum to eafc_vnamenum.
                put("eafc_date","eafc_posting_date");
                put("eafc_vouchertype","eafc_voucher_type");
                put("eafc_vouchernum","eafc_vnamenum");
                put("eafc_abstract","eafc_abstract");
                put("eafc_debit","eafc_debit");
                put("eafc_credit","eafc_credit");
                put("eafc_tradetype","eafc_tradetype");
                put("eafc_amount","eafc_amount");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //现金日记账
        filedMap.put("XJRJZ",new LinkedHashMap<String,String>(12, 1.0f){
            {
                put("eafc_period","eafc_period");
                put("eafc_subjcode","eafc_subjcode");
                put("eafc_subjname","eafc_subjname");
                put("eafc_posting_date","eafc_posting_date");
                put("eafc_abstract","eafc_abstract");
                // XJRJZ shortens the value side, so eafc_debit_amount, eafc_credit_amount,
                // eafc_trade_type and eafc_balance map to eafc_debit, eafc_credit, eafc_tradetype
                // and eafc_amount.
                put("eafc_debit_amount","eafc_debit");
                put("eafc_credit_amount","eafc_credit");
                put("eafc_trade_type","eafc_tradetype");
                put("eafc_balance","eafc_amount");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //银行日记账
        filedMap.put("CKRJZ",new LinkedHashMap<String,String>(14, 1.0f){
            {
                // CKRJZ holds the same entries as XJRJZ, renames included, with eafc_opening_bank
                // and eafc_bank_account placed first.
                put("eafc_opening_bank","eafc_opening_bank");
                put("eafc_bank_account","eafc_bank_account");
                put("eafc_period","eafc_period");
                put("eafc_subjcode","eafc_subjcode");
                put("eafc_subjname","eafc_subjname");
                put("eafc_posting_date","eafc_posting_date");
                put("eafc_abstract","eafc_abstract");
                put("eafc_debit_amount","eafc_debit");
                put("eafc_credit_amount","eafc_credit");
                put("eafc_trade_type","eafc_tradetype");
                put("eafc_balance","eafc_amount");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //固定资产卡片
        filedMap.put("GDZCKP",new LinkedHashMap<String,String>(12, 1.0f){
            {
                put("eafc_period","eafc_period");
                put("eafc_assetscard_code","eafc_assetscard_code");
                put("eafc_assetscard_name","eafc_assetscard_name");
                put("eafc_assetscard_category","eafc_assetscard_category");
                put("eafc_original_value","eafc_original_value");
                put("eafc_depreciation_method","eafc_depreciation_method");
                put("eafc_user_time_start","eafc_user_time_start");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //固定资产清单
        filedMap.put("GDZCQD",new LinkedHashMap<String,String>(12, 1.0f){
            {
                put("eafc_period","eafc_period");
                // GDZCQD keys carry an extra underscore, eafc_subj_code and eafc_subj_name, which
                // the values drop.
                put("eafc_subj_code","eafc_subjcode");
                put("eafc_subj_name","eafc_subjname");
                put("eafc_depreuse","eafc_depreuse");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //月报
        filedMap.put("YB",new LinkedHashMap<String,String>(7, 1.0f){
            {
                put("eafc_year","eafc_year");
                put("eafc_month","eafc_month");
                put("eafc_type","eafc_type");
                put("eafc_currency","eafc_currency");


                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //季报
        filedMap.put("JB",new LinkedHashMap<String,String>(7, 1.0f){
            {
                put("eafc_year","eafc_year");
                // JB is the only table here that has an eafc_quarter key, and it maps that key to
                // eafc_season.
                put("eafc_quarter","eafc_season");
                put("eafc_type","eafc_type");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //年报
        filedMap.put("NB",new LinkedHashMap<String,String>(6, 1.0f){
            {
                // NB has eafc_year but no month, quarter or half-year key, giving six entries in
                // all.
                put("eafc_year","eafc_year");
                put("eafc_type","eafc_type");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //半年报
        filedMap.put("BNB",new LinkedHashMap<String,String>(7, 1.0f){
            {
                put("eafc_year","eafc_year");
                put("eafc_half_year","eafc_half_year");
                put("eafc_type","eafc_type");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //对账单
        filedMap.put("DZD",new LinkedHashMap<String,String>(13, 1.0f){
            {
                put("eafc_period","eafc_period");
                put("eafc_account_name","eafc_account_name");
                put("eafc_bank_account","eafc_bank_account");
                put("eafc_abstract","eafc_abstract");
                put("eafc_amount","eafc_amount");
                put("eafc_opposite_name","eafc_opposite_name");
                put("eafc_opposite_account","eafc_opposite_account");
                // DZD maps eafc_debit_amount, eafc_credit_amount and eafc_balance to themselves,
                // whereas XJRJZ and CKRJZ rename the same keys. So one key can resolve to
                // different values depending on the type code.
                put("eafc_debit_amount","eafc_debit_amount");
                put("eafc_credit_amount","eafc_credit_amount");
                put("eafc_balance","eafc_balance");
                put("eafc_currency","eafc_currency");

                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //余额调节表
        filedMap.put("YETJB",new LinkedHashMap<String,String>(12, 1.0f){
            {
                put("eafc_period","eafc_period");
                put("eafc_bank_account_name","eafc_bank_account_name");
                put("eafc_bank_account","eafc_bank_account");
                put("eafc_opening_bank","eafc_opening_bank");
                put("eafc_journal_balance","eafc_journal_balance");
                put("eafc_bank_balance","eafc_bank_balance");
                put("eafc_statement_balance","eafc_statement_balance");
                put("eafc_business_balance","eafc_business_balance");
                put("eafc_diff_balance","eafc_diff_balance");
                put("eafc_currency","eafc_currency");
                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        //税务资料
        filedMap.put("SWZL",new LinkedHashMap<String,String>(12, 1.0f){
            {
                // SWZL is the only table without an eafc_currency entry.
                put("eafc_period","eafc_period");
                put("eafc_tax_type","eafc_tax_type");
                put("eafc_tax_code","eafc_tax_code");
                put("eafc_tax_name","eafc_tax_name");
                put("eafc_type","eafc_type");
                //收集体系字段
                put("org","eafc_org");
                put("eafc_arcorg","eafc_arcorg");
                put("eafc_book_type","eafc_book_type");
            }
        });
        return filedMap;
    }

    /**
     * Like getFiledMap, this map is rebuilt on each call. The first six codes, ZZ through GDZCQD,
     * share eafc_account_book_edit; YB, JB, NB and BNB share eafc_report_edit; DZD, YETJB and SWZL
     * share eafc_other_type_edit. A code added to only one of the two methods is found by one
     * lookup and gives null from the other.
     */
    private static Map<String,String> getFormMap(){
        Map<String,String> formMap = new HashMap<>();
        formMap.put("ZZ","eafc_account_book_edit");
        formMap.put("MXZ","eafc_account_book_edit");
        formMap.put("XJRJZ","eafc_account_book_edit");
        formMap.put("CKRJZ","eafc_account_book_edit");
        formMap.put("GDZCKP","eafc_account_book_edit");
        formMap.put("GDZCQD","eafc_account_book_edit");
        formMap.put("YB","eafc_report_edit");
        formMap.put("JB","eafc_report_edit");
        formMap.put("NB","eafc_report_edit");
        formMap.put("BNB","eafc_report_edit");
        formMap.put("DZD","eafc_other_type_edit");
        formMap.put("YETJB","eafc_other_type_edit");
        formMap.put("SWZL","eafc_other_type_edit");
        return formMap;
    }
}
