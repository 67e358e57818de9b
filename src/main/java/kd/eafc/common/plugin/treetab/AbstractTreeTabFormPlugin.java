/*
 * Builds the left menu tree, keeps track of which menu and tab are selected, and shows record
 * counts in the tab captions. registerListener routes tree clicks and tab selection to this
 * plug-in. afterBindData and treeNodeClick store the chosen menu id in the page cache and then
 * call updateShowForm. tabSelected stores the tab key and recounts every tab caption through
 * applyUpdateTabCount, which queries each tab's list entity with the filters from getTabFilters.
 * The menu tree and business map are held in fields and built on first use. The selection, the
 * previous tab and the serialized category scheme live in the page cache.
 */
package kd.eafc.common.plugin.treetab;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.util.PageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 左树右标签页的工作台基类（预接收、整理）。
 *
 * The left tree (control {@value #TREE_KEY}) shows the menu the plug-in builds from the category
 * scheme (createMenuTree); selecting a node shows the tabs of that menu in the tab container
 * {@value #TAB_KEY} (updateShowForm in the plug-in opens a child list per tab), and each tab's
 * caption carries the number of records of its list (getTabNameByKey gives the pattern).
 */
public abstract class AbstractTreeTabFormPlugin extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener {

    /**
     * These are tab page keys. The report form plug-in reads a tab key as follows: TAB_PAGEAP2
     * gives DATA_SHOW_MODE "REL", TAB_PAGEAP3 gives "ARCHIVE", and any other tab gives "NOREL".
     */
    public static final String TAB_PAGEAP1 = "eafc_tabpageap1";

    public static final String TAB_PAGEAP2 = "eafc_tabpageap2";

    public static final String TAB_PAGEAP3 = "eafc_tabpageap3";

    public static final String TAB_PAGEAP4 = "eafc_tabpageap4";

    public static final String TAB_PAGEAP5 = "eafc_tabpageap5";

    /**
     * 标签页容器
     */
    protected static final String TAB_KEY = "eafc_tabap";

    /**
     * 菜单树
     */
    protected static final String TREE_KEY = "eafc_treeviewap";

    /**
     * 档案组织权限项
     */
    public static final String PERM_ITEM_ID = "47150e89000000ac";

    /**
     * This is the id of the root node built in afterBindData, and the parent id passed for each
     * top-level menu. The root itself is hidden with setRootVisible(false).
     */
    private static final String ROOT_ID = "0";

    /**
     * This page-cache key holds the id of the selected menu node. afterBindData, treeNodeClick and
     * getSelectMenuDto read or write it.
     */
    private static final String SELECT_MENU_CACHE = "TREE_TAB_SELECT_MENU_ID";

    private static final String CATEGORY_SCHEME_CACHE = "TREE_TAB_CATEGORY_SCHEME";

    /**
     * This page-cache key holds the last selected tab. tabSelected writes it, and afterBindData
     * can seed it from the INIT_FIRST_TAB show parameter.
     */
    private static final String PREV_TAB_KEY_CACHE = "PREV_TAB_KEY_CACHE";

    /**
     * These are custom show parameters giving the tab and the business number to open first.
     * afterBindData reads them only when no menu id is cached yet.
     */
    private static final String INIT_FIRST_TAB = "EAFC_INIT_VOUCHERTIDY_FIRST_TAB";

    private static final String INIT_FIRST_CATEGORY = "EAFC_INIT_VOUCHERTIDY_FIRST_CATEGORY";

    /**
     * afterBindData sets this from createMenuTree. getMenuTree builds it on demand if an event
     * arrives while it is still null.
     */
    private List<TidyMenuTreeMenuDto> menuTree;

    /**
     * This map stays null until getCurrentBusinessMap fills it on its first call.
     */
    private Map<String, BusinessTypeDto> businessMap;

    /**
     * 菜单树（父节点在前）
     */
    protected abstract List<TidyMenuTreeMenuDto> createMenuTree();

    /**
     * 当前菜单显示的标签页
     */
    protected abstract List<TabPage> getCurrentTabsByMenu();

    /**
     * 标签页标题模板，%s 为数量；空串表示不显示数量
     */
    protected abstract String getTabNameByKey(String tabKey);

    /**
     * 当前菜单的标签页目录
     */
    public abstract List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum();

    /**
     * 打开（或取已打开的）标签页子界面，返回打开前缓存的子界面 pageId
     */
    public abstract String getCachePageId(TidyMenuTreeCategoryDto tipEnum, TidyMenuTreeMenuDto currentMenuDto);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getControl may return null when the form has no control with that key, so each listener
        // is only attached if its control exists.
        TreeView treeView = getControl(TREE_KEY);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        Tab tab = getControl(TAB_KEY);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * Builds and shows the menu tree, then selects the node chosen before on this page or else the
     * first business node, and shows its tabs.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tree is rebuilt on every bind and replaces any tree held before.
        menuTree = createMenuTree();
        TreeView treeView = getControl(TREE_KEY);
        // The root has an empty parent id. Every top-level menu gets ROOT_ID as its parent, so the
        // whole menu hangs under this one node.
        TreeNode root = new TreeNode("", ROOT_ID, "全部");
        root.setIsOpened(true);
        for (TidyMenuTreeMenuDto menu : menuTree) {
            root.addChild(toTreeNode(ROOT_ID, menu));
        }
        // The selection is chosen in this order: the menu id cached on this page; then the first
        // business node whose busNum equals INIT_FIRST_CATEGORY; then the first business node of
        // any number; then the first top-level menu. For example, with an empty cache and an
        // INIT_FIRST_CATEGORY that no node carries, the first business node is used.
        TidyMenuTreeMenuDto selected = findMenu(menuTree, getPageCache().get(SELECT_MENU_CACHE));
        if (selected == null) {
            // 首页卡片打开时带入的首个档案类型和页签
            String firstTab = getView().getFormShowParameter().getCustomParam(INIT_FIRST_TAB);
            if (StringUtils.isNotBlank(firstTab)) {
                // This only seeds the previous-tab cache. It does not select a tab here.
                getPageCache().put(PREV_TAB_KEY_CACHE, firstTab);
            }
            selected = firstBusinessMenu(menuTree, getView().getFormShowParameter().getCustomParam(INIT_FIRST_CATEGORY));
        }
        if (selected == null) {
            selected = firstBusinessMenu(menuTree, null);
        }
        if (selected == null && !menuTree.isEmpty()) {
            selected = menuTree.get(0);
        }
        if (treeView != null) {
            treeView.setRootVisible(false);
            // Clearing all nodes before adding the root keeps a second bind from showing the tree
            // twice.
            treeView.deleteAllNodes();
            treeView.addNode(root);
            if (selected != null) {
                // This looks up the built node of the selected menu under the new root and gives
                // it focus in the tree.
                treeView.focusNode(root.getTreeNode(selected.getId(), 20));
            }
        }
        if (selected != null) {
            // The id is cached before updateShowForm runs, so getSelectMenuDto already returns the
            // new menu there.
            getPageCache().put(SELECT_MENU_CACHE, selected.getId());
            updateShowForm();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // A click whose id is not in the menu tree changes nothing. This includes a null id and
        // the root's "0" unless a menu carries that id.
        String nodeId = e.getNodeId() == null ? null : e.getNodeId().toString();
        TidyMenuTreeMenuDto menu = findMenu(getMenuTree(), nodeId);
        if (menu == null) {
            return;
        }
        getPageCache().put(SELECT_MENU_CACHE, menu.getId());
        updateShowForm();
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // The tab key is cached first, then every caption of the current menu is recounted, not
        // just the selected one.
        getPageCache().put(PREV_TAB_KEY_CACHE, evt.getTabKey());
        applyUpdateTabCount();
    }

    /**
     * 菜单选择变化后刷新界面；the plug-in shows the tabs of the menu and opens their lists.
     */
    protected void updateShowForm() {
    }

    /**
     * 刷新当前菜单各标签页标题中的数量
     */
    protected void applyUpdateTabCount() {
        // For each tab there are three outcomes. A blank pattern leaves the caption as it is. A
        // tab with no matching category, a report tab, or a tab without a bill entity gets "-".
        // Any other tab gets its row count. For example, the pattern "Pending (%s)" with 12
        // matching rows gives "Pending (12)".
        List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
        String appId = getView().getFormShowParameter().getAppId();
        for (TabPage tabPage : getCurrentTabsByMenu()) {
            String pattern = getTabNameByKey(tabPage.getKey());
            if (StringUtils.isBlank(pattern)) {
                continue;
            }
            TidyMenuTreeCategoryDto tabEnum = null;
            // The first category whose tab key equals the page key is used.
            for (TidyMenuTreeCategoryDto item : menuEnums) {
                if (tabPage.getKey().equals(item.getTabKey())) {
                    tabEnum = item;
                    break;
                }
            }
            if (tabEnum == null || tabEnum.isReport() || StringUtils.isBlank(tabEnum.getBillEntityId())) {
                tabPage.setText(String.format(pattern, "-"));
                continue;
            }
            // The count is the number of id rows returned by the query under the tab's filters and
            // the user's archive orgs.
            DynamicObjectCollection rows = QueryServiceHelper.query(tabEnum.getBillEntityId(), "id",
                    getTabFilters(appId, tabEnum));
            tabPage.setText(String.format(pattern, rows.size()));
        }
    }

    /**
     * 标签页列表的过滤条件：the tab's own filters plus, when the list entity has an archive org
     * and the user is limited to some archive orgs, those orgs.
     */
    public static QFilter[] getTabFilters(String appId, TidyMenuTreeCategoryDto tabEnum) {
        List<QFilter> filters = new ArrayList<>();
        // This works on copies made by QFilter.copy rather than on the filter objects held by the
        // category. Null entries are dropped.
        if (tabEnum.getQfilter() != null) {
            for (QFilter filter : tabEnum.getQfilter()) {
                if (filter != null) {
                    filters.add(filter.copy());
                }
            }
        }
        String entityId = tabEnum.getBillEntityId();
        MainEntityType entityType = StringUtils.isBlank(entityId) ? null : EntityMetadataCache.getDataEntityType(entityId);
        // The org filter is only considered when the list entity has an eafc_arcorg property.
        if (entityType != null && entityType.findProperty("eafc_arcorg") != null) {
            // A blank appId falls back to "eafc_collect" for the permission check.
            HasEafcPermOrgResult permResult = PageUtils.hasPermOrgIds(StringUtils.defaultIfBlank(appId, "eafc_collect"),
                    entityId, PERM_ITEM_ID);
            List<Long> permOrgIds = permResult == null ? null : permResult.getHasPermOrgs();
            // When the permission result or its org list is null or empty, no org filter is added
            // and only the tab's own filters apply.
            if (permOrgIds != null && !permOrgIds.isEmpty()) {
                filters.add(new QFilter("eafc_arcorg", "in", permOrgIds));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 当前选中的菜单；null before a node is selected
     */
    protected TidyMenuTreeMenuDto getSelectMenuDto() {
        // This searches the current tree for the cached id. It returns null when nothing is cached
        // or the id is no longer in the tree.
        return findMenu(getMenuTree(), getPageCache().get(SELECT_MENU_CACHE));
    }

    /**
     * 默认分类方案（页面缓存）
     */
    protected CategoryScheme getCategorySchemeCache() {
        // If the page cache yields no scheme, the default scheme is built and its Base64 form is
        // stored, so later calls on this page reuse it.
        CategoryScheme scheme = CategoryManagerHelper.deserializeToBase64Scheme(getPageCache().get(CATEGORY_SCHEME_CACHE));
        if (scheme == null) {
            scheme = new CategoryManagerHelper(null, null).defaultScheme();
            getPageCache().put(CATEGORY_SCHEME_CACHE, CategoryManagerHelper.serializeToBase64Scheme(scheme));
        }
        return scheme;
    }

    /**
     * 标签页子界面的缓存键
     */
    protected String getChildPageKey(String busNum, String tabKey) {
        // For example, busNum "B01" and tabKey "eafc_tabpageap2" give
        // "TREE_TAB_CHILD_B01_eafc_tabpageap2". A null busNum appears as "null".
        return "TREE_TAB_CHILD_" + busNum + "_" + tabKey;
    }

    /**
     * 业务编码 -> 业务类型
     */
    protected Map<String, BusinessTypeDto> getCurrentBusinessMap() {
        // The map is filled once per plug-in instance. If two business types share a number, the
        // later one replaces the earlier.
        if (businessMap == null) {
            businessMap = new HashMap<>();
            for (BusinessTypeDto dto : new BusinessTypeConfig().getBusinessDtoList()) {
                businessMap.put(dto.getNumber(), dto);
            }
        }
        return businessMap;
    }

    private List<TidyMenuTreeMenuDto> getMenuTree() {
        if (menuTree == null) {
            menuTree = createMenuTree();
        }
        return menuTree;
    }

    private static TreeNode toTreeNode(String parentId, TidyMenuTreeMenuDto menu) {
        // A non-blank tip is appended in full-width parentheses, so title "A" with tip "3" shows
        // "A（3）".
        String text = menu.getTitle();
        if (StringUtils.isNotBlank(menu.getTipTitle())) {
            text = text + "（" + menu.getTipTitle() + "）";
        }
        TreeNode node = new TreeNode(parentId, menu.getId(), text);
        // The business type becomes the node type and the business number becomes the node data,
        // so both travel with the tree node.
        node.setType(menu.getBusType());
        node.setData(menu.getBusNum());
        if (StringUtils.isNotBlank(menu.getTipColor())) {
            node.setColor(menu.getTipColor());
        }
        List<TidyMenuTreeMenuDto> children = menu.getChildren();
        // Nodes with children are opened and built recursively with this menu's id as their
        // parent. Nodes without children are marked as leaves.
        if (children != null && !children.isEmpty()) {
            node.setIsOpened(true);
            for (TidyMenuTreeMenuDto child : children) {
                node.addChild(toTreeNode(menu.getId(), child));
            }
        } else {
            node.setLeaf(true);
        }
        return node;
    }

    private static TidyMenuTreeMenuDto findMenu(List<TidyMenuTreeMenuDto> menus, String id) {
        // The search is depth-first: each menu is checked before its children, and the first match
        // is returned. A blank id always gives null.
        if (menus == null || StringUtils.isBlank(id)) {
            return null;
        }
        for (TidyMenuTreeMenuDto menu : menus) {
            if (id.equals(menu.getId())) {
                return menu;
            }
            TidyMenuTreeMenuDto found = findMenu(menu.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** 第一个业务节点（busNum 不为空时取该档案类型的节点） */
    private static TidyMenuTreeMenuDto firstBusinessMenu(List<TidyMenuTreeMenuDto> menus, String busNum) {
        if (menus == null) {
            return null;
        }
        for (TidyMenuTreeMenuDto menu : menus) {
            // Only nodes whose busType equals CategoryScheme.TYPE_BUSINESS qualify. A null busNum
            // accepts any business node; otherwise busNum must match exactly. The walk is
            // depth-first, like findMenu.
            if (CategoryScheme.TYPE_BUSINESS.equals(menu.getBusType()) && (busNum == null || busNum.equals(menu.getBusNum()))) {
                return menu;
            }
            TidyMenuTreeMenuDto found = firstBusinessMenu(menu.getChildren(), busNum);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
