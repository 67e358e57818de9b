/*
 * Maps business-type codes to their archive entity, detail entry, display name, required fields
 * and volume sort order. It also fixes two immutable code lists: the types not shown separately in
 * the menu, and the types whose received data is also matched by period on deletion.
 * getEntityMapByBusNum checks the fixed entity map first and only then falls back to the
 * business-type configuration cache. getMustInputFieldMapByBusNum uses that result to decide
 * whether a code is known before adding its fields.
 */
package kd.eafc.common.constant.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.AutoVolumeHelper;

/**
 * 档案采集常量：按业务类型编码（门类代码，如 PZ 凭证、DY 单据、HD 银行回单、FP 发票）取档案实体、明细分录、名称等。
 * 取表的方法每次返回新的集合，调用方可以修改。
 */
public class EafcCollectConstant {

    /**
     * 不在菜单树中单独展示的门类代码（固定资产清单挂在固定资产卡片下展示）
     */
    public static final Collection<String> DETAIL_LIST = Collections.unmodifiableList(Arrays.asList("GDZCQD"));

    /**
     * 删除接收数据时，除唯一标识外还要按期间匹配的业务类型（账簿、报表等按期间重复出现的档案）
     */
    public static final Collection<String> DELETE_PERIOD_FILTER = Collections.unmodifiableList(Arrays.asList(
            "ZZ", "MXZ", "XJRJZ", "CKRJZ", "GDZCQD", "YB", "JB", "NB", "BNB", "DZD", "YETJB", "SWZL"));

    /**
     * 业务类型编码 -> 档案实体
     */
    public static Map<String, String> getEntityMap() {
        // A LinkedHashMap keeps insertion order, so iterating the result lists the 17 codes in the
        // order below, starting with PZ; getNameMap uses the same keys in the same order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("PZ", "eafc_voucher");
        map.put("DY", "eafc_bill");
        map.put("HD", "eafc_bank_receipt");
        map.put("FP", "eafc_invoice");
        map.put("ZZ", "eafc_ledger");
        map.put("MXZ", "eafc_subledger");
        map.put("XJRJZ", "eafc_journal_cash");
        map.put("CKRJZ", "eafc_journal_deposit");
        map.put("GDZCKP", "eafc_assetscard");
        // GDZCQD maps to an fpy_ entity rather than an eafc_ one, and the code also appears in
        // DETAIL_LIST and DELETE_PERIOD_FILTER.
        map.put("GDZCQD", "fpy_assetscard_list");
        map.put("YB", "eafc_report_month");
        map.put("JB", "eafc_report_quarter");
        map.put("NB", "eafc_report_year");
        map.put("BNB", "eafc_report_half_year");
        map.put("DZD", "eafc_bank_statement");
        map.put("YETJB", "eafc_bank_reconciliatio");
        map.put("SWZL", "eafc_tax_declaration");
        return map;
    }

    /**
     * 业务类型编码对应的档案实体；其他（自定义）业务类型取业务类型配置的单据实体；未知编码返回 null
     */
    public static String getEntityMapByBusNum(String busNum) {
        // A null code returns at once, before any map is built or the configuration cache is
        // queried.
        if (busNum == null) {
            return null;
        }
        // Builds the full 17-entry map on each call and reads one key; for example, "FP" gives
        // eafc_invoice without touching the cache.
        String entity = getEntityMap().get(busNum);
        if (entity == null) {
            // Fallback for codes outside the fixed map: the configured business object's form id,
            // or null when no configuration is cached for the code.
            BusinessTypeDto dto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
            entity = dto == null ? null : dto.getFormId();
        }
        return entity;
    }

    /**
     * 业务类型编码 -> 档案实体的明细分录
     */
    public static Map<String, String> getEntityItemMap() {
        // A plain HashMap, so iteration order is unspecified. Only seven codes have a detail
        // entry, and get returns null for the rest, such as DY or FP. Two different entry keys
        // occur: eafc_entryentity and eafc_eafc_entryentity.
        Map<String, String> map = new HashMap<>();
        map.put("PZ", "eafc_entryentity");
        map.put("MXZ", "eafc_entryentity");
        map.put("ZZ", "eafc_eafc_entryentity");
        map.put("XJRJZ", "eafc_eafc_entryentity");
        map.put("CKRJZ", "eafc_eafc_entryentity");
        map.put("DZD", "eafc_eafc_entryentity");
        map.put("YETJB", "eafc_entryentity_bank");
        return map;
    }

    /**
     * 业务类型编码 -> 名称
     */
    public static Map<String, String> getNameMap() {
        // Same 17 keys as getEntityMap, in the same order; custom business types resolved through
        // the configuration cache have no name here.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("PZ", "凭证");
        map.put("DY", "单据");
        map.put("HD", "银行回单");
        map.put("FP", "发票");
        map.put("ZZ", "总账");
        map.put("MXZ", "明细账");
        map.put("XJRJZ", "现金日记账");
        map.put("CKRJZ", "银行存款日记账");
        map.put("GDZCKP", "固定资产卡片");
        map.put("GDZCQD", "固定资产清单");
        map.put("YB", "月报");
        map.put("JB", "季报");
        map.put("NB", "年报");
        map.put("BNB", "半年报");
        map.put("DZD", "银行对账单");
        map.put("YETJB", "银行存款余额调节表");
        map.put("SWZL", "纳税申报表");
        return map;
    }

    /**
     * 档案实体上的通用必填字段；未知编码返回空列表
     */
    public static List<String> getMustInputFieldMapByBusNum(String busNum) {
        // The known-code check goes through getEntityMapByBusNum, so a custom code with a
        // configured form passes and gets the three common fields. A null or unconfigured code
        // returns an empty, modifiable list.
        if (getEntityMapByBusNum(busNum) == null) {
            return new ArrayList<>();
        }
        // Wrapping Arrays.asList in an ArrayList makes the list growable, which the add and addAll
        // calls below need. For example, "PZ" ends with six fields, "DY" with four, "HD" with
        // five, and any other known code with three.
        List<String> fields = new ArrayList<>(Arrays.asList("eafc_book_type", "eafc_period", "eafc_entity_status"));
        if ("PZ".equals(busNum)) {
            fields.addAll(Arrays.asList("eafc_voucher_type", "eafc_vouchernum", "eafc_account_date"));
        } else if ("DY".equals(busNum)) {
            fields.add("eafc_billno");
        } else if ("HD".equals(busNum)) {
            fields.addAll(Arrays.asList("eafc_tradedate", "eafc_amount"));
        }
        return fields;
    }

    /**
     * 自动组卷时卷内文件的排序字段（按业务类型编码，字段在该业务的档案实体上）
     */
    public static Map<String, List<AutoVolumeHelper.SortDto>> getAutoVolumeSortMap() {
        // Only PZ, MXZ and ZZ have a sort order, and get on this map returns null for every other
        // code. Within a list the order is year, then month, then the type-specific keys; for
        // example, PZ ends by sorting on voucher type and then voucher number.
        Map<String, List<AutoVolumeHelper.SortDto>> map = new HashMap<>();
        map.put("PZ", new ArrayList<>(Arrays.asList(new AutoVolumeHelper.SortDto("eafc_arc_year"),
                new AutoVolumeHelper.SortDto("eafc_arc_month"), new AutoVolumeHelper.SortDto("eafc_voucher_type"),
                new AutoVolumeHelper.SortDto("eafc_vouchernum"))));
        map.put("MXZ", new ArrayList<>(Arrays.asList(new AutoVolumeHelper.SortDto("eafc_arc_year"),
                new AutoVolumeHelper.SortDto("eafc_arc_month"), new AutoVolumeHelper.SortDto("eafc_subjcode"))));
        map.put("ZZ", new ArrayList<>(Arrays.asList(new AutoVolumeHelper.SortDto("eafc_arc_year"),
                new AutoVolumeHelper.SortDto("eafc_arc_month"))));
        return map;
    }

    private EafcCollectConstant() {
    }
}
