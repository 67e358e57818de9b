/*
 * Drives a tree-and-tab page: when a menu node is selected, updateShowForm looks up the category
 * DTOs for that node's business type and aggregation level. It shows the tab pages whose keys
 * match those DTOs and hides the rest. In each shown tab it opens an embedded list or report once,
 * remembering child page ids in the view cache, then calls applyUpdateTabCount. It then
 * reactivates the previously active tab, or else the first one. createMenuTree builds the menu
 * from the sorted category collection, and the page-cache key PREV_TAB_KEY_CACHE carries the
 * active tab across updates.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.TidyMenuSwitchCacheDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 整理动态模板列表插件
 *
 */
public class VoucherTidyDyFormPlugin extends AbstractTreeTabFormPlugin {
    /**
     * 更新菜单后，更新界面
     * 更新标签的显示和隐藏
     * 创建标签页的子界面
     */
    @Override
    protected void updateShowForm() {
        super.updateShowForm();
        TidyMenuTreeMenuDto currentMenuDto = getSelectMenuDto();
        String tabPageNum = "";
        Tab tabApControl = this.getControl("eafc_tabap");
        List<Control> tabAps = tabApControl.getItems();
        List<String> hideTips = new ArrayList<>();
        List<String> showTips = new ArrayList<>();
        TidyMenuSwitchCacheDto switchCacheDto = new TidyMenuSwitchCacheDto();
        // Empty when no menu is selected or its business type has no management standard; then
        // every tab is hidden and no tab is activated.
        List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();

        // Each item is cast to TabPage and sorted into exactly one list by whether any DTO has the
        // same tab key; e.g. DTO keys A and B against tabs A, B and C hide only C.
        for (int i = 0; i < tabAps.size(); i++) {
            TabPage tabAp = (TabPage) tabAps.get(i);
            if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(tabAp.getKey()))) {
                showTips.add(tabAp.getKey());
            } else {
                hideTips.add(tabAp.getKey());
            }
        }

        this.getView().setVisible(false, hideTips.toArray(new String[0]));
        this.getView().setVisible(true, showTips.toArray(new String[0]));
        // The return value is ignored; the call is made so that every visible tab gets its child
        // page opened if none is cached yet.
        for (int i = 0; i < menuEnums.size(); i++) {
            TidyMenuTreeCategoryDto tipEnum = menuEnums.get(i);
            getCachePageId(tipEnum, currentMenuDto);
        }
        // Runs after the child pages exist, so the counts are refreshed for the tabs shown now.
        applyUpdateTabCount();
        // The stored key is reused only if it is still among this menu's tabs; otherwise the first
        // DTO's tab is activated and becomes the new stored key.
        String prevTabKey = this.getView().getPageCache().get("PREV_TAB_KEY_CACHE");
        if (!menuEnums.isEmpty()) {
            if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(prevTabKey))) {
                tabApControl.activeTab(prevTabKey);
            } else {
                TidyMenuTreeCategoryDto tidyTipEnum = menuEnums.get(0);
                tabApControl.activeTab(tidyTipEnum.getTabKey());
                this.getView().getPageCache().put("PREV_TAB_KEY_CACHE", tidyTipEnum.getTabKey());
            }
        }
    }

    /**
     * 获取当前菜单显示的标签页
     *
     * @return TabPage
     */
    protected List<TabPage> getCurrentTabsByMenu() {
        Tab tabApControl = this.getControl("eafc_tabap");
        List<TidyMenuTreeCategoryDto> enumByTabKeyStanType = getCurrentSelectMenuEnum();
        List<Control> tabAps = tabApControl.getItems();
        // Keeps the order of the tab control's items, not the DTO order, and returns only pages
        // whose key matches some DTO's tab key.
        List<TabPage> tabPages = tabAps.stream().filter(item -> enumByTabKeyStanType.stream().anyMatch(enumItem -> enumItem.getTabKey().equals(item.getKey())))
                .map(item -> (TabPage) item).collect(Collectors.toList());
        return tabPages;
    }


    /**
     * 根据当前菜单获取枚举
     *
     * @return TidyMenuTreeCategoryDto
     */
    public List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum() {
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"TIDY_MENU"});
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) {
            return new ArrayList<>();
        }
        // Fetches at most 10 ids of business types whose number equals the menu's business number;
        // only the first is used, cast to Long.
        List<Object> busIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type", new QFilter("number", "=", menuDto.getBusNum()).toArray(), null, 10);
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = cateHelper.defaultScheme();
        // An empty list is returned for a missing business type or management standard, so callers
        // only need to handle emptiness, never null.
        if (busIds != null && !busIds.isEmpty()) {
            ManagementStandard manaStand = categoryScheme.getManagementStandard((Long) busIds.get(0));
            if (manaStand == null) {
                return new ArrayList<>();
            }
            // The aggregation level, together with the business number, selects which tab DTOs
            // apply.
            Integer aggregLevel = manaStand.getAggregLevel();
            return helper.getTidyMenuTreeTipEnumByTabKeyStanType(menuDto.getBusNum(), aggregLevel);
        }
        return new ArrayList<>();
    }

    /**
     * 获取当前标签页的子界面ID
     *
     * @param tipEnum        菜单标签枚举
     * @param currentMenuDto 当前打开的菜单
     * @return 子界面ID
     */
    public String getCachePageId(TidyMenuTreeCategoryDto tipEnum, TidyMenuTreeMenuDto currentMenuDto) {
        // The key combines business number and tab key, so each business/tab pair has its own
        // cached child page.
        String pageKey = getChildPageKey(tipEnum.getBusNum(), tipEnum.getTabKey());
        // 缓存的pageId
        String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), pageKey);
        String menuTitle = currentMenuDto.getTitle();
        String tabKey = tipEnum.getTabKey();
        boolean isReport = tipEnum.isReport();
        // Caption prefix: tab 2 and tab 3 have their own text, and every other tab uses the
        // default; the caption becomes prefix-menuTitle.
        String typeStr = "整理文件";
        if (TAB_PAGEAP2.equals(tabKey)) {
            typeStr = "整理案卷";
        } else if (TAB_PAGEAP3.equals(tabKey)) {
            typeStr = "归档案卷";
        }
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"TIDY_MENU"});
        // A page is opened only when nothing is cached. The method returns the id read before
        // opening, so after a fresh open the caller gets the blank value, and the new id exists
        // only in the cache.
        if (StringUtils.isBlank(pageId)) {
            // Non-report tabs open the generic bos_list form bound to the DTO's bill entity;
            // report tabs use the bill entity id directly as the form id.
            if (!isReport) {
                ListShowParameter lsp = new ListShowParameter();
                // Closing the child page reports back to this plugin under the action key
                // Tab_Call_Back_KEY.
                lsp.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
                StyleCss css = new StyleCss();
                // Negative side margins pull the embedded page flush with the tab container's
                // edges.
                css.setMarginLeft("-10px");
                css.setMarginRight("-10px");
                lsp.getOpenStyle().setInlineStyleCss(css);
                // Embedded rather than popped up; the target key set below equals the tab key, so
                // the page renders inside the matching tab page.
                lsp.getOpenStyle().setShowType(ShowType.InContainer);
                lsp.setFormId("bos_list");
                lsp.setShowTitle(false);
                lsp.setShowQuickFilter(false);
                lsp.setLookUp(false);

                String busNum = tipEnum.getBusNum();
                String tipNum = tipEnum.getTabKey();
                // These custom parameters pass the tab name, the VoucherTidyDyForm type name and
                // the business number to the child page.
                Map<String, Object> params = new HashMap<>();
                params.put("FILTER_UNIQUE_ID_CACHE", tipEnum.getName()); // TAB标签名称
                params.put("CUS_TYPE", BillTypeEnum.VoucherTidyDyForm.getName());
                params.put("CUS_TYPE_BUSINESS_NUM", busNum);
                // The full DTO is looked up again by tab key and business number to get its bill
                // entity id.
                TidyMenuTreeCategoryDto tidyTipEnum = helper.getTidyMenuTreeTipEnumByTabKeyBusNum(tipNum, busNum);
                String billEntityId = tidyTipEnum.getBillEntityId();
                lsp.setBillFormId(billEntityId);
                lsp.setCaption(typeStr + "-" + menuTitle);
                lsp.setCustomParams(params);
                lsp.getOpenStyle().setTargetKey(tipNum);
                this.getView().showForm(lsp);
                // The new page id is stored under pageKey so later menu updates reuse this page
                // instead of opening another.
                PageUtils.putChildPageIdCache(getView(), lsp.getPageId(), pageKey);
            } else {
                String busNum = tipEnum.getBusNum();
                String tipNum = tipEnum.getTabKey();
                TidyMenuTreeCategoryDto tidyTipEnum = helper.getTidyMenuTreeTipEnumByTabKeyBusNum(tipNum, busNum);
                String billEntityId = tidyTipEnum.getBillEntityId();
                // Report branch: the same container style, callback and parameters, but no
                // quick-filter or lookup settings.
                ReportShowParameter lsp = new ReportShowParameter();
                lsp.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
                StyleCss css = new StyleCss();
                css.setMarginLeft("-10px");
                css.setMarginRight("-10px");
                lsp.getOpenStyle().setInlineStyleCss(css);
                lsp.getOpenStyle().setShowType(ShowType.InContainer);
                lsp.setFormId(billEntityId);
                lsp.setShowTitle(false);
                Map<String, Object> params = new HashMap<>();
                params.put("FILTER_UNIQUE_ID_CACHE", tipEnum.getName()); // TAB标签名称
                params.put("CUS_TYPE", BillTypeEnum.VoucherTidyDyForm.getName());
                params.put("CUS_TYPE_BUSINESS_NUM", busNum);
                lsp.setCaption(typeStr + "-" + menuTitle);
                lsp.setCustomParams(params);
                lsp.getOpenStyle().setTargetKey(tipNum);
                this.getView().showForm(lsp);
                PageUtils.putChildPageIdCache(getView(), lsp.getPageId(), pageKey);
            }
        }
        return pageId;
    }

    /**
     * 标签名称
     *
     * @param tipNum 标签编号
     * @return 标签名称
     */
    protected String getTabNameByKey(String tipNum) {
        // Returns a pattern with one %s slot; tabs 2 and 4 share one text, as do tabs 3 and 5, and
        // an unknown key gives an empty string. For example, String.format on the tab 1 pattern
        // with 12 gives 待整理(12).
        String exp = "";
        if (TAB_PAGEAP1.equals(tipNum)) {
            exp = "待整理(%s)";
        } else if (TAB_PAGEAP2.equals(tipNum)) {
            exp = "待归档(%s)";
        } else if (TAB_PAGEAP3.equals(tipNum)) {
            exp = "已归档(%s)";
        } else if (TAB_PAGEAP4.equals(tipNum)) {
            exp = "待归档(%s)";
        } else if (TAB_PAGEAP5.equals(tipNum)) {
            exp = "已归档(%s)";
        }
        return exp;
    }

    /**
     * 创建动态菜单树
     *
     * @return 菜单树
     */
    protected List<TidyMenuTreeMenuDto> createMenuTree() {
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"TIDY_MENU"});
        // 获取所有类别
        getCurrentBusinessMap();
        CategoryScheme categoryScheme = this.getCategorySchemeCache();
        // 获取排序后的类别集合
        DynamicObjectCollection categoryCollection = categoryScheme.getSortDynamicObjectCollection();
        // 菜单树列表
        List<TidyMenuTreeMenuDto> menuDtoList = new ArrayList<>();
        // 为了拿到每个Dto，创建一个临时列表，适合平行树的构建
        List<TidyMenuTreeMenuDto> tempList = new ArrayList<>();
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        // The related business numbers of PZ, plus FP, HD and DY, form the set of numbers excluded
        // from the menu below.
        BusinessTypeDto pzBusDto = businessConfig.getBusinessObjByBusNum("PZ");
        List<String> pzRelationBusNums = new ArrayList<>();
        if (pzBusDto != null) {
            pzRelationBusNums.addAll(pzBusDto.getRelationBusNums());
        }
        pzRelationBusNums.addAll(Arrays.asList("FP", "HD", "DY"));
        for (int i = 0; i < categoryCollection.size(); i++) {
            // 获取每个类别
            DynamicObject categoryObj = categoryCollection.get(i);
            // 上级节点ID
            String pid = categoryObj.getString("pid");
            // 获取类别码的ID
            Long categoryId = categoryObj.getLong("eafc_category.id");
            // 业务类型，包含数据字典类型和业务类型
            String categoryType = categoryObj.getString("eafc_category_type");
            // 类别代码
            String categoryCode = categoryObj.getString("eafc_category_code");
            // 构成分离
            boolean isSeparate = categoryObj.getBoolean("eafc_isseparate");
            // 唯一标识
            String id = categoryObj.getString("id");
            // Category codes in DETAIL_LIST never become menu nodes, and neither do their
            // children, whose parent lookup will fail.
            if (EafcCollectConstant.DETAIL_LIST.contains(categoryCode)) {
                continue;
            }
            // 创建当前节点
            TidyMenuTreeMenuDto treeMenuDto = new TidyMenuTreeMenuDto(id, categoryCode);
            // The level stays 0 for non-business-type categories or a missing standard; then no
            // tip is set.
            boolean isseparate = false;
            int aggreLevel = 0;
            if ("eafc_business_type".equals(categoryType)) {
                ManagementStandard managementStandard = categoryScheme.getManagementStandard(categoryId);
                if (managementStandard != null) {
                    aggreLevel = managementStandard.getAggregLevel();
                    isseparate = managementStandard.getIsseparate();
                    // Level 1 nodes get the blue 卷 tip and level 2 nodes the green 件 tip; other
                    // levels get no tip.
                    if (1 == aggreLevel) {
                        treeMenuDto.setTipTitle("卷");
                        treeMenuDto.setTipColor("#5381f3");
                    } else if (2 == aggreLevel) {
                        treeMenuDto.setTipTitle("件");
                        treeMenuDto.setTipColor("#32b279");
                    }
                }
            }
            // 设置业务类型
            treeMenuDto.setBusType(categoryType);
            String title;
            // The description wins when present; otherwise the category's own name is the title.
            if (StringUtil.isBlank(categoryObj.getString("eafc_category_description"))) {
                title = categoryObj.getString("eafc_category.name");
            } else {
                title = categoryObj.getString("eafc_category_description");
            }
            // 节点名称
            treeMenuDto.setTitle(title);
            // 节点编号
            treeMenuDto.setBusNum(categoryObj.getString("eafc_category.number"));
            // 节点ID
            treeMenuDto.setBusId(categoryObj.getLong("eafc_category.id"));
            // 跳过会计档案
            if (!pzRelationBusNums.contains(treeMenuDto.getBusNum()) || (1 == aggreLevel && isSeparate)) {
                ManagementStandard managementStandard = categoryScheme.getManagementStandard(treeMenuDto.getBusId());
                if (managementStandard != null) {
                    // 类别级别
                    Integer stanType = managementStandard.getAggregLevel();
                    List<TidyMenuTreeCategoryDto> tipEnums = helper.getTidyMenuTreeTipEnumByTabKeyStanType(treeMenuDto.getBusNum(), stanType);
                    // A node is dropped if any of its tab DTOs is invisible; an empty DTO list
                    // passes allMatch, so such a node stays.
                    if (!tipEnums.stream().allMatch(item -> item.isVisible())) {
                        continue;
                    }
                }
                // Added before the parent search so later rows can find it. A parent is found only
                // if it came earlier in the sorted collection and was kept; otherwise the node is
                // attached nowhere and does not appear in the result.
                tempList.add(treeMenuDto);
                // A blank pid or "0" marks a root node.
                if (StringUtils.isNotBlank(pid) && !"0".equals(pid)) {
                    tempList.stream().filter(item -> item.getId().equals(pid)).findFirst().ifPresent(parent -> parent.addChild(treeMenuDto));
                } else {
                    menuDtoList.add(treeMenuDto);
                }
            }
        }
        return menuDtoList;
    }

    /**
     * 切换标签页
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Only delegates to the base class; tab switching needs nothing extra here.
        super.tabSelected(evt);
    }
}
