/*
 * Hosts three tabs that each show the formal archive list filtered to one bill status, opening
 * each list only when its tab is first selected. TAB_STATUS_MAP ties each tab page key to a status
 * value, and beforeBindData makes fpy_tabpageap the active tab. tabSelected looks for a page cache
 * entry keyed by FORM_PAGEID_CACHE plus the tab key. It either reuses the list page already opened
 * in the selected tab, or opens a new bos_list page into that tab and records its page id. The
 * status is passed both as a list filter and as the billstatus custom parameter that
 * FormalArchiveListPlugin uses to hide toolbar items.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;

/**
 * @description: 正式档案tab插件
 */
public class FormalArchiveTabFormPlugin extends AbstractCommonFormPlugin implements TabSelectListener {

    /**
     * 存储列表页面pageId的cacheKey前缀
     */
    public static final String FORM_PAGEID_CACHE = "formal_archive_page_id_cache";
    // tab页与单据状态键值对
    public static final Map<String,String> TAB_STATUS_MAP = new HashMap<String,String>(){{
        // Keys are tab page keys of fpy_tabap, and a tab key missing here yields a null status.
        put("fpy_tabpageap", EafcFormalArchiveConstant.Billstatus.VAR_A.getValue());
        put("fpy_tabpageap1", EafcFormalArchiveConstant.Billstatus.VAR_B.getValue());
        put("fpy_tabpageap2", EafcFormalArchiveConstant.Billstatus.VAR_C.getValue());
    }};
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("fpy_tabap");
        tab.addTabSelectListener(this);
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        //切换到已经加载过的tab页,只更新数据
        IFormView view = this.getView().getView(pageId);
        // A cached page id whose view still exists means the list was opened before, so it is
        // refreshed instead of being opened a second time.
        if (null != view) {
            //从缓存中获取子页面，激活指定的子页面
            Tab tab = this.getControl("fpy_tabap");
            tab.activeTab(tabKey);
            this.refreshCurrentTab();
            return;
        }
        //切到新增加的tab页
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_formal_archive");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // For example, selecting fpy_tabpageap1 filters the list to billstatus equal to the VAR_B
        // value.
        listFilterParameter.setFilter(new QFilter("billstatus", "=",TAB_STATUS_MAP.get(tabKey)));
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParam("billstatus",TAB_STATUS_MAP.get(tabKey));
        // closedCallBack does not check the callback id, so this list and the one opened by
        // refreshCurrentTab are handled alike.
        lsp.setCloseCallBack(new CloseCallBack(this, "borrowApplyList"));
        this.getView().showForm(lsp);
        //把注册的pageId放入缓存中
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getControl("fpy_tabap");
        tab.activeTab("fpy_tabpageap");
    }
    /**
     * 单据弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only a returned String equal to close closes this tab form; missing or other return data
        // leaves it open.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String returnData = (String)closedCallBackEvent.getReturnData();
        if(returnData.equals("close")){
            this.getView().close();
        }

    }
    /**
     * 更新当前tab页数据
     */
    private void refreshCurrentTab(){
        String currentTab = ((Tab)this.getControl("fpy_tabap")).getCurrentTab();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);

        if (null != view) {
            // updateView reloads the child list, and sendFormAction then sends that child view's
            // updates through this view.
            view.updateView();
            this.getView().sendFormAction(view);
        } else {
            // If the cached page no longer exists, the list is reopened in the current tab with
            // the status as a custom parameter and no list filter, and the cache entry is
            // replaced.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId("fpy_formal_archive");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey(currentTab);
            lsp.setShowTitle(false);
            lsp.setCustomParam("billstatus",TAB_STATUS_MAP.get(currentTab));
            lsp.setCloseCallBack(new CloseCallBack(this, "FormalArchiveList"));
            this.getView().showForm(lsp);
            this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
        }
    }
}
