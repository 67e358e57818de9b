/*
 * Drives a tree-and-tabs form for pre-archive records: createMenuTree turns the cached category
 * scheme into a menu tree, and dealMenuDtoList marks business-type nodes that have records in
 * certain data statuses with an orange "异常" tip. When a node is selected, updateShowForm asks
 * getCurrentSelectMenuEnum for the tab descriptors of that node's business number. It shows only
 * the matching pages of the "eafc_tabap" control and, through getCachePageId, embeds one list page
 * per visible tab, opening each only once and keeping its page id in the view cache. The last
 * chosen tab key is held in the page cache under "PREV_TAB_KEY_CACHE" so it can be re-selected
 * after menu changes.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.tree.TidyMenuSwitchCacheDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 预接收档案
 */
public class PreArchiveReceptFormPlugin extends AbstractTreeTabFormPlugin {

    @Override
    protected void updateShowForm() {
        super.updateShowForm();
        // Only used inside getCachePageId; when its own getSelectMenuDto call yields null,
        // getCurrentSelectMenuEnum returns an empty list, so that loop does not run.
        TidyMenuTreeMenuDto currentMenuDto = getSelectMenuDto();
        String tabPageNum = "";
        Tab tabApControl = getControl("eafc_tabap");
        List<Control> tabAps = tabApControl.getItems();
        List<String> hideTips = new ArrayList<>();
        List<String> showTips = new ArrayList<>();
        TidyMenuSwitchCacheDto switchCacheDto = new TidyMenuSwitchCacheDto();
        List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();

        // Each item of the tab control is cast to TabPage and sorted into shown or hidden by
        // whether any descriptor of the current node carries its key; with no descriptors every
        // page is hidden.
        for (int i = 0; i < tabAps.size(); i++) {
            TabPage tabAp = (TabPage) tabAps.get(i);
            if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(tabAp.getKey()))){
                showTips.add(tabAp.getKey());
            }else{
                hideTips.add(tabAp.getKey());
            }
        }
        getView().setVisible(false, hideTips.toArray(new String[]{}));
        getView().setVisible(true, showTips.toArray(new String[]{}));
        // Opens the embedded list for every visible tab that has none yet; pages opened on an
        // earlier refresh are left as they are.
        for (int i = 0; i < menuEnums.size(); i++) {
            TidyMenuTreeCategoryDto tipEnum = menuEnums.get(i);
            getCachePageId(tipEnum, currentMenuDto);
        }
        applyUpdateTabCount();
        // 上次选中过的标签如果当前菜单下还存在, 选中他
        String prevTabKey = getView().getPageCache().get("PREV_TAB_KEY_CACHE");
        // With no descriptors no tab is activated and the cached key stays as it was.
        if (!menuEnums.isEmpty()) {
            if (menuEnums.stream().anyMatch(item->item.getTabKey().equals(prevTabKey))){
                tabApControl.activeTab(prevTabKey);
            }else{
                //最后一个标签激活
                TidyMenuTreeCategoryDto tidyTipEnum = menuEnums.get(menuEnums.size() - 1);
                tabApControl.activeTab(tidyTipEnum.getTabKey());
                getView().getPageCache().put("PREV_TAB_KEY_CACHE", tidyTipEnum.getTabKey());
            }
        }
    }

    protected List<TidyMenuTreeMenuDto> createMenuTree(){
        //查询当前节点记录
        getCurrentBusinessMap();
        CategoryScheme categoryScheme = getCategorySchemeCache();
        DynamicObjectCollection categoryCollection = categoryScheme.getSortDynamicObjectCollection();
        List<TidyMenuTreeMenuDto> menuDtoList = new ArrayList<>();
        List<TidyMenuTreeMenuDto> tempList = new ArrayList<>();
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"PRE_ARCHIVE"});
        for (int i = 0; i < categoryCollection.size(); i++) {
            DynamicObject categoryObj = categoryCollection.get(i);
            String pid = categoryObj.getString("pid");
            Long categoryId = categoryObj.getLong("eafc_category.id");
            String categoryType = categoryObj.getString("eafc_category_type");
            String categoryCode = categoryObj.getString("eafc_category_code");
            // Categories whose code is in DETAIL_LIST never become menu nodes, and their children
            // cannot find them as parents.
            if (!EafcCollectConstant.DETAIL_LIST.contains(categoryCode)) {
                String id = categoryObj.getString("id");
                String aggregLevel = categoryObj.getString("eafc_aggregation_level");
                String isManager = categoryObj.getString("eafc_is_manager");
                TidyMenuTreeMenuDto treeMenuDto = new TidyMenuTreeMenuDto(id, categoryCode);
                treeMenuDto.setBusType(categoryType);
                // A non-blank description overrides the category name as the node title.
                String title = StringUtil.isBlank(categoryObj.getString("eafc_category_description")) ? categoryObj.getString("eafc_category.name") : categoryObj.getString("eafc_category_description");
                treeMenuDto.setTitle(title);
                treeMenuDto.setBusNum(categoryObj.getString("eafc_category.number"));
                treeMenuDto.setBusId(categoryObj.getLong("eafc_category.id"));
                /**
                 *  有管理标准时, 要看对应的预归档标签是否都可见
                 */
                 ManagementStandard managementStandard = categoryScheme.getManagementStandard(treeMenuDto.getBusId());
                if (managementStandard != null) {
                    Integer aggreLeve = managementStandard.getAggregLevel();
                    List<TidyMenuTreeCategoryDto> tipEnums = helper.getPreArchiveEnumByBusNum(treeMenuDto.getBusNum());
                    // A category with a management standard is dropped unless every pre-archive
                    // descriptor for its number is visible; an empty descriptor list passes, since
                    // allMatch is true on an empty stream.
                    if (!tipEnums.stream().allMatch(item->item.isVisible())) {
                        continue;
                    }
                }
                tempList.add(treeMenuDto);
                // Only nodes already in tempList can be parents, so a parent must come earlier in
                // the sorted collection; a child whose parent was skipped or comes later is
                // attached nowhere and does not appear. A blank pid or "0" makes the node a root.
                if (StringUtils.isNotBlank(pid) && !"0".equals(pid)) {
                    //找父节点
                    tempList.stream().filter(item->item.getId().equals(pid)).findFirst().ifPresent(parent -> parent.addChild(treeMenuDto));
                }else{
                    menuDtoList.add(treeMenuDto);
                }
            }
        }
        // Tip marking runs on the finished tree, starting at depth 0 with no parent.
        dealMenuDtoList(helper, menuDtoList, null,0);
        return menuDtoList;
    }
    //处理标题是否有异常
    protected void dealMenuDtoList(TidyMenuTreeCategoryHelper helper,List<TidyMenuTreeMenuDto> menuDtoList, TidyMenuTreeMenuDto parent, int death){
        // 限制递归深度
        if (death > 5) {
            // Depths 0 to 5 are processed, so at most six levels are checked and nodes below that
            // are never marked.
            return;
        }
        // Walks the tree depth-first, checking each node before descending into its children.
        for (int i = 0; i < menuDtoList.size(); i++) {
            TidyMenuTreeMenuDto treeMenuDto = menuDtoList.get(i);
            Long busId = treeMenuDto.getBusId();
            String busNum = treeMenuDto.getBusNum();
            String busType = treeMenuDto.getBusType();
            // Only business-type nodes are checked, each against the descriptor of tab
            // "eafc_tabpageap1" for its number; a node whose number maps to no entity is skipped.
            if("eafc_business_type".equals(busType)){
                TidyMenuTreeCategoryDto tipEnum = helper.getPreArchiveEnumByTabKeyBusNum("eafc_tabpageap1", busNum);
                String entityId = EafcCollectConstant.getEntityMapByBusNum(tipEnum.getBusNum());
                if (StringUtil.isNotBlank(entityId)) {
                    // Gets the organisations the current user may see for this app and entity
                    // under the fixed permission item id passed here.
                    HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(getView().getFormShowParameter().getAppId(), entityId, "47150e89000000ac");
                    List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();
                    MainEntityType tipType = MetadataUtil.getFormEntityType(tipEnum.getBillEntityId());
                    QFilter[] commonFilter = tipEnum.getQfilter();
                    QFilter[] allFilter;
                    // When no permitted organisation comes back, no organisation filter is added
                    // and records of every organisation count.
                    if (hasPermOrgIds == null || hasPermOrgIds.isEmpty()) {
                        allFilter = commonFilter;
                    }else{
                        QFilter permFilter = new QFilter("eafc_arcorg", "in", hasPermOrgIds);
                        allFilter = ArrayUtils.addAll(commonFilter,new QFilter[] {  permFilter });
                    }


                    // Adds a filter on eafc_data_stauts for the values "1" and "11"; a single
                    // matching record is enough to flag the node.
                    QFilter[] failAllFilter = ArrayUtils.addAll(allFilter,new QFilter[] {  new QFilter("eafc_data_stauts", "in", new String[]{"1", "11"}) });
                    if (QueryServiceHelper.exists(tipType.getName(), failAllFilter)) {
                        treeMenuDto.setTipTitle("异常");
                        treeMenuDto.setTipColor("#FF991D");
                        treeMenuDto.setTipBackgroup("#F6EBDF");
                        // Only the direct parent inherits the tip; the parent was processed before
                        // its children, so the mark does not travel further up.
                        if (parent != null) {
                            parent.setTipTitle("异常");
                            parent.setTipColor("#FF991D");
                            parent.setTipBackgroup("#F6EBDF");
                        }
                    }
                }
            }
            // Recursion follows the node's own check, passing this node as parent and depth plus
            // one.
            List<TidyMenuTreeMenuDto> children = treeMenuDto.getChildren();
            if (children != null && !children.isEmpty()) {
                //只要子类不为空,就递归
                dealMenuDtoList(helper,children, treeMenuDto,death + 1);
            }
        }
    }
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Adds nothing to the base tab selection handling.
        super.tabSelected(evt);
    }

    /**
     * Returns the pre-archive tab descriptors for the selected node's business number, or an empty
     * list when no node is selected or no eafc_business_type record has that number.
     */
    public List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum(){
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) {
            return new ArrayList<>();
        }
        // At most 10 keys are fetched and only the first is looked at.
        List<Object> busIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type", new QFilter("number","=",menuDto.getBusNum()).toArray(), null, 10);
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null,null);
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"PRE_ARCHIVE"});
        CategoryScheme categoryScheme = cateHelper.defaultScheme();
        if (busIds != null && !busIds.isEmpty()) {
            ManagementStandard manaStand = categoryScheme.getManagementStandard((Long)busIds.get(0));
            Integer manaLeval = manaStand == null ? null : manaStand.getAggregLevel();
        }else{
            return new ArrayList<>();
        }
        return helper.getPreArchiveEnumByBusNum(menuDto.getBusNum());
    }

    protected List<TabPage> getCurrentTabsByMenu() {
        Tab tabApControl = (Tab) getControl("eafc_tabap");
        List<TidyMenuTreeCategoryDto> enumByTabKeyStanType = getCurrentSelectMenuEnum();
        List<Control> tabAps = tabApControl.getItems();
        // Keeps the control's own page order and casts each matching item to TabPage.
        List<TabPage> tabPages = tabAps.stream().filter(item -> enumByTabKeyStanType.stream().anyMatch(enumItem -> enumItem.getTabKey().equals(item.getKey()))).map(item -> (TabPage) item).collect(Collectors.toList());
        return tabPages;
    }
    /**
     * Opens the list page for one tab of the selected node unless the view cache already holds a
     * page id for its business number and tab key, then caches the new id under that key. It
     * returns the id found in the cache, which is blank when a page was opened just now, not the
     * new page's id.
     */
    public String getCachePageId(TidyMenuTreeCategoryDto tipEnum, TidyMenuTreeMenuDto currentMenuDto) {
        // 获取子页面的pageId
        String pageKey = getChildPageKey(tipEnum.getBusNum(), tipEnum.getTabKey());
        String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), pageKey);
        String menuTitle = currentMenuDto.getTitle();
        String entryWaitCountCacheKey =  tipEnum.getTabKey();
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"PRE_ARCHIVE"});

        // 不为空时, 当前标签下的列表已经初始化过了, 不必重复初始化
        if (StringUtils.isBlank(pageId)) {
            // The list is shown inside the tab page whose key is the descriptor's tab key, with
            // negative side margins and without title, quick filter or lookup mode; closing it
            // calls back with "Tab_Call_Back_KEY".
            ListShowParameter lsp = new ListShowParameter();
            lsp.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
            StyleCss css = new StyleCss();
            css.setMarginLeft("-10px");
            css.setMarginRight("-10px");
            lsp.getOpenStyle().getConfig();
            lsp.getOpenStyle().setInlineStyleCss(css);
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.setFormId("bos_list");
            lsp.setShowTitle(false);
            lsp.setShowQuickFilter(false);
            lsp.setLookUp(false);
            String busNum = tipEnum.getBusNum();
            String tipNum =tipEnum.getTabKey();
            Map<String,Object> params = new HashMap<>();
            // Custom params pass the descriptor's name as the filter cache id and the voucher-tidy
            // form type name.
            params.put("FILTER_UNIQUE_ID_CACHE",tipEnum.getName());
            params.put("CUS_TYPE", BillTypeEnum.VoucherTidyDyForm.getName());
            // The bill entity comes from a fresh lookup by tab key and business number rather than
            // from tipEnum itself.
            TidyMenuTreeCategoryDto tidyTipEnum = helper.getPreArchiveEnumByTabKeyBusNum(tipNum, busNum);
            String billEntityId = tidyTipEnum.getBillEntityId();
            lsp.setBillFormId(billEntityId);
            lsp.setCaption(menuTitle+"列表");
            lsp.setCustomParams(params);
            lsp.getOpenStyle().setTargetKey(tipNum);
            getView().showForm(lsp);
            // Caching after showForm stores the id the parameter received, so the next refresh
            // finds it and skips opening another list.
            PageUtils.putChildPageIdCache(this.getView(), lsp.getPageId(), pageKey);
        }
        return pageId;
    }

    protected String getTabNameByKey(String tipNum){
        // Maps a tab key to a display pattern whose %s takes a value, e.g. String.format with 7
        // gives 预处理(7); keys 3 and 5 share 已归档, and an unknown key yields an empty pattern.
        String exp = "";
        if(TAB_PAGEAP1.equals(tipNum)){
            exp = "预处理(%s)";
        }else if(TAB_PAGEAP2.equals(tipNum)){
            exp = "预归档(%s)";
        }else if(TAB_PAGEAP3.equals(tipNum)){
            exp = "已归档(%s)";
        }else if(TAB_PAGEAP4.equals(tipNum)){
            exp = "待归档(%s)";
        }else if(TAB_PAGEAP5.equals(tipNum)){
            exp = "已归档(%s)";
        }

        return exp;
    }
}
