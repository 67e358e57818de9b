/*
 * Lists the input invoice types, each with its numeric code, its text type code, a display name,
 * the model class for its own table, optional entry classes and a paper flag. Static finders look
 * up a type by numeric code, by trimmed text code or by a numeric string. getEntity reads the
 * entity name from the DataEntity annotation on the model class. Each finder returns null for
 * unknown input, except getInvoiceTypeByAwsType, which falls back to the other-invoice code.
 */
package kd.eafc.common.enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.eafc.common.model.invoice.InvAir;
import kd.eafc.common.model.invoice.InvAviationItem;
import kd.eafc.common.model.invoice.InvCustom;
import kd.eafc.common.model.invoice.InvElectric;
import kd.eafc.common.model.invoice.InvGoodsItem;
import kd.eafc.common.model.invoice.InvMotor;
import kd.eafc.common.model.invoice.InvOrdinary;
import kd.eafc.common.model.invoice.InvOther;
import kd.eafc.common.model.invoice.InvRailwayItem;
import kd.eafc.common.model.invoice.InvSpecial;
import kd.eafc.common.model.invoice.InvTaxProof;
import kd.eafc.common.model.invoice.InvTrain;
import kd.eafc.common.model.invoice.InvTrainRefund;
import kd.eafc.common.model.invoice.InvUsedCar;
import kd.eafc.common.model.invoice.Invoice;
import kd.eafc.common.model.invoice.annotation.DataEntity;

/**
 * 进项发票类型。
 * <p>code 为发票类型基础资料（invoice_type）的内码，type 为报文中的发票类型编码；两者数值相同
 * （识别发票类型时同一编码既当 type 用也当 code 用）。type "0" 是发票主表，所有类型的发票都在主表有一行，
 * 再按类型在各自的分表中有一行（以 serial_no 关联）。</p>
 */
public enum InputInvoiceTypeEnum {

    /**
     * The main-table type shared by all invoices; it has no entry class and is not a paper type.
     */
    ALL_INVOICE(0L, "0", "发票", Invoice.class, null, null, false),
    ELECTRIC_ORDINARY(1L, "1", "增值税电子普通发票", InvOrdinary.class, InvGoodsItem.class, null, false),
    VAT_ELECTRONIC_SPECIAL(2L, "2", "增值税专用电子发票", InvElectric.class, InvGoodsItem.class, null, false),
    /**
     * The paper flag is true only for codes 3, 4, 12, 13, 15 and 23, and getPaperTypes reads it.
     */
    ORDINARY(3L, "3", "增值税普通发票", InvOrdinary.class, InvGoodsItem.class, null, true),
    SPECIAL(4L, "4", "增值税专用发票", InvSpecial.class, InvGoodsItem.class, null, true),
    OTHER_INVOICE(5L, "5", "其他发票", InvOther.class, null, null, false),
    TRAIN_INVOICE(10L, "10", "铁路电子客票", InvTrain.class, InvRailwayItem.class, null, false),
    MOTOR(12L, "12", "机动车销售统一发票", InvMotor.class, null, null, true),
    USED_CAR(13L, "13", "二手车销售统一发票", InvUsedCar.class, null, null, true),
    ROLL(15L, "15", "增值税普通发票（卷式）", InvOrdinary.class, InvGoodsItem.class, null, true),
    AIR_INVOICE(17L, "17", "航空运输电子客票行程单", InvAir.class, InvAviationItem.class, null, false),
    ELECTRIC_SPECIAL(20L, "20", "增值税电子专用发票", InvElectric.class, InvGoodsItem.class, null, false),
    TRAIN_REFUND(21L, "21", "铁路电子客票（退票）", InvTrainRefund.class, null, null, false),
    TAX_PROOF(22L, "22", "完税凭证", InvTaxProof.class, null, null, false),
    HGJKS(23L, "23", "海关关税专用缴款书", InvCustom.class, null, null, true),
    /**
     * Several constants share a model class; for example, codes 1, 3, 15 and 26 all use
     * InvOrdinary, so getEntity returns the same entity for all of them.
     */
    DIGITAL_ORDINARY(26L, "26", "电子发票（普通发票）", InvOrdinary.class, InvGoodsItem.class, null, false),
    DIGITAL_SPECIAL(27L, "27", "电子发票（增值税专用发票）", InvElectric.class, InvGoodsItem.class, null, false),
    DIGITAL_AIR(28L, "28", "电子发票（航空运输电子客票行程单）", InvAir.class, InvAviationItem.class, null, false),
    DIGITAL_TRAIN(29L, "29", "电子发票（铁路电子客票）", InvTrain.class, InvRailwayItem.class, null, false);

    private final Long code;
    private final String type;
    private final String name;
    private final Class<?> entityClazz;
    private final Class<?> entryClazz1;
    private final Class<?> entryClazz2;
    private final boolean paper;

    InputInvoiceTypeEnum(Long code, String type, String name, Class<?> entityClazz, Class<?> entryClazz1,
                         Class<?> entryClazz2, boolean paper) {
        this.code = code;
        this.type = type;
        this.name = name;
        this.entityClazz = entityClazz;
        this.entryClazz1 = entryClazz1;
        this.entryClazz2 = entryClazz2;
        this.paper = paper;
    }

    public Long getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Class<?> getEntityClazz() {
        return entityClazz;
    }

    public Class<?> getEntryClazz1() {
        return entryClazz1;
    }

    public Class<?> getEntryClazz2() {
        return entryClazz2;
    }

    /**
     * Linear scan that compares boxed codes with equals; a null code returns null.
     */
    public static InputInvoiceTypeEnum getByCode(Long code) {
        if (code == null) {
            return null;
        }
        for (InputInvoiceTypeEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Chosen for primitive arguments such as getByCode(4), where the int widens to long; it boxes
     * the value and delegates.
     */
    public static InputInvoiceTypeEnum getByCode(long code) {
        return getByCode(Long.valueOf(code));
    }

    public static InputInvoiceTypeEnum getByType(String type) {
        if (type == null) {
            return null;
        }
        // Trims first, so " 4 " finds SPECIAL; the match is exact text, so "04" finds nothing.
        String trimmed = type.trim();
        for (InputInvoiceTypeEnum item : values()) {
            if (item.type.equals(trimmed)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 发票类型内码（字符串形式）对应的类型；非数字或未知返回 null
     */
    public static InputInvoiceTypeEnum getInvoiceType(String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        // Parses the text as a number, so unlike getByType, "04" finds SPECIAL; text that is not a
        // number returns null instead of throwing.
        try {
            return getByCode(Long.valueOf(code.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 该类型分表的实体标识；未知类型返回 null
     */
    public static String getEntity(Long code) {
        InputInvoiceTypeEnum item = getByCode(code);
        if (item == null) {
            return null;
        }
        // Reads the DataEntity annotation on the model class; a class without it gives null, and
        // code 0 reads the annotation on Invoice.
        DataEntity annotation = item.entityClazz.getAnnotation(DataEntity.class);
        return annotation == null ? null : annotation.value();
    }

    /**
     * 影像识别报文中的发票类型编码转为发票类型内码；无法识别的归为其他发票
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        // Null, unknown text and "0" all become 5, the other-invoice code; for example, "99" gives
        // 5, while "4" gives 4.
        InputInvoiceTypeEnum item = getByType(awsType);
        if (item == null || item == ALL_INVOICE) {
            return OTHER_INVOICE.code;
        }
        return item.code;
    }

    /**
     * 纸质发票类型的内码（字符串）
     */
    public static Collection<String> getPaperTypes() {
        // Returns "3", "4", "12", "13", "15" and "23" in declaration order, as a new list on each
        // call.
        List<String> list = new ArrayList<>();
        for (InputInvoiceTypeEnum item : values()) {
            if (item.paper) {
                list.add(String.valueOf(item.code));
            }
        }
        return list;
    }

    /**
     * 有明细分录的发票类型（可查看明细）
     */
    public static InputInvoiceTypeEnum[] getDetialType() {
        // A type counts as having details when its first entry class is set, which selects codes
        // 1, 2, 3, 4, 10, 15, 17, 20, 26, 27, 28 and 29.
        List<InputInvoiceTypeEnum> list = new ArrayList<>();
        for (InputInvoiceTypeEnum item : values()) {
            if (item.entryClazz1 != null) {
                list.add(item);
            }
        }
        return list.toArray(new InputInvoiceTypeEnum[0]);
    }
}
