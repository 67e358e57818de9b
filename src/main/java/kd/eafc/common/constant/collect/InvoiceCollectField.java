/*
 * Describes which screen fields the invoice collection form uses for each invoice type, keyed by
 * invoice attribute. It also gives the archive fields, the amount attributes, the required
 * attributes per type, and a masking rule for taxpayer numbers. getInvoiceField is the core table,
 * and getAllInvoiceField reuses it across every type. encryptField decides whether a field is
 * masked, and encrypt produces the masked text.
 */
package kd.eafc.common.constant.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.eafc.common.enums.InputInvoiceTypeEnum;

/**
 * 发票采集界面字段：发票属性（发票主表属性，逗号分隔表示多个属性共用一个界面字段）-> 界面字段。
 * 各方法每次返回新的集合，调用方可以修改。
 */
public class InvoiceCollectField {

    /** 敏感字段（只读展示时脱敏） */
    private static final List<String> ENCRYPT_FIELDS = Arrays.asList("eafc_salertaxno", "eafc_buyertaxno");

    /**
     * 发票类型（内码）对应的字段映射；未知类型返回 null
     */
    public static Map<String, String> getInvoiceField(Long invoiceTypeId) {
        // The code is resolved to a type first. An unknown code or the ALL_INVOICE type yields
        // null, so callers must check for null before iterating.
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getByCode(invoiceTypeId);
        if (type == null || type == InputInvoiceTypeEnum.ALL_INVOICE) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        switch (type) {
            // Electronic and digital VAT-style invoices carry no invoice code, only the number and
            // date plus the VAT fields. With remark added this gives 10 entries, while the paper
            // group below adds invoice_code for 11.
            case ELECTRIC_ORDINARY:
            case ELECTRIC_SPECIAL:
            case VAT_ELECTRONIC_SPECIAL:
            case DIGITAL_ORDINARY:
            case DIGITAL_SPECIAL:
                map.put("invoice_no", "eafc_invoiceno");
                map.put("invoice_date", "eafc_invoicedate");
                putVatFields(map);
                break;
            case ORDINARY:
            case SPECIAL:
            case ROLL:
            case MOTOR:
                map.put("invoice_code", "eafc_invoicecode");
                map.put("invoice_no", "eafc_invoiceno");
                map.put("invoice_date", "eafc_invoicedate");
                putVatFields(map);
                break;
            case TRAIN_INVOICE:
            case AIR_INVOICE:
            case TRAIN_REFUND:
            case DIGITAL_AIR:
            case DIGITAL_TRAIN:
                map.put("invoice_no", "eafc_invoiceno");
                map.put("invoice_date", "eafc_traveldate");
                map.put("source_area", "eafc_sourcearea");
                map.put("dest_area", "eafc_destarea");
                map.put("buyer_name", "eafc_buyername");
                map.put("total_amount", "eafc_totalamount");
                break;
            // The combined key "saler_name,buyer_name" means both attributes feed the single payer
            // field.
            case TAX_PROOF:
            case HGJKS:
                map.put("invoice_no", "eafc_invoiceno");
                map.put("invoice_date", "eafc_issuedate");
                map.put("saler_name,buyer_name", "eafc_payername");
                map.put("total_amount", "eafc_totalamount");
                break;
            default:
                // 二手车、其他发票
                map.put("invoice_code", "eafc_invoicecode");
                map.put("invoice_no", "eafc_invoiceno");
                map.put("invoice_date", "eafc_invoicedate");
                map.put("saler_name", "eafc_salername");
                map.put("buyer_name", "eafc_buyername");
                map.put("total_amount", "eafc_totalamount");
                break;
        }
        // Put after the switch, so remark is always the last entry of any non-null result.
        map.put("remark", "eafc_remark");
        return map;
    }

    /**
     * Appends the seven amount and party fields shared by the VAT-style cases. Amounts come before
     * names here, unlike the default branch, where the names precede total_amount.
     */
    private static void putVatFields(Map<String, String> map) {
        map.put("invoice_amount", "eafc_invoiceamount");
        map.put("total_tax_amount", "eafc_totaltaxamount");
        map.put("total_amount", "eafc_totalamount");
        map.put("saler_name", "eafc_salername");
        map.put("saler_tax_no", "eafc_salertaxno");
        map.put("buyer_name", "eafc_buyername");
        map.put("buyer_tax_no", "eafc_buyertaxno");
    }

    /**
     * 档案属性 -> 界面字段（发票整理界面展示的档案信息）
     */
    public static Map<String, String> getInvoiceFieldArchive() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("eafc_file_code", "eafc_file_code");
        map.put("eafc_file_sign", "eafc_file_sign");
        map.put("eafc_entity_status", "eafc_entity_status");
        map.put("eafc_source_system", "eafc_source_system");
        return map;
    }

    /**
     * 所有发票类型用到的界面字段
     */
    public static Set<String> getAllInvoiceField() {
        Set<String> set = new LinkedHashSet<>();
        // Each constant's code is passed back through getInvoiceField, and ALL_INVOICE or any code
        // it cannot resolve returns null and is skipped. The LinkedHashSet drops repeats such as
        // eafc_invoiceno and keeps first-seen order. The result includes eafc_remark but not the
        // archive fields.
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            Map<String, String> map = getInvoiceField(type.getCode());
            if (map != null) {
                set.addAll(map.values());
            }
        }
        return set;
    }

    /**
     * 金额属性（展示时保留两位小数）
     */
    public static List<String> getAmountField() {
        return new ArrayList<>(Arrays.asList("invoice_amount", "total_tax_amount", "total_amount"));
    }

    /**
     * 发票类型（内码）-> 必填属性
     */
    public static Map<Long, List<String>> getAllMustField() {
        Map<Long, List<String>> map = new HashMap<>();
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            List<String> fields;
            // Inside the switch, continue applies to the enclosing for loop, so ALL_INVOICE gets
            // no entry at all rather than an empty list.
            switch (type) {
                case ALL_INVOICE:
                    continue;
                case ORDINARY:
                case SPECIAL:
                case ROLL:
                case MOTOR:
                case USED_CAR:
                    fields = Arrays.asList("invoice_code", "invoice_no", "invoice_date", "total_amount");
                    break;
                case OTHER_INVOICE:
                    fields = Arrays.asList("total_amount");
                    break;
                default:
                    fields = Arrays.asList("invoice_no", "invoice_date", "total_amount");
                    break;
            }
            // Each list is copied into an ArrayList so callers can add or remove entries, because
            // Arrays.asList views are fixed-size.
            map.put(type.getCode(), new ArrayList<>(fields));
        }
        return map;
    }

    /**
     * 界面字段是否需要脱敏：encrypt 为 true（只读展示）且是敏感字段
     */
    public static Boolean encryptField(String fieldKey, boolean encrypt) {
        return encrypt && fieldKey != null && ENCRYPT_FIELDS.contains(fieldKey);
    }

    /**
     * 脱敏：保留首尾各三位，中间以 * 代替；六位及以下全部以 * 代替
     */
    public static String encrypt(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        int len = value.length();
        StringBuilder sb = new StringBuilder(len);
        // Length is counted in chars. Up to six chars, every char is hidden: "ABCDEF" becomes
        // "******".
        if (len <= 6) {
            for (int i = 0; i < len; i++) {
                sb.append('*');
            }
            return sb.toString();
        }
        // Longer values keep three chars at each end. For "ABCDEFGHIJ" (10 chars), indices 3 to 6
        // are masked, giving "ABC****HIJ". At 7 chars exactly one star remains.
        sb.append(value, 0, 3);
        for (int i = 3; i < len - 3; i++) {
            sb.append('*');
        }
        sb.append(value, len - 3, len);
        return sb.toString();
    }

    private InvoiceCollectField() {
    }
}
