/*
 * Shared helpers for the archive module. They build field lists from entity metadata and format
 * SQL aliases. They also expand voucher number ranges and build tenant- and account-scoped
 * directories under the eafc root, along with small lookup, parsing and save wrappers. The
 * directory helpers read tenant and account from RequestContext, so they need a request context.
 * isArchiveDir recognises their paths by the /eafc/ segment. Date and number work is passed on to
 * DateUtils, StringUtil and UUID.
 */
package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.helper.ConfigHelper;

/**
 * 电子档案通用工具
 */
public class EafcUtil {

    /**
     * 档案文件在文件服务中的根目录名（删除文件前据此判断是否档案目录）
     */
    public static final String ARCHIVE_ROOT = "eafc";

    private EafcUtil() {
    }

    /**
     * 实体全部表头字段，以及 entryKeys 中列出的分录（分录标识及其字段），逗号分隔
     */
    public static String getAllFieldSql(String entity, String... entryKeys) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // A null varargs array means no entries are included.
        Set<String> entries = entryKeys == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(entryKeys));
        // A LinkedHashSet keeps the metadata order and drops repeated names.
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Entries not named in entryKeys are skipped entirely; a named entry adds its own name
            // and its plain fields, while sub-entries nested inside it are left out.
            if (property instanceof EntryProp) {
                if (entries.contains(property.getName())) {
                    fields.add(property.getName());
                    DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                    for (IDataEntityProperty entryProperty : itemType.getProperties()) {
                        if (!(entryProperty instanceof EntryProp)) {
                            fields.add(entryProperty.getName());
                        }
                    }
                }
                continue;
            }
            fields.add(property.getName());
        }
        return String.join(",", fields);
    }

    /**
     * 操作插件准备字段：加入实体全部字段（含分录）
     */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType entityType) {
        // Names are appended to the event's own list, so the caller's field set grows in place;
        // the contains checks keep each name once, and every entry is included whatever its name.
        List<String> fieldKeys = e.getFieldKeys();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!fieldKeys.contains(property.getName())) {
                fieldKeys.add(property.getName());
            }
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty entryProperty : itemType.getProperties()) {
                    if (!fieldKeys.contains(entryProperty.getName())) {
                        fieldKeys.add(entryProperty.getName());
                    }
                }
            }
        }
    }

    /**
     * 异常堆栈文本
     */
    public static String collectExceptionStackMsg(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace writes the whole chain, causes included, into the StringWriter.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * SQL 查询字段加别名："bsr.fid,vou.fk_x" -> "bsr.fid bsr_fid,vou.fk_x vou_fk_x"
     */
    public static String convertSqlFieldByStr(String fields) {
        if (StringUtil.isBlank(fields)) {
            return fields;
        }
        List<String> result = new ArrayList<>();
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (name.isEmpty()) {
                continue;
            }
            // Each trimmed name gets an alias with dots replaced by underscores, and empty items
            // between commas are dropped.
            result.add(name + " " + name.replace('.', '_'));
        }
        return String.join(",", result);
    }

    /**
     * 展开凭证号区间：前缀取起始号数字序号前的部分，序号按起始号的位数补 0。
     * 结束号为空时只有起始号；不符合规则时返回只含起始号的列表。
     */
    public static List<String> generatorNumber(String noStart, String noEnd) {
        List<String> result = new ArrayList<>();
        if (StringUtil.isBlank(noStart)) {
            return result;
        }
        // A blank end, or an end equal to the start, gives just the start number.
        if (StringUtil.isBlank(noEnd) || noStart.equals(noEnd)) {
            result.add(noStart);
            return result;
        }
        int startIndex = StringUtil.getVoucherNoStartIndex(noStart);
        int endIndex = StringUtil.getVoucherNoStartIndex(noEnd);
        // If either number has no sequence position, the result falls back to the start number
        // alone.
        if (startIndex == -1 || endIndex == -1) {
            result.add(noStart);
            return result;
        }
        // Only the start's prefix is kept; from the end number only the numeric tail counts, so if
        // the sequence starts after JZ-, then JZ-0008 to JZ-0011 gives JZ-0008, JZ-0009, JZ-0010
        // and JZ-0011.
        String prefix = noStart.substring(0, startIndex);
        String startNum = noStart.substring(startIndex);
        int len = startNum.length();
        long start = Long.parseLong(startNum);
        long end = Long.parseLong(noEnd.substring(endIndex));
        // A reversed range is swapped, so 12 to 9 expands the same as 9 to 12.
        if (end < start) {
            long tmp = start;
            start = end;
            end = tmp;
        }
        for (long i = start; i <= end; i++) {
            String num = UUID.getFixedNumber(i, len);
            // If getFixedNumber returns an empty string, the unpadded number is used instead.
            result.add(prefix + (num.isEmpty() ? String.valueOf(i) : num));
        }
        return result;
    }

    /**
     * 是否按“配置的上传路径”格式存放附件（全局参数 eafc_config_file_upload_path 为 true/1）
     */
    public static boolean isConfigFileUploadPath() {
        return ConfigHelper.getSysConfig("eafc_config_file_upload_path");
    }

    /**
     * 档案文件目录：/租户/账套/eafc/期间/账簿编号/业务编码/
     */
    public static String getArchiveDir(Object period, Object accountBookNo, String businessCode) {
        RequestContext context = RequestContext.get();
        // Null parts become empty strings and each part goes through replaceSpeSymbol; the final
        // replaceAll collapses repeated slashes, so an empty period gives a single slash instead
        // of //.
        return String.format("/%s/%s/%s/%s/%s/%s/", context.getTenantId(), context.getAccountId(), ARCHIVE_ROOT,
                replaceSpeSymbol(period == null ? "" : period.toString()),
                replaceSpeSymbol(accountBookNo == null ? "" : accountBookNo.toString()),
                replaceSpeSymbol(businessCode == null ? "" : businessCode)).replaceAll("/+", "/");
    }

    /**
     * 其他文件目录：/租户/账套/eafc/类型/yyyyMMdd/（类型如 record、manual、invoice、bigFile、METADATA_DOWNLOAD ...）
     */
    public static String getInvoiceDir(String type) {
        RequestContext context = RequestContext.get();
        // The last segment is today's date in the server's default zone, so files of one type are
        // grouped per day; type is inserted without replaceSpeSymbol.
        return String.format("/%s/%s/%s/%s/%s/", context.getTenantId(), context.getAccountId(), ARCHIVE_ROOT,
                type, DateUtils.format(new Date(), "yyyyMMdd"));
    }

    /**
     * 路径是否在档案目录下
     */
    public static boolean isArchiveDir(String path) {
        // The check is a plain substring match for /eafc/ anywhere in the path.
        return path != null && path.contains("/" + ARCHIVE_ROOT + "/");
    }

    /**
     * 下拉项的显示名；找不到时返回原值
     */
    public static String getComboItemProp(DynamicObjectType dt, String comboKey, String value) {
        if (dt == null || value == null) {
            return value;
        }
        // The value is compared with each combo item's stored value, and the first match's name is
        // returned.
        IDataEntityProperty property = dt.getProperty(comboKey);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (value.equals(item.getValue())) {
                    return toText(item.getName());
                }
            }
        }
        return value;
    }

    private static String toText(Object name) {
        // A LocaleString name gives the text for the current locale; other objects use toString.
        if (name instanceof LocaleString) {
            return ((LocaleString) name).getLocaleValue();
        }
        return name == null ? null : name.toString();
    }

    /**
     * 日期所在月的开始和结束时间
     */
    public static Date[] getStartAndEndDateByMonth(Date date) {
        return DateUtils.getStartAndEndDateMonth(date);
    }

    /**
     * 用字段标题填充提示，如 ("请选择%s", "eafc_org") -> "请选择组织"
     */
    public static String outTipMessage(AbstractFormPlugin plugin, String format, String fieldKey) {
        String caption = fieldKey;
        // The field key stays as the caption when the model has no such property or the property
        // has no display name; format is expected to hold one %s.
        IDataEntityProperty property = plugin.getModel().getProperty(fieldKey);
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getDisplayName() != null) {
            caption = ((DynamicProperty) property).getDisplayName().getLocaleValue();
        }
        return String.format(format, caption);
    }

    /**
     * 转 Long，空或非数字返回 0
     */
    public static Long parseLong(String value) {
        // Blank or non-numeric input gives 0 rather than null.
        return StringUtil.isLong(value) ? Long.valueOf(value.trim()) : 0L;
    }

    /**
     * 去掉文件名/路径段中的特殊字符
     */
    public static String replaceSpeSymbol(String str) {
        if (str == null) {
            return null;
        }
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
        // any whitespace each become an underscore, e.g. 2024/01 becomes 2024_01.
        return str.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    public static void save(List<DynamicObject> list) {
        // Null or empty lists cause no save call; otherwise the whole list is saved in one batch.
        if (list == null || list.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    public static void save(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }
}
