package kd.eafc.common.handle;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;

/**
 * 工作台标签页中的子列表。
 *
 * A list runs as such a child when it was opened with the custom parameter CUS_TYPE set to one of
 * the handle's bill types; the tab it stands for is named by FILTER_UNIQUE_ID_CACHE. While it runs,
 * the list shows exactly the records of that tab (setFilter); the other events need nothing from the
 * handle and pass through.
 */
public abstract class AbstractChildrenHandle {

    public static final String CUS_TYPE = "CUS_TYPE";

    public static final String FILTER_UNIQUE_ID = "FILTER_UNIQUE_ID_CACHE";

    public static final String CUS_TYPE_BUSINESS_NUM = "CUS_TYPE_BUSINESS_NUM";

    protected final IFormView view;

    /** Whether the tab is looked up among the pre-archive tabs before the tidy-menu tabs. */
    private final boolean preArchiveFirst;

    private final BillTypeEnum[] types;

    protected AbstractChildrenHandle(IFormView view, boolean preArchiveFirst, BillTypeEnum... types) {
        this.view = view;
        this.preArchiveFirst = preArchiveFirst;
        this.types = types;
    }

    /**
     * 是否作为该类子列表打开
     */
    protected static boolean isRun(FormShowParameter showParameter, BillTypeEnum... types) {
        if (showParameter == null) {
            return false;
        }
        Object cusType = showParameter.getCustomParam(CUS_TYPE);
        for (BillTypeEnum type : types) {
            if (cusType != null && type.getName().equals(cusType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before the list opens: a child list that knows its tab but not its business number gets the
     * tab's business number (CUS_TYPE_BUSINESS_NUM).
     */
    protected static void preOpenForm(PreOpenFormEventArgs e, boolean preArchiveFirst, BillTypeEnum... types) {
        FormShowParameter showParameter = e.getFormShowParameter();
        if (!isRun(showParameter, types) || showParameter.getCustomParam(CUS_TYPE_BUSINESS_NUM) != null) {
            return;
        }
        TidyMenuTreeCategoryDto tabEnum = findTabEnum(showParameter, preArchiveFirst);
        if (tabEnum != null) {
            showParameter.setCustomParam(CUS_TYPE_BUSINESS_NUM, tabEnum.getBusNum());
        }
    }

    /**
     * The handle keeps no state per view; each event builds a new handle on the list's view.
     */
    public static void setView(IFormView formView) {
    }

    public boolean getIsRun() {
        return view != null && isRun(view.getFormShowParameter(), types);
    }

    /**
     * 子列表对应的标签页目录；null when the list is not such a child or its tab is unknown
     */
    public TidyMenuTreeCategoryDto getVoucherTidyTipEnum() {
        return getIsRun() ? findTabEnum(view.getFormShowParameter(), preArchiveFirst) : null;
    }

    private static TidyMenuTreeCategoryDto findTabEnum(FormShowParameter showParameter, boolean preArchiveFirst) {
        Object uniqueId = showParameter.getCustomParam(FILTER_UNIQUE_ID);
        if (uniqueId == null) {
            return null;
        }
        TidyMenuTreeCategoryDto tabEnum = preArchiveFirst ? TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId.toString())
                : new TidyMenuTreeCategoryHelper(new String[]{"TIDY_MENU"}).getTidyMenuTreeTipEnumByName(uniqueId.toString());
        if (tabEnum == null) {
            tabEnum = preArchiveFirst ? new TidyMenuTreeCategoryHelper(new String[]{"TIDY_MENU"}).getTidyMenuTreeTipEnumByName(uniqueId.toString())
                    : TidyMenuTreeCategoryHelper.getPreArchiveEnumByName(uniqueId.toString());
        }
        return tabEnum;
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * 子列表的过滤条件：the records of the tab (its filters and the user's archive orgs)
     */
    public void setFilter(SetFilterEvent e) {
        TidyMenuTreeCategoryDto tabEnum = getVoucherTidyTipEnum();
        if (tabEnum == null) {
            return;
        }
        for (QFilter filter : AbstractTreeTabFormPlugin.getTabFilters(view.getFormShowParameter().getAppId(), tabEnum)) {
            e.addCustomQFilter(filter);
        }
    }
}
