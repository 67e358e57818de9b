/*
 * Builds a tree of records in eafc_voucher, their linked eafc_bill, eafc_bank_receipt and
 * eafc_invoice records, and each bill's invoices, from voucher ids passed in the show parameters.
 * It sends the tree to a custom control and keeps it as JSON in the page cache, together with the
 * selected node's uid and the page id of each tab's embedded list. Tree edits (selection, drag,
 * collapse and confirmed removal) all read and rewrite that cached JSON. Saving deletes the "手工"
 * relation rows of the root vouchers, rebuilds them from the cached tree, then updates data
 * status, inspection and archive state. afterBindData must fill the cache before any other handler
 * parses it.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 会计凭证信息归并主页面 【旧页面】
 */
public class VoucherMatchOldFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * 存储Tab对应的PageId的PageCache Key
     */
    public static final String FORM_PAGEID_CACHE = "page_id_cache";
    /**
     * 存储左侧树数据json的PageCache Key
     */
    public static final String DATA_JSON_CACHE = "data_json_cache";
    /**
     * 存储当前选中的节点
     */
    public static final String CURRENT_NODE_CACHE = "current_node_cache";


    /**
     * Registers this plugin as the tab control's listener so tabSelected runs on tab switches; the
     * null check lets the plugin run on a form without that tab control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("eafc_tabap");
        if (null != tab){
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The custom param is cast to JSONArray below, so a caller must pass the ids as a
        // JSONArray or the cast throws; when the param is absent nothing is built or cached.
        Object voucherIds = formShowParameter.getCustomParam("voucherIds");
        if(null != voucherIds){
            JSONArray dataJson = new JSONArray();
            JSONArray voucherIdJson =(JSONArray) voucherIds;
            // Each id that finds a voucher becomes one root node; ids with no match are skipped
            // without a message. Every node carries id and pid (database ids) plus uid and puid
            // (random uids), so the tree can be addressed by uid while saving works on ids.
            for (Object voucherId : voucherIdJson) {
                // 凭证节点
                DynamicObject voucher = QueryServiceHelper.queryOne("eafc_voucher", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,org.id,eafc_book_type.id,eafc_arcorg.id", new QFilter[]{new QFilter("id", "=",voucherId)});
                if (null != voucher){
                    JSONObject voucherJson = new JSONObject();
                    voucherJson.put("id",voucherId);
                    // Roots get pid 0, which the remove operation relies on to refuse deleting a
                    // root.
                    voucherJson.put("pid",0L);
                    voucherJson.put("uid", UUID.randomUuid());
                    voucherJson.put("puid","");
                    voucherJson.put("title",String.format("%s_%s",voucher.getString("eafc_file_code"),voucher.getString("eafc_file_sign")));
                    voucherJson.put("type",voucher.getString("eafc_business.eafc_businesstype"));
                    voucherJson.put("typeName",voucher.getString("eafc_business.eafc_businessname"));
                    // tag is 1 when the source system is anything but "手工" and 2 when it is "手工";
                    // nodes tagged 1 can't be removed and aren't re-inserted on save.
                    voucherJson.put("tag",!StringUtil.equals(voucher.getString("eafc_source_system"),"手工") ?1:2);
                    JSONArray voucherChildren = new JSONArray();
                    // 凭证关联的单据节点
                    QFilter[] billRelationFilter = new QFilter[]{new QFilter("eafc_voucherid", "=",voucher.get("id")),new QFilter("eafc_billid", "!=",0L)};
                    // Relations with bill id 0 are filtered out; each remaining relation costs one
                    // more query for the bill and one per linked invoice, so query count grows
                    // with the number of linked records.
                    DynamicObjectCollection billCollect = QueryServiceHelper.query("eafc_voucher_bill","eafc_billid,eafc_source_system", billRelationFilter);
                    for (DynamicObject bill : billCollect) {
                        JSONObject billJson  = new JSONObject();
                        Long billId = bill.getLong("eafc_billid");
                        DynamicObject billObj = QueryServiceHelper.queryOne("eafc_bill", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", new QFilter[]{new QFilter("id", "=",billId)});
                        // A relation whose bill no longer exists is dropped from the tree rather
                        // than shown empty.
                        if(billObj == null ){
                            continue;
                        }
                        billJson.put("id",billId);
                        billJson.put("pid",voucherJson.get("id"));
                        billJson.put("uid",UUID.randomUuid());
                        billJson.put("puid",voucherJson.get("uid"));
                        billJson.put("title",String.format("%s_%s",billObj.getString("eafc_file_code"),billObj.getString("eafc_file_sign")));
                        billJson.put("type",billObj.getString("eafc_business.eafc_businesstype"));
                        billJson.put("typeName",billObj.getString("eafc_business.eafc_businessname"));
                        // The tag comes from the relation row's source system, not from the bill
                        // record, so a bill linked manually is removable even if the bill itself
                        // came from another system.
                        billJson.put("tag",!StringUtil.equals(bill.getString("eafc_source_system"),"手工")?1:2);
                        JSONArray billChildren = new JSONArray();
                        // 单据关联的发票节点
                        QFilter[] billInvoiceFilter  = new QFilter[] { new QFilter("eafc_billid","=",billId),new QFilter("eafc_invoiceid","!=",0L)};
                        DynamicObjectCollection billInvoiceCollect = QueryServiceHelper.query("eafc_bill_invoice","eafc_invoiceid,eafc_source_system",billInvoiceFilter);
                        for (DynamicObject billInvoice : billInvoiceCollect) {
                            JSONObject invoiceJson  = new JSONObject();
                            Long invoiceId = billInvoice.getLong("eafc_invoiceid");
                            QFilter[] invoiceFilter  = new QFilter[] { new QFilter("id","=",invoiceId)};
                            DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice","id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",invoiceFilter);
                            if (invoiceObj == null){
                                continue;
                            }
                            invoiceJson.put("id",invoiceId);
                            invoiceJson.put("pid",billJson.get("id"));
                            invoiceJson.put("uid",UUID.randomUuid());
                            invoiceJson.put("puid",billJson.get("uid"));
                            invoiceJson.put("title",String.format("%s_%s",invoiceObj.getString("eafc_file_code"),invoiceObj.getString("eafc_file_sign")));
                            invoiceJson.put("type",invoiceObj.getString("eafc_business.eafc_businesstype"));
                            invoiceJson.put("typeName",invoiceObj.getString("eafc_business.eafc_businessname"));
                            invoiceJson.put("tag",!StringUtil.equals(billInvoice.getString("eafc_source_system"),"手工")?1:2);
                            billChildren.add(invoiceJson);
                        }
                        billJson.put("children",billChildren);
                        voucherChildren.add(billJson);
                    }
                    // 凭证关联的银行回单节点
                    QFilter[] bankRelationFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucherId), new QFilter("eafc_bankreceiptid", "!=", 0L)};
                    DynamicObjectCollection binkCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid,eafc_source_system", bankRelationFilter);
                    for (DynamicObject bankObject : binkCollect) {
                        JSONObject bankJson = new JSONObject();
                        QFilter[] bankFilter = new QFilter[]{new QFilter("id", "=", bankObject.getLong("eafc_bankreceiptid"))};
                        DynamicObject bankObj = QueryServiceHelper.queryOne("eafc_bank_receipt", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",bankFilter);
                        if (bankObj == null){
                            continue;
                        }
                        // Unlike the other node types, the bank node's id is stored as a string;
                        // removeCurrentNode compares ids with getString, so matching still works
                        // for it.
                        bankJson.put("id",bankObj.getString("id"));
                        bankJson.put("pid",voucherJson.get("id"));
                        bankJson.put("uid", UUID.randomUuid());
                        bankJson.put("puid",voucherJson.get("uid"));
                        bankJson.put("title",String.format("%s_%s",bankObj.getString("eafc_file_code"),bankObj.getString("eafc_file_sign")));
                        bankJson.put("type",bankObj.getString("eafc_business.eafc_businesstype"));
                        // Bank nodes use a fixed type name instead of the business type name the
                        // other nodes read.
                        bankJson.put("typeName","回单");
                        bankJson.put("tag", !StringUtil.equals(bankObject.getString("eafc_source_system"),"手工") ?1:2);
                        voucherChildren.add(bankJson);
                    }
                    //凭证关联的发票节点
                    QFilter[] voucherInvoiceFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucherId), new QFilter("eafc_invoiceid", "!=", 0L)};
                    DynamicObjectCollection voucherInvoiceCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid,eafc_source_system", voucherInvoiceFilter);
                    for (DynamicObject voucherInvoice : voucherInvoiceCollect) {
                        JSONObject invoiceJson  = new JSONObject();
                        Long invoiceId = voucherInvoice.getLong("eafc_invoiceid");
                        QFilter[] invoiceFilter  = new QFilter[] { new QFilter("id","=",invoiceId)};
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice","id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",invoiceFilter);
                        if (invoiceObj == null){
                            continue;
                        }
                        invoiceJson.put("id",invoiceId);
                        invoiceJson.put("pid",voucherJson.get("id"));
                        invoiceJson.put("uid",UUID.randomUuid());
                        invoiceJson.put("puid",voucherJson.get("uid"));
                        invoiceJson.put("title",String.format("%s_%s",invoiceObj.getString("eafc_file_code"),invoiceObj.getString("eafc_file_sign")));
                        invoiceJson.put("type",invoiceObj.getString("eafc_business.eafc_businesstype"));
                        invoiceJson.put("typeName",invoiceObj.getString("eafc_business.eafc_businessname"));
                        invoiceJson.put("tag",!StringUtil.equals(voucherInvoice.getString("eafc_source_system"),"手工") ?1:2);
                        voucherChildren.add(invoiceJson);
                    }
                    // Bank and invoice children get no children array, so the tree is at most
                    // three levels deep: root, bill, invoice.
                    voucherJson.put("children",voucherChildren);
                    dataJson.add(voucherJson);
                    // 缓存机构信息方便后续过滤
                    this.getView().getPageCache().put("page_id_cache_org",voucher.getString("eafc_arcorg.id"));
                    // 缓存核算账簿信息
                    this.getView().getPageCache().put("page_id_cache_booktype",voucher.getString("eafc_book_type.id"));
                }
            }
            // 查询默认值选中第一个；
            String currentNode = dataJson.isEmpty() ? "" : ((JSONObject) dataJson.get(0)).getString("uid");
            // 发送数据到前端
            sendDataToCustom(dataJson,currentNode,new JSONArray());
            // 缓存数据
            this.getView().getPageCache().put("data_json_cache",dataJson.toJSONString());
            // Only after these puts do the other handlers find the tree and selection they parse
            // from the cache.
            this.getView().getPageCache().put("current_node_cache",currentNode);
            // Opening the bill tab here shows its embedded list as soon as the page is bound.
            Tab tab = this.getControl("eafc_tabap");
            tab.activeTab("eafc_vm_bill");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().getParentView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt){
        // Reacts after the operation has run, so the save and remove steps below work on the
        // cached tree, not on form fields.
        String opKey = evt.getOperateKey();
        switch (opKey){
            case "save":
                saveMatch();
                break;
            case "collect":
                this.getView().showTipNotification("这个功能正在完善");
                break;
            case "remove":
                // The tree is read back from the cache on each call because the plugin keeps no
                // state in fields.
                JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get("data_json_cache"));
                String currentNode = this.getView().getPageCache().get("current_node_cache");
                if (StringUtil.isEmpty(currentNode)){
                    this.getView().showTipNotification("请选择左侧要删除的树节点");
                    return;
                }
                JSONObject currentNodeJson = getCurrentNodeJson(dataJson,currentNode);
                // getCurrentNodeJson returns an empty object for an unknown uid, whose pid reads
                // as 0, so a stale selection is also refused here as a root.
                if(currentNodeJson.getLongValue("pid")==0){
                    this.getView().showErrorNotification("树根节点不允许删除");
                    return;
                }
                // Nodes tagged 1 come from relations whose source system is not "手工"; only
                // manually linked nodes may be removed.
                if (currentNodeJson.getIntValue("tag")==1){
                    this.getView().showErrorNotification("该节点不允许删除");
                    return;
                }
                // The callback id "confirm_back" routes the user's answer to confirmCallBack,
                // where the removal itself happens; nothing changes if the dialog is cancelled.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("confirm_back", this);
                this.getView().showConfirm("是否移除文件" + currentNodeJson.getString("title") + "及其子文件?", MessageBoxOptions.OKCancel, callBackListener);
                break;
            default :
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "confirm_back":
                // Any result value other than 6 leaves the cached tree and the selection
                // untouched.
                int value = evt.getResult().getValue();
                // 用户确认移除
                if (value == 6) {
                    JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get("data_json_cache"));
                    String currentNode = this.getView().getPageCache().get("current_node_cache");
                    // The node is looked up again from the cache because the tree may have changed
                    // between showing the dialog and the answer.
                    JSONObject currentNodeJson = getCurrentNodeJson(dataJson,currentNode);
                    // 移除当前节点，设置父节点为选中状态
                    removeCurrentNode(dataJson,currentNodeJson);
                    // 缓存数据
                    this.getView().getPageCache().put("data_json_cache",dataJson.toJSONString());
                    // The parent's uid becomes the selection; for a child of a root that is the
                    // root's uid, and refreshTab also stores it as the current node so a second
                    // remove starts from the parent.
                    sendDataToCustom(dataJson,currentNodeJson.getString("puid"),new JSONArray());
                    refreshTab(currentNodeJson.getString("puid"));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Tab keys double as the list's bill form id and as the suffix of the page-id cache key,
        // e.g. tab "eafc_vm_bill" is cached under "page_id_cacheeafc_vm_bill", the same prefix as
        // FORM_PAGEID_CACHE.
        String tabKey = evt.getTabKey();
        String pageId = this.getView().getPageCache().get("page_id_cache"+tabKey);
        IFormView view = this.getView().getView(pageId);
        // A list already opened in this tab is reused and refreshed instead of opening a second
        // page over it.
        if (null != view){
            Tab tab = this.getControl("eafc_tabap");
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }
        // 单据列表
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(tabKey);
        // Targeting the tab key makes the list open inside that tab's panel rather than as a
        // separate page.
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(tabKey);
        //左侧服务列表不显示标题
        lsp.setShowTitle(false);
        Map<String, Object> param = Maps.newHashMap();
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);
        // The page id is cached after showForm so the next visit to the tab, or refreshCurrentTab,
        // finds and reuses this view.
        this.getView().getPageCache().put("page_id_cache"+tabKey,lsp.getPageId());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Events from the custom control carry a name and a string argument; every branch starts
        // from the cached tree and selection.
        String args = e.getEventArgs();
        String method = e.getEventName();
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get("data_json_cache"));
        String currentNode = this.getView().getPageCache().get("current_node_cache");
        switch (method) {
            case "getselectedUid":
                // A non-empty uid changes the selection and the visible tabs; an empty one resends
                // the tree with the cached selection unchanged.
                if (StringUtil.isNotEmpty(args)) {
                    refreshTab(args);
                }else {
                    args = currentNode;
                }
                sendDataToCustom(dataJson,args,new JSONArray());
                break;
            case "getNewTreeData":
                JSONArray newTreeData = JSON.parseArray(args);
                // A dragged tree is accepted only if its top level keeps the same count and the
                // same set of ids, ignoring order; with cached roots 101 and 102, [102, 101]
                // passes, while dropping 102 under 101 leaves one root and is rejected.
                if (newTreeData == null || dataJson.size() != newTreeData.size()
                        || !getRootNodeIds(dataJson).equals(getRootNodeIds(newTreeData))) {
                    this.getView().showErrorNotification("树根节点不允许拖拽");
                    return;
                }
                // 缓存数据
                this.getView().getPageCache().put("data_json_cache", args);
                sendDataToCustom(JSON.parseArray(args), currentNode, new JSONArray());
                break;
            case "getCollapseUids":
                // The collapse list is forwarded to the control as sent, with the tree and
                // selection unchanged.
                sendDataToCustom(dataJson,currentNode,JSON.parseArray(args));
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();
        switch (key) {
            case "eafc_matched":
                // Changing eafc_matched reloads the list in the active tab so it reflects the new
                // value.
                refreshCurrentTab();
                break;
            default:
        }
    }

    /**
     * Every tree update goes through here with the payload shape treeData, selectedUid and
     * collapseUids, and the whole tree is sent each time rather than a delta.
     */
    private void sendDataToCustom(Object data,String selectedUid,Object collapseUids){
        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject treeData = new JSONObject();
        treeData.put("treeData", data);
        treeData.put("selectedUid",selectedUid);
        // 当前要合并的节点，选中之前要展开的节点数组
        treeData.put("collapseUids",collapseUids);
        customControl.setData(treeData);
    }

    /**
     * Collects root ids as strings; entries that aren't JSON objects add null, and as a set
     * duplicate ids collapse, so comparisons here ignore order and repeats.
     */
    private static Set<String> getRootNodeIds(JSONArray nodes){
        Set<String> ids = Sets.newHashSet();
        for (Object node : nodes) {
            ids.add(node instanceof JSONObject ? ((JSONObject) node).getString("id") : null);
        }
        return ids;
    }

    /**
     * Depth-first search by uid: a node is checked before its children, and the first match wins.
     * When nothing matches, an empty JSONObject comes back rather than null, which callers detect
     * by size or by reading default values.
     */
    private JSONObject getCurrentNodeJson(JSONArray dataJson,String currentNode){
        Iterator<Object> iterator = dataJson.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            if(StringUtil.equals(currentNode,jsonObject.getString("uid"))){
                return jsonObject;
            }
            // 递归查询所有的子节点
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))){
                JSONObject currentNodeJson = getCurrentNodeJson(jsonObject.getJSONArray("children"),currentNode);
                // A non-empty result means the uid was found in this subtree, so the search stops
                // instead of moving on to later siblings.
                if(currentNodeJson.size() != 0){
                    return currentNodeJson;
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Matches by id and pid rather than uid. Within one list only the first match is removed, but
     * the search still descends into other nodes' children, so the same invoice under the same
     * bill under two vouchers is removed in both places.
     */
    private void removeCurrentNode(JSONArray dataJson,JSONObject currentNodeJson){
        Iterator<Object> iterator = dataJson.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            // 按id与父节点id匹配要移除的节点
            if(StringUtil.equals(currentNodeJson.getString("id"),jsonObject.getString("id"))&&currentNodeJson.getLongValue("pid")==jsonObject.getLongValue("pid")){
                // Removing through the iterator avoids a ConcurrentModificationException, and the
                // break stops iterating a list that has just been changed.
                iterator.remove();
                break;
            }
            // 递归查询所有的子节点
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))){
                removeCurrentNode(jsonObject.getJSONArray("children"),currentNodeJson);
            }
        }
    }

    private void refreshTab(String currentNode){
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get("data_json_cache"));
        JSONObject currentNodeJson = getCurrentNodeJson(dataJson,currentNode);
        // getCurrentNodeJson never returns null, so an unknown uid reaches the last branch with a
        // null type and hides all three tabs.
        if(null != currentNodeJson){
            // The selection is cached before the tabs change, so refreshCurrentTab and later
            // remove operations see the new node.
            this.getView().getPageCache().put("current_node_cache",currentNode);
            // Type "1" shows all three list tabs, type "3" shows only the invoice tab and
            // activates it, and any other type hides them all.
            if (StringUtil.equals(currentNodeJson.getString("type"),"1")){
                this.getView().setVisible(true,"eafc_vm_bill","eafc_vm_invoice","eafc_vm_bank");
                refreshCurrentTab();
            }else if (StringUtil.equals(currentNodeJson.getString("type"),"3")){
                // 单据页面
                this.getView().setVisible(true,"eafc_vm_invoice");
                this.getView().setVisible(false,"eafc_vm_bill","eafc_vm_bank");
                Tab tab = this.getControl("eafc_tabap");
                tab.activeTab("eafc_vm_invoice");
                refreshCurrentTab();
            }else{
                // 其它页面
                this.getView().setVisible(false,"eafc_vm_bill","eafc_vm_invoice","eafc_vm_bank");
            }
        }
    }

    /**
     * Same reuse-or-open logic as tabSelected, but for the tab that is already active; a reused
     * view is updated and its changes pushed to the client with sendFormAction.
     */
    private void refreshCurrentTab(){
        Tab tab = this.getControl("eafc_tabap");
        String currentTab = tab.getCurrentTab();
        String pageId = this.getView().getPageCache().get("page_id_cache"+currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view ){
            view.updateView();
            this.getView().sendFormAction(view);
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(currentTab);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(currentTab);
        //左侧服务列表不显示标题
        lsp.setShowTitle(false);
        Map<String, Object> param = Maps.newHashMap();
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);
        // Caching the page id here means the next refresh updates this list instead of opening
        // another one.
        this.getView().getPageCache().put("page_id_cache"+currentTab,lsp.getPageId());
    }

    private void saveMatch(){
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get("data_json_cache"));
        List<DynamicObject> saveList = Lists.newLinkedList();
        List<DynamicObject> baseBillList  = Lists.newLinkedList();
        Set<Object> volumeIds = Sets.newHashSet();
        // Holds "parent_child" id pairs already queued, so a pair appearing twice in the tree,
        // e.g. bill 7 under voucher 5 shown twice, is inserted once as "5_7".
        Set<String> existCheck = Sets.newHashSet();
        // 将匹配控件中已有的匹配记录删除掉
        List<Object> voucherObjIds = new ArrayList<>();
        // With an empty tree nothing is deleted and voucherObjIds stays empty for the archive
        // update at the end.
        if(dataJson.size()>0){
            voucherObjIds = dataJson.stream().map(item -> ((JSONObject)item).get("id")).collect(Collectors.toList());
            // 获取凭证关联的所有原始单据id
            DynamicObjectCollection billObjIds = QueryServiceHelper.query("eafc_voucher_bill", "id,eafc_billid", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds)});
            // 删除原始单据上手工关联的发票记录
            List<Object> billIds = billObjIds.stream().map(item -> item.get("eafc_billid")).collect(Collectors.toList());
            if (!billIds.isEmpty()) {
                DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_billid", "in", billIds),new QFilter("eafc_source_system", "=", "手工")});
            }
            // 删除原始单据上与会计凭证的匹配记录
            DeleteServiceHelper.delete("eafc_voucher_bill", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds),new QFilter("eafc_source_system", "=", "手工")});
            // 删除会计凭证上与银行回单的关联记录
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds),new QFilter("eafc_source_system", "=", "手工")});
            // 删除会计凭证上与发票的关联记录
            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds),new QFilter("eafc_source_system", "=", "手工")});
        }

        // Rebuilds links from the cached tree: children of type "3" load from eafc_bill, "13" from
        // eafc_bank_receipt and "99" from eafc_invoice; other types, and non-"99" children of
        // bills, are ignored.
        for (Object object : dataJson) {
            JSONObject voucherJson = (JSONObject)object;
            DynamicObject voucherObj = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"),"eafc_voucher");
            if(CollectionUtils.isNotEmpty(voucherJson.getJSONArray("children"))){
                JSONArray children = voucherJson.getJSONArray("children");
                for (Object child : children) {
                    JSONObject jsonObject = (JSONObject)child;
                    if (StringUtil.equals(jsonObject.getString("type"),"3")){
                        // 单据新增关联
                        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"),"eafc_bill");
                        if(null == billObj){
                            continue;
                        }
                        // The tag check sits inside this condition only, so the invoices of a
                        // tagged-1 bill are still re-linked to it below.
                        if(!jsonObject.get("tag").equals(1)&&existCheck.add(voucherJson.get("id")+"_"+jsonObject.get("id"))) {
                            DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                            voucherBill.set("eafc_voucherid", voucherJson.get("id"));
                            voucherBill.set("eafc_voucher_no",voucherObj.get("eafc_uniqueid"));
                            voucherBill.set("eafc_billid", jsonObject.get("id"));
                            voucherBill.set("eafc_bill_no",billObj.get("eafc_uniqueid"));
                            voucherBill.set("eafc_source_system","手工");
                            saveList.add(voucherBill);
                        }
                        if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                            JSONArray children1 = jsonObject.getJSONArray("children");
                            for (Object child1 : children1) {
                                JSONObject jsonObject1 = (JSONObject)child1;
                                if (StringUtil.equals(jsonObject1.getString("type"),"99")){
                                    //单据关联发票新增关联
                                    DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject1.get("id"),"eafc_invoice");
                                    if(null == invoiceObj){
                                        continue;
                                    }
                                    // Skips links that survived the deletion above (tag 1) and
                                    // pairs already queued, so neither is inserted twice.
                                    if(jsonObject1.get("tag").equals(1)||!existCheck.add(jsonObject.get("id")+"_"+jsonObject1.get("id"))){
                                        continue;
                                    }
                                    DynamicObject billInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                                    billInvoice.set("eafc_billid",jsonObject.get("id"));
                                    billInvoice.set("eafc_textfield",billObj.get("eafc_uniqueid"));
                                    billInvoice.set("eafc_invoiceid",jsonObject1.get("id"));
                                    billInvoice.set("eafc_textfield1",invoiceObj.get("serial_no"));
                                    billInvoice.set("eafc_source_system","手工");
                                    saveList.add(billInvoice);
                                }
                            }
                        }
                    } else if (StringUtil.equals(jsonObject.getString("type"),"13")){
                        DynamicObject bankObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"),"eafc_bank_receipt");
                        if(null == bankObj){
                            continue;
                        }
                        if(jsonObject.get("tag").equals(1)||!existCheck.add(voucherJson.get("id")+"_"+jsonObject.get("id"))){
                            continue;
                        }
                        DynamicObject voucherBank = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                        voucherBank.set("eafc_voucherid",voucherJson.get("id"));
                        voucherBank.set("eafc_voucher_no",voucherObj.get("eafc_uniqueid"));
                        voucherBank.set("eafc_bankreceiptid",jsonObject.get("id"));
                        voucherBank.set("eafc_bankreceiptno",bankObj.get("eafc_uniqueid"));
                        voucherBank.set("eafc_source_system","手工");
                        saveList.add(voucherBank);
                    } else if(StringUtil.equals(jsonObject.getString("type"),"99")){
                        DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"),"eafc_invoice");
                        if(null == invoiceObj){
                            continue;
                        }
                        if(jsonObject.get("tag").equals(1)||!existCheck.add(voucherJson.get("id")+"_"+jsonObject.get("id"))){
                            continue;
                        }
                        DynamicObject voucherInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                        voucherInvoice.set("eafc_voucherid",voucherJson.get("id"));
                        voucherInvoice.set("eafc_voucherno",voucherObj.get("eafc_uniqueid"));
                        voucherInvoice.set("eafc_invoiceid",jsonObject.get("id"));
                        voucherInvoice.set("eafc_invoice_serialno",invoiceObj.get("serial_no"));
                        voucherInvoice.set("eafc_source_system","手工");
                        saveList.add(voucherInvoice);
                    }
                }
            }
            // 匹配成功后修改其数据状态
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"),"eafc_base_bill");
            // Every root gets status VAR_2, raised to VAR_3 when it already has a volume relation.
            dynamicObject.set("eafc_data_stauts",EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            if(0L != dynamicObject.getLong("eafc_volume_relationid")){
                dynamicObject.set("eafc_data_stauts",EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                volumeIds.add(dynamicObject.get("eafc_volume_relationid"));
            }
            baseBillList.add(dynamicObject);
        }
        // 批量保存关联记录
        EafcUtil.save(saveList);
        existCheck.clear();
        // 保存基础单据的数据状态
        SaveServiceHelper.saveOperate("eafc_base_bill",baseBillList.toArray(new DynamicObject[0]), OperateOption.create());
        // 保存之后更新相关对象的状态；
        AbstractFourInspect.startHandleInspect(baseBillList.toArray(new DynamicObject[0]));
        // 每次归并之后更新凭证的归档方式
        ArchiveUtil.updateVoucherFileWay(CollectionUtil.convertToLongList(voucherObjIds),new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),new ArrayList<>());
        this.getView().showSuccessNotification("保存成功");
    }

}
