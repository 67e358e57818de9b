/*
 * Describes the tabs of the pre-archive and tidy menus. Each tab is a TidyMenuTreeCategoryDto
 * holding the list entity to open and the QFilters that select its rows. build is the single
 * constructor: it derives the unique name, picks a volume or file entity, and adds status filters
 * based on menu type and tab. Instance methods enumerate tabs only for menu types passed to the
 * constructor, while byName rebuilds one tab from its "menu|business|tab" name. Business-type
 * layouts, management standards and entity mappings are looked up from configuration on every
 * build.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 整理/预归档菜单的标签目录：菜单类型 × 业务类型 × 标签页 -> 列表实体、过滤条件。
 * <p>
 * 预归档（PRE_ARCHIVE）：标签1 预处理（数据状态 1/11/12），标签2 预归档（2/3/4），标签3 已归档（5），列表为业务单据的预归档列表（*_pre）。<br>
 * 整理（TIDY_MENU）：按卷管理（组卷级别 1）时 标签1 待整理文件（已录入且未组卷）、标签2 待归档案卷（新建/已整理/归档中/检测异常）、标签3 已归档案卷；
 * 按件管理（组卷级别 2）时 标签1 待整理文件（1/11/12）、标签4 待归档文件（2/4）、标签5 已归档文件（5）。
 * 标签唯一名称为 菜单类型|业务类型编码|标签页。
 */
public class TidyMenuTreeCategoryHelper {

    public static final String PRE_ARCHIVE = "PRE_ARCHIVE";

    public static final String TIDY_MENU = "TIDY_MENU";

    public static final String TAB1 = "eafc_tabpageap1";

    public static final String TAB2 = "eafc_tabpageap2";

    public static final String TAB3 = "eafc_tabpageap3";

    public static final String TAB4 = "eafc_tabpageap4";

    public static final String TAB5 = "eafc_tabpageap5";

    private static final String SEPARATOR = "|";

    private final List<String> menuTypes;

    public TidyMenuTreeCategoryHelper(String[] menuTypes) {
        // A null array becomes an empty list, so every enumerating method then returns an empty
        // list.
        this.menuTypes = menuTypes == null ? new ArrayList<>() : Arrays.asList(menuTypes);
    }

    /**
     * 预归档菜单下某业务类型的全部标签
     */
    public List<TidyMenuTreeCategoryDto> getPreArchiveEnumByBusNum(String busNum) {
        List<TidyMenuTreeCategoryDto> list = new ArrayList<>();
        if (!menuTypes.contains(PRE_ARCHIVE) || StringUtil.isBlank(busNum)) {
            return list;
        }
        for (String tab : new String[]{TAB1, TAB2, TAB3}) {
            list.add(build(PRE_ARCHIVE, busNum, tab));
        }
        return list;
    }

    public TidyMenuTreeCategoryDto getPreArchiveEnumByTabKeyBusNum(String tabKey, String busNum) {
        return build(PRE_ARCHIVE, busNum, tabKey);
    }

    /**
     * 按唯一名称取预归档标签；名称不合法时返回 null
     */
    public static TidyMenuTreeCategoryDto getPreArchiveEnumByName(String uniqueId) {
        return byName(uniqueId);
    }

    public TidyMenuTreeCategoryDto getTidyMenuTreeTipEnumByName(String uniqueId) {
        return byName(uniqueId);
    }

    public TidyMenuTreeCategoryDto getTidyMenuTreeTipEnumByTabKeyBusNum(String tabKey, String busNum) {
        return build(TIDY_MENU, busNum, tabKey);
    }

    /**
     * 整理菜单下某业务类型按组卷级别（1 按卷，2 按件，其他只有待整理）的标签
     */
    public List<TidyMenuTreeCategoryDto> getTidyMenuTreeTipEnumByTabKeyStanType(String busNum, Integer aggregLevel) {
        List<TidyMenuTreeCategoryDto> list = new ArrayList<>();
        if (!menuTypes.contains(TIDY_MENU) || StringUtil.isBlank(busNum)) {
            return list;
        }
        String[] tabs;
        // Only the Integer values 1 and 2 select the volume or item tab sets. A null or any other
        // level yields just the to-tidy tab.
        if (Integer.valueOf(1).equals(aggregLevel)) {
            tabs = new String[]{TAB1, TAB2, TAB3};
        } else if (Integer.valueOf(2).equals(aggregLevel)) {
            tabs = new String[]{TAB1, TAB4, TAB5};
        } else {
            tabs = new String[]{TAB1};
        }
        for (String tab : tabs) {
            list.add(build(TIDY_MENU, busNum, tab));
        }
        return list;
    }

    /**
     * Does not check the instance's menu types. For example, "TIDY_MENU|PZ|eafc_tabpageap2"
     * rebuilds that tab, while a name with two or four parts returns null.
     */
    private static TidyMenuTreeCategoryDto byName(String uniqueId) {
        if (StringUtil.isBlank(uniqueId)) {
            return null;
        }
        // The separator is escaped because String.split takes a regular expression, in which a
        // bare "|" would split between every character.
        String[] parts = uniqueId.split("\\" + SEPARATOR);
        if (parts.length != 3) {
            return null;
        }
        return build(parts[0], parts[1], parts[2]);
    }

    private static TidyMenuTreeCategoryDto build(String menuType, String busNum, String tabKey) {
        TidyMenuTreeCategoryDto dto = new TidyMenuTreeCategoryDto();
        dto.setName(menuType + SEPARATOR + busNum + SEPARATOR + tabKey);
        dto.setBusNum(busNum);
        dto.setTabKey(tabKey);
        dto.setReport(false);
        String fileEntity = fileEntity(busNum);
        // Only tabs 2 and 3 of the tidy menu list volumes. Every other combination, including all
        // pre-archive tabs, lists files.
        boolean volumeTab = TIDY_MENU.equals(menuType) && (TAB2.equals(tabKey) || TAB3.equals(tabKey));
        // 整理菜单的列表用业务类型配置的布局（文件布局、案卷布局），没有配置时用实体
        BusinessTypeDto layouts = TIDY_MENU.equals(menuType) ? new BusinessTypeConfig().getBusinessObjByBusNum(busNum) : null;
        if (volumeTab) {
            dto.setBillEntityId(layouts != null && StringUtil.isNotBlank(layouts.getLayoutVolume())
                    ? layouts.getLayoutVolume() : volumeEntity(busNum));
            // Tab 2 shows volumes in statuses 1, 2, 3 and 7, and tab 3 only status 8.
            String[] statuses = TAB2.equals(tabKey) ? new String[]{"1", "2", "3", "7"} : new String[]{"8"};
            dto.setQfilter(new QFilter[]{new QFilter("eafc_eafc_business.number", "=", busNum),
                    new QFilter("eafc_volume_stauts", "in", Arrays.asList(statuses))});
            dto.setVisible(true);
            return dto;
        }
        dto.setBillEntityId(layouts != null && StringUtil.isNotBlank(layouts.getLayoutFile()) ? layouts.getLayoutFile() : listEntity(menuType, fileEntity));
        // A business type with no resolvable file entity still gets a DTO, but it is marked
        // invisible.
        dto.setVisible(StringUtil.isNotBlank(fileEntity));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_business.number", "=", busNum));
        // In the pre-archive menu, any tab other than 1 or 2, including tab 4 or 5, falls through
        // to the status 5 filter.
        if (PRE_ARCHIVE.equals(menuType)) {
            if (TAB1.equals(tabKey)) {
                filters.add(new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "11", "12")));
            } else if (TAB2.equals(tabKey)) {
                filters.add(new QFilter("eafc_data_stauts", "in", Arrays.asList("2", "3", "4")));
            } else {
                filters.add(new QFilter("eafc_data_stauts", "=", "5"));
            }
        } else if (TAB1.equals(tabKey)) {
            // 按件管理（组卷级别 2）的待整理不含 2，状态 2 的文件在标签4 待归档
            ManagementStandard standard = layouts == null ? null
                    : new CategoryManagerHelper(null, null).defaultScheme().getManagementStandard(Long.valueOf(layouts.getId()));
            // When no layout or standard is found, the item rule is not applied and status 2 files
            // stay in the to-tidy tab.
            boolean byItem = standard != null && Integer.valueOf(2).equals(standard.getAggregLevel());
            filters.add(new QFilter("eafc_data_stauts", "in", byItem ? Arrays.asList("1", "11", "12") : Arrays.asList("1", "2", "11", "12")));
            // Only files not yet linked to a volume count as waiting to be tidied.
            filters.add(new QFilter("eafc_volume_relationid", "=", 0L));
        } else if (TAB4.equals(tabKey)) {
            filters.add(new QFilter("eafc_data_stauts", "in", Arrays.asList("2", "4")));
        } else {
            filters.add(new QFilter("eafc_data_stauts", "=", "5"));
        }
        dto.setQfilter(filters.toArray(new QFilter[0]));
        return dto;
    }

    /**
     * 文件列表的实体：预归档菜单用单据的预归档列表（单据实体前 21 位 + "_pre"），其他用单据实体
     */
    private static String listEntity(String menuType, String fileEntity) {
        // StringUtils.substring clamps at the end of the string, so a 25-character entity id keeps
        // its first 21 characters before "_pre", while a shorter id keeps all of its characters.
        return PRE_ARCHIVE.equals(menuType) && StringUtil.isNotBlank(fileEntity) ? StringUtils.substring(fileEntity, 0, 21) + "_pre" : fileEntity;
    }

    /**
     * 业务类型的单据实体
     */
    private static String fileEntity(String busNum) {
        // The fixed constant map takes priority. The cached business-type configuration is used
        // only when that map has no entity, and the result may still be null.
        String entity = EafcCollectConstant.getEntityMapByBusNum(busNum);
        if (StringUtil.isBlank(entity)) {
            BusinessTypeDto dto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
            entity = dto == null ? null : dto.getFormId();
        }
        return entity;
    }

    /**
     * 案卷列表实体：按业务类型所属门类（PZ 凭证、ZB 账簿、BB 报告，其他为其他类）
     */
    private static String volumeEntity(String busNum) {
        DynamicObject business = QueryServiceHelper.queryOne("eafc_business_type", "eafc_category.number",
                new QFilter[]{new QFilter("number", "=", busNum)});
        String category = business == null ? null : business.getString("eafc_category.number");
        // The code "PZ" maps to voucher volumes even when no business-type row exists. Any other
        // code without a matching category gets the general volume list.
        if ("PZ".equals(category) || "PZ".equals(busNum)) {
            return "eafc_voucher_volume_vou";
        }
        if ("ZB".equals(category)) {
            return "eafc_voucher_volume_acc";
        }
        if ("BB".equals(category)) {
            return "eafc_voucher_volume_rep";
        }
        return "eafc_voucher_volume_qt";
    }
}
