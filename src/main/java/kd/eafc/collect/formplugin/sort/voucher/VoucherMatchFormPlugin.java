/*
 * Builds an editable tree of vouchers and their linked files, lets the user add or remove manual
 * links, and writes those links back to the relation tables on save. afterBindData queries each
 * voucher in the "voucherIds" parameter with its bills, invoices, bank receipts and custom
 * business records, and caches the tree as JSON under DATA_JSON_CACHE and the selected node uid
 * under CURRENT_NODE_CACHE. Each later handler re-parses that string, edits the parsed copy,
 * writes it back and pushes it to the tree control through sendDataToCustom. Files are picked in
 * list views opened in tab pages, and their page ids are cached per tab key.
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 凭证匹配
 *
 */
public class VoucherMatchFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * 使用页面缓存来保存存列表的id
     */
    public static final String FORM_PAGEID_CACHE = "page_id_cache";
    /**
     * 专门维护一个缓存用于保存树的数据Json Array 用于下次打开列表的时候直接使用该类的存值
     */
    public static final String DATA_JSON_CACHE = "data_json_cache";
    /**
     * 专门维护一个缓存用于保存当前数的操作节点ID
     */
    public static final String CURRENT_NODE_CACHE = "current_node_cache";

    /**
     * Page-cache key for a JSON array written by beforeBindData, with one object per business type
     * related to "PZ" holding number, name, tabKey and vmLayout. tabSelected reads it to decide
     * which list layout and business number a dynamically added tab opens with.
     */
    public static final String CUSTOM_BUSINESS_CONFIG_INFO = "CUSTOM_BUSINESS_CONFIG_INFO";

    /**
     * 用于保存删除文件缓存树的数据Json Array
     */
    public static final String DELETE_DATA_JSON_CACHE = "delete_data_json_cache";


    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The tab container is looked up by key and gets this plugin as its listener only when it
        // exists, so tabSelected fires for both the fixed tabs and the tabs added in
        // beforeBindData.
        super.registerListener(e);
        Tab tab = this.getControl("eafc_tabap");
        if (null != tab) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * 根据是否已匹配控制按钮的显示
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only one of the two buttons is visible at a time: a matched record offers only the
        // delete button and an unmatched one only the add button. refreshRelevancy applies the
        // same rule when the field changes later. The cast unboxes the value, so eafc_matched must
        // hold a Boolean.
        if ((boolean) this.getView().getModel().getValue("eafc_matched")) {
            this.getView().setVisible(false, "fpy_relevancy_add");
            this.getView().setVisible(true, "fpy_relevancy_delete");
        } else {
            this.getView().setVisible(false, "fpy_relevancy_delete");
            this.getView().setVisible(true, "fpy_relevancy_add");
        }
    }

    /**
     * Adds one tab page for each business number related to "PZ" and records how each new tab maps
     * to its business type. This runs before afterBindData, so the extra tabs exist by the time
     * the default tab is activated. When the related numbers are null, no tab is added, but an
     * empty JSON array is still cached. tabSelected then finds no match and opens the tab key
     * itself as the list form.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BusinessTypeConfig config = new BusinessTypeConfig();
        // Each related number is resolved through the same config object. The method expects a
        // non-null result both for "PZ" and for each related number.
        BusinessTypeDto businessDto = config.getBusinessObjByBusNum("PZ");
        List<String> relationBusNums = businessDto.getRelationBusNums();
        Tab tabap = this.getControl("eafc_tabap");
        tabap.getItems();
        List<Map<String, Object>> createTabPageAps = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        if (null != relationBusNums) {
            for (int i = 0; i < relationBusNums.size(); i++) {
                JSONObject relationObj = new JSONObject();
                TabPageAp tabPageAp = new TabPageAp();
                String relBusNum = relationBusNums.get(i);
                BusinessTypeDto relBusDto = config.getBusinessObjByBusNum(relBusNum);
                String name = relBusDto.getName();
                String number = relBusDto.getNumber();
                // The tab key is derived from the business number and lower-cased. For example, a
                // number "HT01" becomes "eafc_cb_vm_ht01". tabSelected later looks up this exact
                // string.
                String tabKey = ("eafc_cb_vm_" + number).toLowerCase();
                tabPageAp.setName(new LocaleString(name));
                tabPageAp.setKey(tabKey);
                createTabPageAps.add(tabPageAp.createControl());
                relationObj.put("number", number);
                relationObj.put("name", name);
                relationObj.put("tabKey", tabKey);
                // Every custom tab shares this one list layout. They are told apart only by the
                // CUS_TYPE_BUSINESS_NUM parameter that tabSelected passes when opening the list.
                relationObj.put("vmLayout", "fpy_custombus_vm_layout");
                jsonArray.add(relationObj);
            }
            // The controls are added in one call after the loop, and only when related numbers
            // exist.
            tabap.addControls(createTabPageAps);
        }
        // The array is cached even when empty, so tabSelected always finds a parsable string under
        // this key after binding.
        this.getView().getPageCache().put(CUSTOM_BUSINESS_CONFIG_INFO, jsonArray.toJSONString());
    }

    /**
     * 通过父窗体传过来的参数构造树的结构
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        // The tree is built only when the caller passed "voucherIds". Each voucher becomes a root,
        // and its children are bills (each with its own invoices), bank receipts, custom business
        // records and directly linked invoices. Every node carries id, pid, a random uid, the
        // parent's uid as puid, a code_sign title, type, typeName and tag. The uid is what
        // identifies a node in the tree, because the same file id can appear under several
        // parents.
        super.afterBindData(e);
        // 获取参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // voucherIds
        Object voucherIds = formShowParameter.getCustomParam("voucherIds");
        if (null != voucherIds) {
            JSONArray dataJson = new JSONArray();
            // The parameter must arrive as a fastjson JSONArray, or the cast fails.
            JSONArray voucherIdJson = (JSONArray) voucherIds;
            for (Object voucherId : voucherIdJson) {
                //第一层(凭证层)
                DynamicObject voucher = QueryServiceHelper.queryOne("eafc_voucher", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,org.id,eafc_book_type.id,eafc_arcorg.id", new QFilter[]{new QFilter("id", "=", voucherId)});
                if (null != voucher) {
                    JSONObject voucherJson = new JSONObject();
                    voucherJson.put("id", voucherId);
                    // pid 0 marks a root. The remove operation relies on this to refuse deleting
                    // voucher nodes.
                    voucherJson.put("pid", 0L);
                    voucherJson.put("uid", UUID.randomUuid());
                    voucherJson.put("puid", "");
                    voucherJson.put("title", String.format("%s_%s", voucher.getString("eafc_file_code"), voucher.getString("eafc_file_sign")));
                    voucherJson.put("type", voucher.getString("eafc_business.eafc_businesstype"));
                    voucherJson.put("typeName", voucher.getString( "eafc_business.eafc_businessname"));
                    // 自动建议 1、手动2
                    voucherJson.put("tag", StringUtil.equals(voucher.getString("eafc_source_system"), "手工") ? 2 : 1);

                    // 凭证下的文件层(附件、回单、自定义业务与发票)
                    JSONArray voucherChildren = new JSONArray();

                    //凭证-附件(第一层)
                    QFilter[] billRelationFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucher.get("id")), new QFilter("eafc_billid", "!=", 0L)};
                    // The filter drops relation rows whose bill id is 0, so only rows that point
                    // at a bill produce nodes.
                    DynamicObjectCollection billCollect = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid,eafc_source_system", billRelationFilter);
                    // 关联关系可能没有附件数据
                    for (DynamicObject bill : billCollect) {
                        JSONObject billJson = new JSONObject();
                        Long billId = bill.getLong("eafc_billid");
                        DynamicObject billObj = QueryServiceHelper.queryOne("eafc_bill" , "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",
                            new QFilter[]{new QFilter("id", "=", billId)});
                        // A relation row whose bill no longer loads is skipped, along with any
                        // invoices that would have hung under it.
                        if (billObj == null){
                            continue;
                        }
                        billJson.put("id", billId);
                        billJson.put("pid", voucherJson.get("id"));
                        billJson.put("uid", UUID.randomUuid());
                        billJson.put("puid", voucherJson.get("uid"));
                        billJson.put("title", String.format("%s_%s", billObj.getString("eafc_file_code"), billObj.getString("eafc_file_sign")));
                        billJson.put("type", billObj.getString("eafc_business.eafc_businesstype"));
                        billJson.put("typeName", billObj.getString( "eafc_business.eafc_businessname"));
                        // 自动建议 1、手动2
                        billJson.put("tag", FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bill.getString("eafc_source_system")) ? 2 : 1);

                        // 附件下一层只有发票
                        JSONArray billChildren = new JSONArray();
                        // 获取发票
                        QFilter[] billInvoiceFilter = new QFilter[]{new QFilter("eafc_billid", "=", billId),new QFilter("eafc_invoiceid", "!=", 0L)};
                        // Invoices are looked up by the bill's id, so the same bill under two
                        // vouchers yields the same invoice children in both places.
                        DynamicObjectCollection billInvoiceCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid,eafc_source_system", billInvoiceFilter);
                        for (DynamicObject billInvoice : billInvoiceCollect) {
                            JSONObject invoiceJson = new JSONObject();
                            Long invoiceId = billInvoice.getLong("eafc_invoiceid");
                            QFilter[] invoiceFilter = new QFilter[]{new QFilter("id", "=", invoiceId)};
                            DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", invoiceFilter);
                            if (invoiceObj == null){
                                continue;
                            }
                            invoiceJson.put("id", invoiceId);
                            invoiceJson.put("pid", billJson.get("id"));
                            invoiceJson.put("uid", UUID.randomUuid());
                            invoiceJson.put("puid", billJson.get("uid"));
                            invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                            invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
                            invoiceJson.put("typeName", invoiceObj.getString("eafc_business.eafc_businessname"));
                            // 自动建议 1、手动2
                            invoiceJson.put("tag", FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(billInvoice.getString("eafc_source_system")) ? 2 : 1);
                            billChildren.add(invoiceJson);
                        }
                        billJson.put("children", billChildren);
                        voucherChildren.add(billJson);
                    }

                    // 维护凭证-回单(第一层)
                    QFilter[] bankRelationFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucherId), new QFilter("eafc_bankreceiptid", "!=", 0L)};
                    // Bank receipts hang directly under the voucher and never have children.
                    DynamicObjectCollection binkCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid,eafc_source_system", bankRelationFilter);
                    for (DynamicObject bankObject : binkCollect) {
                        JSONObject bankJson = new JSONObject();

                        QFilter[] bankFilter = new QFilter[]{new QFilter("id", "=", bankObject.getLong("eafc_bankreceiptid"))};
                        DynamicObject bankObj = QueryServiceHelper.queryOne("eafc_bank_receipt", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", bankFilter);
                        if (bankObj == null){
                            continue;
                        }
                        // The id is stored as a string here, while bill and invoice ids are stored
                        // as Long. getSameNodeJson compares both with getString, so matching still
                        // works.
                        bankJson.put("id", bankObj.getString("id"));
                        bankJson.put("pid", voucherJson.get("id"));
                        bankJson.put("uid", UUID.randomUuid());
                        bankJson.put("puid", voucherJson.get("uid"));
                        bankJson.put("title", String.format("%s_%s", bankObj.getString("eafc_file_code"), bankObj.getString("eafc_file_sign")));
                        bankJson.put("type", bankObj.getString("eafc_business.eafc_businesstype"));
                        // The type name is fixed rather than read from the business record.
                        // deleteRelevancy and addRelevancy likewise label type "13" with this
                        // name.
                        bankJson.put("typeName", "回单");
                        bankJson.put("tag", FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bankObject.getString("eafc_source_system")) ? 2 : 1);
                        voucherChildren.add(bankJson);
                    }

                    // 维护凭证-自定义业务(第一层)
                    QFilter[] cusBusRelationFilter = new QFilter[]{new QFilter("fpy_parent_busnum", "=", "PZ"), new QFilter("fpy_parent_pk", "=", voucherId),
                                                                    new QFilter("fpy_child_pk", "!=", 0L)};
                    // Custom business links are rows in fpy_business_relation whose parent is this
                    // voucher under business number "PZ" and whose child key is non-zero.
                    DynamicObjectCollection businessRelCol = QueryServiceHelper.query("fpy_business_relation", "id,fpy_parent_pk,fpy_child_pk,fpy_source_system,fpy_batchnum,fpy_parent_busnum,fpy_child_busnum", cusBusRelationFilter);
                    // Grouping by child business number allows one query per business type instead
                    // of one per row. For example, five rows over two numbers make two queries.
                    Map<String, List<DynamicObject>> businessMap = businessRelCol.stream().collect(Collectors.groupingBy(item -> item.getString("fpy_child_busnum")));
                    Set<String> busNumSet = businessMap.keySet();
                    for (String busNum : busNumSet) {
                        // The cached lookup may return null for an unknown number. In that case
                        // every record of that group is skipped by the check inside the loop
                        // below.
                        BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(busNum);
                        // 通过业务类型查找对应的子业务业务数据
                        List<Long> objIdList = businessMap.get(busNum).stream().map(item -> item.getLong("fpy_child_pk")).collect(Collectors.toList());
                        // All custom business types are read from the same entity. The business
                        // type only supplies the display name.
                        DynamicObjectCollection cusBusDyCollection = QueryServiceHelper.query( "fpy_custom_catebus", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", new QFilter("id", "in", objIdList).toArray());
                        for (DynamicObject cusBusDyObj : cusBusDyCollection) {
                            JSONObject busJson = new JSONObject();
                            if ( businessTypeDto == null) {
                                continue;
                            }
                            busJson.put("id", cusBusDyObj.getString("id"));
                            busJson.put("pid", voucherJson.get("id"));
                            busJson.put("uid", UUID.randomUuid());
                            busJson.put("puid", voucherJson.get("uid"));
                            busJson.put("title", String.format("%s_%s", cusBusDyObj.getString("eafc_file_code"), cusBusDyObj.getString("eafc_file_sign")));
                            busJson.put("type", cusBusDyObj.getString("eafc_business.eafc_businesstype"));
                            busJson.put("typeName", businessTypeDto.getName());
                            // Unlike the other children, the tag here comes from the custom
                            // record's own source system, compared with the single value "手工".
                            busJson.put("tag", StringUtil.equals(cusBusDyObj.getString("eafc_source_system"), "手工") ? 2 : 1);
                            voucherChildren.add(busJson);
                        }
                    }

                    // 凭证-发票(第一层)
                    QFilter[] voucherInvoiceFilter = new QFilter[]{new QFilter("eafc_voucherid", "=", voucherId),new QFilter("eafc_invoiceid", "!=", 0L)};
                    // Invoices linked straight to the voucher form a separate branch from invoices
                    // linked through a bill, and get their own nodes.
                    DynamicObjectCollection voucherInvoiceCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid,eafc_source_system", voucherInvoiceFilter);
                    for (DynamicObject voucherInvoice : voucherInvoiceCollect) {
                        JSONObject invoiceJson = new JSONObject();
                        Long invoiceId = voucherInvoice.getLong("eafc_invoiceid");
                        QFilter[] invoiceFilter = new QFilter[]{new QFilter("id", "=", invoiceId)};
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", invoiceFilter);
                        if (invoiceObj == null){
                            continue;
                        }
                        // The voucher-level invoice reuses the name invoiceJson, but it belongs to
                        // the voucher, so pid and puid point at the root.
                        invoiceJson.put("id", invoiceId);
                        invoiceJson.put("pid", voucherJson.get("id"));
                        invoiceJson.put("uid", UUID.randomUuid());
                        invoiceJson.put("puid", voucherJson.get("uid"));
                        invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                        invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
                        invoiceJson.put("typeName", invoiceObj.getString("eafc_business.eafc_businessname"));
                        invoiceJson.put("tag", FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(voucherInvoice.getString("eafc_source_system")) ? 2 : 1);
                        voucherChildren.add(invoiceJson);
                    }
                    voucherJson.put("children", voucherChildren);
                    dataJson.add(voucherJson);
                    // 缓存凭证的组织和账簿类型
                    this.getView().getPageCache().put(this.FORM_PAGEID_CACHE+"_org", voucher.getString("eafc_arcorg.id"));
                    this.getView().getPageCache().put(this.FORM_PAGEID_CACHE+"_booktype", voucher.getString("eafc_book_type.id"));
                }
            }
            // 设置默认节点为第一个根节点
            String currentNode = dataJson.isEmpty() ? "" : ((JSONObject) dataJson.get(0)).getString("uid");

            // 设置树的数据
            sendDataToCustom(dataJson, currentNode, new JSONArray());

            // 增加到缓存用于保存移动节点等
            this.getView().getPageCache().put(this.DATA_JSON_CACHE, dataJson.toJSONString());
            // 增加到缓存用于保存当前节点ID
            this.getView().getPageCache().put(this.CURRENT_NODE_CACHE, currentNode);
            // 激活缺省tab
            Tab tab = this.getControl("eafc_tabap");
            // Activating the bill tab triggers tabSelected, which opens that tab's list view the
            // first time.
            tab.activeTab("eafc_vm_bill");
        }
    }

    /**
     * 关闭弹窗
     *
     * @param e 事件对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().getParentView();
    }

    /**
     * 操作执行后
     *
     * @param evt 事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Only operations that finished reach this point. Save, remove, add-link and delete-link
        // each read the cached tree fresh rather than keeping it in fields.
        String opKey = evt.getOperateKey();
        switch (opKey) {
            /*
             保存
             */
            case "save":
                saveMatch();
                break;
            /*
             归档
             */
            case "collect":
                // The archive operation only shows a notice and changes nothing.
                this.getView().showTipNotification("这个功能正在完善");
                break;
            /*
             移除左树文件
             */
            case "remove":
                 // 获取缓存的值
                JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
                // Removal only validates here. The node is actually removed in confirmCallBack
                // under callback id "confirm_back" after the user confirms.
                String currentNode = this.getView().getPageCache().get(this.CURRENT_NODE_CACHE);
                // 判断是否有选中数据
                if (StringUtil.isEmpty(currentNode)) {
                    this.getView().showTipNotification("请选择左侧要删除的树节点");
                    return;
                }
                // 获取当前的节点数据进行判断
                JSONObject currentNodeJson = this.getCurrentNodeJson(dataJson, currentNode);
                // 凭证节点不允许删除
                if (currentNodeJson.getLongValue("pid") == 0) {
                    // getCurrentNodeJson returns an empty object when the uid is not found. Its
                    // pid then reads as 0, so a stale selection is rejected the same way as a
                    // root.
                    this.getView().showErrorNotification("树根节点不允许删除");
                    return;
                }
                // 自动建议的节点不允许删除
                if (currentNodeJson.getIntValue("tag") == 1) {
                    // Automatically suggested nodes (tag 1) are refused. Manual ones (tag 2) and
                    // nodes added in this session (tag 3) may be removed.
                    this.getView().showErrorNotification("该节点不允许删除");
                    return;
                }
                // 弹出确认框提示用户
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("confirm_back", this);
                // The message names only the selected node, although its whole subtree goes with
                // it.
                this.getView().showConfirm("是否移除文件" + currentNodeJson.getString("title") + "及其子文件?", MessageBoxOptions.OKCancel, callBackListener);
                break;
            /*
             关联文件
             */
            case "addrelevancy":
                // Adds the rows selected in the current tab's list as children of the selected
                // tree node.
                addRelevancy();
                break;
            /*
             解除关联文件
             */
            case "deleterelevancy":
                // Prepares to remove the rows selected in the current tab's list from the selected
                // node, then asks for confirmation.
                deleteRelevancy();
                break;
            default:
                break;
        }
    }

    /**
     * 解除关联文件
     */
    private void deleteRelevancy() {
        // 获取缓存的值
        String currentNode = this.getView().getPageCache().get(this.CURRENT_NODE_CACHE);
        // 判断是否有选中数据
        if (StringUtil.isEmpty(currentNode)) {
            this.getView().showTipNotification("请选择左侧要添加的树节点");
            this.getView().sendFormAction(this.getView());
            return;
        }
        // 获取原树的数据和删除弹窗的树的数据
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
        // The selected rows are turned into nodes and appended to a second tree that starts empty
        // under the current node. That tree is cached for confirmCallBack, which removes from the
        // real tree every child whose title matches. The step stops with an error if any selected
        // row, or any invoice under a selected bill, is an automatic suggestion.
        JSONArray deleteDataJson = new JSONArray();
        // addAll copies references, so both arrays hold the same node objects. Clearing children
        // through deleteDataJson also changes dataJson, but only deleteDataJson is cached later.
        deleteDataJson.addAll(dataJson);
        // 获取当前的节点数据
        JSONObject currentNodeJson = this.getCurrentNodeJson(deleteDataJson, currentNode);
        // A node that never had a children array cannot have anything removed from it.
        if(null==currentNodeJson.getJSONArray("children")){
            this.getView().showTipNotification("请选择一条数据");
            this.getView().sendFormAction(this.getView());
            return;
        }
        //现在逻辑 直接清空
        currentNodeJson.getJSONArray("children").clear();
        // 获取当前页签列表中选中的单据
        String currentTab = ((Tab) this.getControl("eafc_tabap")).getCurrentTab();
        // The list page id was cached under FORM_PAGEID_CACHE plus the tab key when tabSelected or
        // refreshCurrentTab opened the list.
        String pageId = this.getView().getPageCache().get(this.FORM_PAGEID_CACHE + currentTab);
        ListSelectedRowCollection selectedRows = ((IListView) this.getView().getView(pageId)).getSelectedRows();
        // Nothing selected means nothing to remove. The tree in the cache is still untouched at
        // this point.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification("请选择一条数据");
            this.getView().sendFormAction(this.getView());
            return;
        }
        // 单据ID
        Object[] successPkIds = selectedRows.getPrimaryKeyValues();
        // 获取当前列表数据的信息
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.getView().getView(pageId).getPageCache().get("blee"), "id,eafc_file_sign,eafc_source_system,eafc_file_code,eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.eafc_businessname", new QFilter[]{new QFilter("id", "in", successPkIds)});
        StringBuilder titles = new StringBuilder();
        StringBuilder tagValue = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", dynamicObject.get("id"));
            jsonObject.put("pid", currentNodeJson.get("id"));
            jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"), dynamicObject.getString("eafc_file_sign")));
            jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));
            // Type "13" gets the fixed bank-receipt label, matching the nodes built in
            // afterBindData.
            jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"), "13") ? dynamicObject.getString("eafc_business.eafc_businessname"): "回单");
            // 判断当前附件是否能删除，只能删除手工数据
            JSONObject tagJson=this.getTag(JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE)), jsonObject);
            if (null!=tagJson&&1 == tagJson.getIntValue("tag")) {
                tagValue.append(jsonObject.get("title")).append("/");
            }
            // 只有附件需要判断
            if (StringUtil.equals(this.getView().getPageCache().get("blee"), "eafc_bill")) {
                DynamicObjectCollection billInvoices = QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid,eafc_source_system", new QFilter[]{new QFilter("eafc_billid", "=", dynamicObject.get("id"))});
                JSONArray children = new JSONArray();
                for (DynamicObject billInvoice : billInvoices) {
                    QFilter[] invoiceFilter = new QFilter[]{new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))};
                    DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system", invoiceFilter);
                    if (invoiceObj == null) {
                        continue;
                    }
                    JSONObject invoiceJson = new JSONObject();
                    invoiceJson.put("id", invoiceObj.get("id"));
                    invoiceJson.put("pid", jsonObject.get("id"));
                    invoiceJson.put("uid", UUID.randomUuid());
                    invoiceJson.put("puid", jsonObject.get("uid"));
                    invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                    invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
                    invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"), "13") ? invoiceObj.getString("eafc_business.eafc_businessname") : "回单");
                    invoiceJson.put("tag", FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(billInvoice.getString("eafc_source_system")) ? 2 : 1);
                    // An automatically suggested invoice under a selected bill flags the bill's
                    // title, not the invoice's.
                    if (1 == invoiceJson.getIntValue("tag")) {
                        tagValue.append(jsonObject.get("title")).append("/");
                    }
                    children.add(invoiceJson);
                }
                jsonObject.put("children", children);
            }
            // 处理与当前节点相同的节点(包含自己)的子节点
            List<JSONObject> sameNodes = Lists.newArrayList();
            // The row is attached to every node with the same id and type as the current one, the
            // current node included, so each occurrence of that file lists the same children.
            this.getSameNodeJson(deleteDataJson, currentNodeJson, sameNodes);
            for (JSONObject node : sameNodes) {
                if (node.getJSONArray("children") == null) {
                    node.put("children", new JSONArray());
                }
                JSONObject jsonObject1 = (JSONObject) jsonObject.clone();
                // Each attached copy gets its own uid so that uids stay unique across the tree.
                jsonObject1.put("uid", UUID.randomUuid());
                jsonObject1.put("puid", node.get("uid"));
                node.getJSONArray("children").add(jsonObject1);
            }
            // Titles are joined with "/" for the confirmation text.
            titles.append(jsonObject.getString("title")).append("/");
        }
        // The trailing slash is dropped. For example, "A_1/B_2/" becomes "A_1/B_2".
        titles.deleteCharAt(titles.lastIndexOf("/"));
        if (tagValue.length() > 0) {
            tagValue.deleteCharAt(tagValue.lastIndexOf("/"));
            // A single flagged row aborts the whole removal. The delete tree is not cached and no
            // confirmation is shown.
            this.getView().showErrorNotification( tagValue + "节点文件不允许删除");
            return ;
        }
        // confirmCallBack reads this under callback id "confirm_back_list".
        this.getView().getPageCache().put(this.DELETE_DATA_JSON_CACHE, deleteDataJson.toJSONString());
        // 弹出确认框提示用户
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("confirm_back_list", this);
        this.getView().showConfirm("是否移除文件" + titles + "及其子文件?", MessageBoxOptions.OKCancel,callBackListener);
    }

    /**
     * 判断当前节点是否能删除
     * @param dataJson
     * @param jsonTag
     */
    private JSONObject getTag(JSONArray dataJson, JSONObject jsonTag) {
        // The search is depth-first and matches on title only. It returns the first node in
        // document order whose title equals the given one, or null when none does. Two different
        // files with the same code and sign therefore resolve to whichever comes first.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(jsonObject.getString("title"), jsonTag.getString("title"))) {
               return jsonObject;
            }
            if (CollectionUtils.isEmpty(jsonObject.getJSONArray("children"))) {
                continue;
            }
            JSONObject found = this.getTag(jsonObject.getJSONArray("children"), jsonTag);
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    /**
     * 关联文件
     */
    private void addRelevancy() {
        // 获取缓存的值
        String currentNode = this.getView().getPageCache().get(this.CURRENT_NODE_CACHE);
        // 判断是否有选中数据
        if (StringUtil.isEmpty(currentNode)) {
            // With no selected uid, the tree and the list selection stay as they are.
            this.getView().showTipNotification("请选择左侧要添加的树节点");
            this.getView().sendFormAction(this.getView());
            return;
        }
        // 获取原树的数据
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
        // 获取当前的节点数据
        JSONObject currentNodeJson = this.getCurrentNodeJson(dataJson, currentNode);
        // 获取当前页签列表中选中的单据
        String currentTab = ((Tab) this.getControl("eafc_tabap")).getCurrentTab();
        // The selected list rows become new nodes under the current node and under every other
        // node with the same id and type. The updated tree is then cached and sent to the tree
        // control.
        String pageId = this.getView().getPageCache().get(this.FORM_PAGEID_CACHE + currentTab);
        ListSelectedRowCollection selectedRows = ((IListView) this.getView().getView(pageId)).getSelectedRows();
        // An empty selection ends the operation before the tree is changed.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification("请选择一条数据");
            this.getView().sendFormAction(this.getView());
            return;
        }
        // 单据ID
        Object[] successPkIds = selectedRows.getPrimaryKeyValues();
        // 获取当前列表数据的信息
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.getView().getView(pageId).getPageCache().get("blee"), "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.eafc_businessname", new QFilter[]{new QFilter("id", "in", successPkIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", dynamicObject.get("id"));
            jsonObject.put("pid", currentNodeJson.get("id"));
            jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"), dynamicObject.getString("eafc_file_sign")));
            jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));
            jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"), "13") ? dynamicObject.getString("eafc_business.eafc_businessname"): "回单");
            // Tag 3 marks nodes added in this session. The remove operation refuses only tag 1,
            // and saveMatch writes any node whose tag is not 1, so these nodes are both removable
            // and saved.
            jsonObject.put("tag", 3);
            // 只有附件需要判断
            if (StringUtil.equals(this.getView().getPageCache().get("blee"), "eafc_bill")) {
                DynamicObjectCollection billInvoices = QueryServiceHelper.query( "eafc_bill_invoice", "id,eafc_invoiceid,eafc_source_system", new QFilter[]{new QFilter("eafc_billid", "=", dynamicObject.get("id"))});
                JSONArray children = new JSONArray();
                for (DynamicObject billInvoice : billInvoices) {
                    QFilter[] invoiceFilter = new QFilter[]{new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))};
                    DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system", invoiceFilter);
                    if (invoiceObj == null) {
                        continue;
                    }
                    JSONObject invoiceJson = new JSONObject();
                    invoiceJson.put("id", invoiceObj.get("id"));
                    invoiceJson.put("pid", jsonObject.get("id"));
                    invoiceJson.put("uid", UUID.randomUuid());
                    invoiceJson.put("puid", jsonObject.get("uid"));
                    invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                    invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
                    invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"), "13") ? invoiceObj.getString("eafc_business.eafc_businessname") : "回单");
                    invoiceJson.put("tag", FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(billInvoice.getString("eafc_source_system")) ? 2 : 1);
                    children.add(invoiceJson);
                }
                jsonObject.put("children", children);
            }
            List<JSONObject> sameNodes = Lists.newArrayList();
            // The same file may sit under several vouchers, and each occurrence gets its own copy
            // of the new child.
            this.getSameNodeJson(dataJson, currentNodeJson, sameNodes);
            for (JSONObject node : sameNodes) {
                if (node.getJSONArray("children") == null) {
                    node.put("children", new JSONArray());
                }
                // Serializing and parsing gives each parent an independent deep copy, so the new
                // uids below do not leak between copies.
                JSONObject jsonObject1 = JSON.parseObject(jsonObject.toJSONString());
                jsonObject1.put("uid", UUID.randomUuid());
                jsonObject1.put("puid", node.get("uid"));
                JSONArray children1 = jsonObject1.getJSONArray("children");
                if (children1 != null) {
                    for (Object child1 : children1) {
                        ((JSONObject) child1).put("uid", UUID.randomUuid());
                        ((JSONObject) child1).put("puid", jsonObject1.get("uid"));
                    }
                }
                node.getJSONArray("children").add(jsonObject1);
            }
            // The cache and the tree control are updated inside the loop, once per selected row.
            // Each pass builds on the previous one, so the final state equals one write after the
            // loop.
            this.getView().getPageCache().put(this.DATA_JSON_CACHE, dataJson.toJSONString());
            this.sendDataToCustom(dataJson, currentNode, new JSONArray());
        }
        // 清除选中项
        selectedRows.clear();
        // Keeps the same node selected and refreshes the tabs for its type.
        this.refreshTab(currentNode);
    }

    /**
     * 遍历获取与当前节点相同(同ID同类型)的节点
     */
    private void getSameNodeJson(JSONArray dataJson, JSONObject currentNode, List<JSONObject> nodes) {
        // The whole tree is searched, not just the first match. Ids and types are compared as
        // strings, so a Long id and a string id with the same digits count as equal.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode.getString("id"), jsonObject.getString("id"))&&StringUtil.equals(currentNode.getString("type"), jsonObject.getString("type"))) {
                nodes.add(jsonObject);
            }
            if (CollectionUtils.isEmpty(jsonObject.getJSONArray("children"))) {
                continue;
            }
            this.getSameNodeJson(jsonObject.getJSONArray("children"), currentNode, nodes);
        }
    }

    /**
     * 确认框回调
     *
     * @param evt 事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The callback id says which confirmation closed: "confirm_back" comes from the remove
        // operation and "confirm_back_list" from deleteRelevancy.
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "confirm_back": {
                int value = evt.getResult().getValue();
                // Only a result value of 6 proceeds. Any other result leaves the cached tree
                // unchanged.
                if (value == 6) {
                    JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
                    String currentNode = this.getView().getPageCache().get(this.CURRENT_NODE_CACHE);
                    // 获取当前的节点数据
                    JSONObject currentNodeJson = this.getCurrentNodeJson(dataJson, currentNode);
                    // Nodes are matched by id and pid rather than uid. Each sibling list loses at
                    // most one match, but a copy under another parent with the same id is also
                    // removed.
                    this.removeCurrentNode(dataJson, currentNodeJson);
                    this.getView().getPageCache().put(this.DATA_JSON_CACHE, dataJson.toJSONString());
                    // After removal, the removed node's parent, found through its puid, becomes
                    // the selected node.
                    this.sendDataToCustom(dataJson, currentNodeJson.getString("puid"), new JSONArray());
                    this.refreshTab(currentNodeJson.getString("puid"));
                }
                break;
            }
            case "confirm_back_list": {
                int value = evt.getResult().getValue();
                // Only a result value of 6 applies the prepared removal. Otherwise the cached
                // delete tree is simply left unused.
                if (value == 6) {
                    JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
                    // This is the tree prepared by deleteRelevancy. Its current node holds only
                    // the rows picked for removal.
                    JSONArray deleteDataJson = JSON.parseArray(this.getView().getPageCache().get(this.DELETE_DATA_JSON_CACHE));
                    // 获取当前的节点数据
                    String currentNode = this.getView().getPageCache().get(this.CURRENT_NODE_CACHE);
                    JSONObject currentNodeJson = this.getCurrentNodeJson(dataJson, currentNode);
                    // Removal works on the current node's children by title, so every child with a
                    // matching title goes, whether it was suggested or added.
                    this.removeCurrentNodeList(dataJson, deleteDataJson, currentNode);
                    this.getView().getPageCache().put(this.DATA_JSON_CACHE, dataJson.toJSONString());
                    this.sendDataToCustom(dataJson, currentNode, new JSONArray());
                    // 获取当前页签列表中选中的单据
                    String currentTab = ((Tab) this.getControl("eafc_tabap")).getCurrentTab();
                    String pageId = this.getView().getPageCache().get(this.FORM_PAGEID_CACHE + currentTab);
                    // Clears the list selection so the removed rows are not picked up again.
                    ListSelectedRowCollection selectedRows = ((IListView) this.getView().getView(pageId)).getSelectedRows();
                    // 清除选中项
                    selectedRows.clear();
                    this.refreshTab(currentNode);
                }
                break;
            }
            default:
                break;
        }
    }


    /**
     * Opens a list view inside the chosen tab the first time, and only refreshes it afterwards.
     * Custom business tabs open the layout stored in CUSTOM_BUSINESS_CONFIG_INFO with their
     * business number as parameter. For example, tab "eafc_cb_vm_ht01" opens
     * "fpy_custombus_vm_layout" with CUS_TYPE_BUSINESS_NUM "HT01". Other tabs open their own key
     * as the bill form.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        String pageId = this.getView().getPageCache().get(this.FORM_PAGEID_CACHE + tabKey);
        IFormView view = this.getView().getView(pageId);
        // A cached page id whose view still exists means the list was already opened. It is reused
        // instead of opening a second page in the same tab.
        if(null != view){
            Tab tab = this.getControl("eafc_tabap");
            // 访问指定页签
            tab.activeTab(tabKey);
            this.refreshCurrentTab();
            return;
        }
        String configInfoStr = this.getView().getPageCache().get(CUSTOM_BUSINESS_CONFIG_INFO);
        JSONArray configInfo = JSONArray.parseArray(configInfoStr);
        ListShowParameter lsp = new ListShowParameter();
        Map<String,Object> param = Maps.newHashMap();
        lsp.setFormId("bos_list");
        String formId = tabKey;
        // Without config info, or when no entry has this tab key, the tab key itself is the bill
        // form id and no parameter is passed.
        if (configInfo != null && !configInfoStr.isEmpty()) {
            Optional<JSONObject> infoFirstOp = configInfo.stream().map(item -> (JSONObject) item)
                .filter(item -> tabKey.equals(item.getString("tabKey")))
                .findFirst();
            if (infoFirstOp.isPresent()) {
                JSONObject info = infoFirstOp.get();
                formId = info.getString("vmLayout");
                param.put("CUS_TYPE_BUSINESS_NUM", info.getString("number"));
            }
        }
        lsp.setBillFormId(formId);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);
        // The new page id is cached under the tab key so that later selections, refreshes and the
        // add and delete operations can reach this list.
        this.getView().getPageCache().put(this.FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    /**
     * 自定义插件事件
     *
     * @param e 事件对象
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles events from the tree control. "getselectedUid" changes the selection,
        // "getNewTreeData" accepts a dragged tree, and "getCollapseUids" resends the tree with the
        // collapsed nodes. The cached tree and current uid are read before dispatch.
        String args = e.getEventArgs();
        String method = e.getEventName();
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
        String currentNode = this.getView().getPageCache().get(this.CURRENT_NODE_CACHE);
        switch (method) {
            case "getselectedUid":
                if (StringUtil.isNotEmpty(args)) {
                    // 刷新模块
                    this.refreshTab(args);
                } else {
                    // An empty argument resends the tree with the cached selection and leaves the
                    // tabs as they are.
                    args = currentNode;
                }
                this.sendDataToCustom(dataJson, args, new JSONArray());
                break;
            case "getNewTreeData":
                JSONArray newTreeJson = JSON.parseArray(args);
                // A different number of roots means a node was dragged to or from the root level.
                if (dataJson.size() != newTreeJson.size()) {
                    this.getView().showErrorNotification("树根节点不允许拖拽");
                    return;
                }
                // 拖拽只能调整已有节点的位置
                Set<String> rootKeys = Sets.newHashSet();
                Set<String> newRootKeys = Sets.newHashSet();
                // Root keys are compared as sets, so roots may change order but not identity.
                for (int i = 0; i < dataJson.size(); i++) {
                    rootKeys.add(this.getNodeKey(dataJson.getJSONObject(i)));
                    newRootKeys.add(this.getNodeKey(newTreeJson.getJSONObject(i)));
                }
                if (!rootKeys.equals(newRootKeys)) {
                    this.getView().showErrorNotification("树根节点不允许拖拽");
                    return;
                }
                Set<String> knownKeys = Sets.newHashSet();
                Set<String> newKeys = Sets.newHashSet();
                this.collectNodeKeys(dataJson, knownKeys);
                this.collectNodeKeys(newTreeJson, newKeys);
                // The check is one-way: every key in the dragged tree must already exist in the
                // cached tree. Keys include the tag, so the drag cannot introduce new files or
                // change tags.
                if (!knownKeys.containsAll(newKeys)) {
                    this.getView().showErrorNotification("树节点数据有误");
                    return;
                }
                // 拖动完成后重新赋值
                this.getView().getPageCache().put(this.DATA_JSON_CACHE, newTreeJson.toJSONString());
                // The dragged tree replaces the cache as sent, including its order and its uid and
                // puid values.
                this.sendDataToCustom(newTreeJson, currentNode, new JSONArray());
                break;
            case "getCollapseUids":
                // The collapsed uids are passed through unchanged. The selection stays as cached.
                this.sendDataToCustom(dataJson, currentNode, JSON.parseArray(args));
                break;
            default:
                break;
        }
    }


    /**
     * 收集树中所有节点的标识
     */
    private void collectNodeKeys(JSONArray dataJson, Set<String> keys) {
        // Keys are gathered depth-first into a set, so repeated occurrences of one file under
        // several parents collapse into one key.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            keys.add(this.getNodeKey(jsonObject));
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                this.collectNodeKeys(jsonObject.getJSONArray("children"), keys);
            }
        }
    }

    /**
     * A node key joins id, type and tag. For example, id 101, type "3" and tag 2 give "101_3_2".
     * The same file with a different tag therefore counts as a different node.
     */
    private String getNodeKey(JSONObject node) {
        return node.getString("id") + "_" + node.getString("type") + "_" + node.getString("tag");
    }

    /**
     * 属性变化监听动态切换按钮的显示
     *
     * @param e 事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only eafc_matched is handled. It switches the add and delete-link buttons and reloads
        // the list in the current tab.
        String key = e.getProperty().getName();
        switch (key) {
            case "eafc_matched":
                // 刷新按钮
                this.refreshRelevancy();
                // 刷新Tab
                this.refreshCurrentTab();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新按钮
     */
    private void refreshRelevancy() {
        // Applies the same visibility rule as afterCreateNewData each time the matched flag
        // changes.
        if ((boolean) this.getView().getModel().getValue("eafc_matched")) {
            this.getView().setVisible(false, "fpy_relevancy_add");
            this.getView().setVisible(true, "fpy_relevancy_delete");
        } else {
            this.getView().setVisible(false, "fpy_relevancy_delete");
            this.getView().setVisible(true, "fpy_relevancy_add");
        }
    }


    /**
     * 数据传输
     *
     * @param data
     * @param selectedUid
     * @param collapseUids
     */
    private void sendDataToCustom(Object data, String selectedUid, Object collapseUids) {
        // The control receives the whole tree on every call, never a diff. Any change to the
        // cached tree shows only after it passes through here.
        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject treeData = new JSONObject();
        treeData.put("treeData", data);
        // 设置默认点击节点的UID
        treeData.put("selectedUid", selectedUid);
        // 折叠节点的UID
        treeData.put("collapseUids", collapseUids);
        // 设置树的数据
        customControl.setData(treeData);
    }


    /**
     * 根据当前选择的节点获取节点JSON
     *
     * @param dataJson    原树的数据
     * @param currentNode 当前选择的节点ID
     * @return
     */
    private JSONObject getCurrentNodeJson(JSONArray dataJson, String currentNode) {
        // Search is depth-first by uid. It returns an empty JSONObject, never null, when no node
        // matches, and callers either test its size or read default values from it.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode, jsonObject.getString("uid"))) {
                return jsonObject;
            }
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                JSONObject currentNodeJson = this.getCurrentNodeJson(jsonObject.getJSONArray("children"), currentNode);
                // A found node always has keys, so an empty result means the subtree held no match
                // and the search moves on to the next sibling.
                if (currentNodeJson.size() != 0) {
                    return currentNodeJson;
                }
            }
        }
        return new JSONObject();
    }

    /**
     * 移除树的子节点
     *
     * @param dataJson        原树的数据
     * @param currentNodeJson 当前节点
     */
    private void removeCurrentNode(JSONArray dataJson, JSONObject currentNodeJson) {
        // Removes through the iterator so the list can change during the walk. The return exits
        // only the current sibling list, and the search continues in the lists of outer calls.
        Iterator<Object> iterator = dataJson.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            if (StringUtil.equals(currentNodeJson.getString("id"), jsonObject.getString("id")) && currentNodeJson.getLongValue("pid") == jsonObject.getLongValue("pid")) {
                iterator.remove();
                return;
            }
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                this.removeCurrentNode(jsonObject.getJSONArray("children"), currentNodeJson);
            }
        }
    }

    /**
     * 移除树的子节点
     *
     * @param dataJson        原树的数据
     * @param deleteDataJson 删除弹窗树的数据
     */
    private void removeCurrentNodeList(JSONArray dataJson, JSONArray deleteDataJson, String currentNode) {
        // Both trees come from the same cached string, so the selected uid exists in both.
        JSONArray dataJsonChildren = this.getCurrentNodeJson(dataJson, currentNode).getJSONArray("children");
        JSONArray dateleDataJsonChildren = this.getCurrentNodeJson(deleteDataJson, currentNode).getJSONArray("children");
        Iterator<Object> iterator = dataJsonChildren.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            Iterator<Object> daleteIterator = dateleDataJsonChildren.iterator();
            while (daleteIterator.hasNext()) {
                JSONObject deleteJsonObject = (JSONObject) daleteIterator.next();
                // Titles, not ids, decide removal. A kept child with the same code and sign as a
                // removed one is removed as well.
                if (StringUtil.equals(jsonObject.getString("title"), deleteJsonObject.getString("title"))) {
                    // After the current child is removed there is nothing more to compare it with,
                    // so the inner loop stops.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Stores the uid as the current node, then shows tabs by node type. Type "1" shows the bill,
     * invoice and bank tabs. Type "3" shows only the invoice tab and switches to it. Any other
     * type hides all three.
     */
    private void refreshTab(String currentNode) {
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
        // 获取当前的节点数据
        JSONObject currentNodeJson = this.getCurrentNodeJson(dataJson, currentNode);
        if (null != currentNodeJson) {
            this.getView().getPageCache().put(this.CURRENT_NODE_CACHE, currentNode);
            if (StringUtil.equals(currentNodeJson.getString("type"), "1")) {
                this.getView().setVisible(true, "eafc_vm_bill", "eafc_vm_invoice", "eafc_vm_bank");
                // 刷新Tab
                this.refreshCurrentTab();
            } else if (StringUtil.equals(currentNodeJson.getString("type"), "3")) {
                this.getView().setVisible(true, "eafc_vm_invoice");
                this.getView().setVisible(false, "eafc_vm_bill", "eafc_vm_bank");
                //访问指定页签
                Tab tab = this.getControl("eafc_tabap");
                tab.activeTab("eafc_vm_invoice");
                // 刷新Tab
                this.refreshCurrentTab();
            } else {
                this.getView().setVisible(false, "eafc_vm_bill", "eafc_vm_invoice", "eafc_vm_bank");
            }
        }
    }

    /**
     * 刷新Tab
     */
    private void refreshCurrentTab() {
        // An open list is refreshed in place. Otherwise a list is opened in the current tab, using
        // the tab key as bill form id and no custom parameters, and its page id is cached under
        // that key.
        String currentTab = ((Tab) this.getControl("eafc_tabap")).getCurrentTab();
        String pageId = this.getView().getPageCache().get(this.FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            view.updateView();
            this.getView().sendFormAction(view);
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(currentTab);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);
        Map<String,Object> param = Maps.newHashMap();
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);
        this.getView().getPageCache().put(this.FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }

    /**
     * 保存关联关系
     */
    private void saveMatch() {
        // Replaces the vouchers' manual relation rows with those described by the cached tree,
        // then updates status, behaviour logs, inspection, relation status and file way. Rows from
        // automatic sources are never deleted, which is why tag 1 nodes are not written again
        // below.
        BusinessTypeConfig config = new BusinessTypeConfig();
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(this.DATA_JSON_CACHE));
        List<DynamicObject> saveList = Lists.newLinkedList();
        List<DynamicObject> baseBillList = Lists.newLinkedList();
        Set<Object> volumeIds = Sets.newHashSet();
        Set<String> existCheck = Sets.newHashSet();
        List<Object> voucherObjIds = new ArrayList<>();
        //需要同步关联状态的单据
        List<ArcBaseDto> updateBaseDtoList= new ArrayList<>();
        //行为记录数据
        List<DynamicObject> behavoirList = new ArrayList<>();
        // With an empty tree, nothing is deleted and voucherObjIds stays empty for the later
        // calls.
        if (dataJson.size() > 0) {
            // 去掉手工维护的关联关系
            voucherObjIds = dataJson.stream().map(item -> ((JSONObject) item).get("id")).collect(Collectors.toList());
            // 查找出凭证与附件的关联关系数据
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_voucher_bill", "id,eafc_billid", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds)});
            // 附件ID
            List<Object> billIds = dynamicObjects.stream().map(item -> item.get("eafc_billid")).collect(Collectors.toList());

            //当前凭证的关联数据
            ArcCollectionDataDto arcCollectionData = BusRelationHelper.getArcCollectionData(CollectionUtil.convertToLongList(voucherObjIds), "PZ", false, true);
            // The voucher DTOs are labelled "PZ" and merged into the flagged list, which
            // syncVoucherRelStatus receives only after all saves.
            List<ArcVoucherDto> voucherDtoList = arcCollectionData.getVoucherDtoList();
            voucherDtoList.stream().forEach(item -> item.setBusinessType("PZ"));
            updateBaseDtoList=arcCollectionData.getFlagBaseDtoList();
            updateBaseDtoList.addAll(voucherDtoList);
            // The bill ids come from all voucher-bill rows of these vouchers, and the manual ones
            // are deleted just below. The ids must be read first, or there is no way left to find which manual
            // bill-invoice rows belong to these vouchers.
            if (!billIds.isEmpty()) {
                // 删除关联关系
                DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_billid", "in", billIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            }
            // Each delete removes only rows whose source system is in MANUAL_SOURCE, the same set
            // used to give tag 2 when the tree was built.
            DeleteServiceHelper.delete("eafc_voucher_bill", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            // Custom business links are deleted by parent business number "PZ" and voucher id,
            // mirroring how afterBindData found them.
            DeleteServiceHelper.delete("fpy_business_relation", new QFilter[]{new QFilter("fpy_parent_busnum", "=", "PZ"), new QFilter("fpy_parent_pk", "in", voucherObjIds),new QFilter("fpy_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
        }
        // 获取凭证的关联业务关系
        BusinessTypeDto businessTypeDto = config.getBusinessObjByBusNum("PZ");
        List<String> relationBusNums = businessTypeDto.getRelationBusNums();
        Map<String, BusinessTypeDto> relBusTypeDtoMap = Maps.newHashMap();
        if (null != relationBusNums) {
            // The map is keyed by business type as a string so it can be compared with node types.
            // Two related numbers with the same business type would make toMap throw.
            relBusTypeDtoMap = relationBusNums.stream().map(item ->
                    config.getBusinessObjByBusNum(item)).collect(Collectors.toMap(item -> item.getBusinessType()+ "", item -> item));
        }
        // 遍历凭证
        for (Object object : dataJson) {
            JSONObject voucherJson = (JSONObject) object;
            // The voucher's unique id is copied into the new relation rows below as the voucher
            // number.
            DynamicObject voucherObj = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"), "eafc_voucher");
            if (CollectionUtils.isNotEmpty(voucherJson.getJSONArray("children"))) {
                JSONArray children = voucherJson.getJSONArray("children");
                // 遍历凭证下的附件
                for (Object child : children) {
                    JSONObject jsonObject = (JSONObject) child;
                    String type = jsonObject.getString("type");
                    // Custom business types are tried first, so a type code that appears in the
                    // map takes the custom branch even if it equals "3", "13" or "99".
                    BusinessTypeDto relBusTypeDto = relBusTypeDtoMap.get(type);
                    if(relBusTypeDto != null){
                        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), relBusTypeDto.getFormId());
                        if (null == billObj) {
                            continue;
                        }
                        // 保存凭证和自定义业务关系
                        if (existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("fpy_business_relation");
                            voucherBill.set("fpy_parent_pk", voucherJson.get("id"));
                            voucherBill.set("fpy_child_pk", jsonObject.get("id"));
                            voucherBill.set("fpy_source_system", "手工");
                            voucherBill.set("fpy_parent_busnum", "PZ");
                            voucherBill.set("fpy_child_busnum", relBusTypeDto.getNumber());
                            saveList.add(voucherBill);
                        }
                        // 记录行为
                        behavoirList.add(billObj);
                    // 判断当前附件是否为电子影像
                    } else if (StringUtil.equals(jsonObject.getString("type"), "3")) {
                        // 去掉自动建议
                        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), "eafc_bill");
                        if (null == billObj) {
                            continue;
                        }
                        // 保存凭证和电子影像关系
                        if (!jsonObject.get("tag").equals(1) && existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                            voucherBill.set("eafc_voucherid", voucherJson.get("id"));
                            voucherBill.set("eafc_voucher_no", voucherObj.get("eafc_uniqueid"));
                            voucherBill.set("eafc_billid", jsonObject.get("id"));
                            voucherBill.set("eafc_bill_no", billObj.get("eafc_uniqueid"));
                            voucherBill.set("eafc_source_system", "手工");
                            saveList.add(voucherBill);
                        }
                        // 保存附件下的发票关系
                        if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                            JSONArray children1 = jsonObject.getJSONArray("children");
                            for (Object child1 : children1) {
                                JSONObject jsonObject1 = (JSONObject) child1;
                                // 判断当前子节点是否为发票
                                if (StringUtil.equals(jsonObject1.getString("type"), "99")) {
                                    DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject1.get("id"), "eafc_invoice");
                                    if (null == invoiceObj) {
                                        continue;
                                    }
                                    // 去掉自动建议、已存在的关联关系
                                    if (jsonObject1.get("tag").equals(1) || !existCheck.add(jsonObject.get("id") + "_" + jsonObject1.get("id"))) {
                                        continue;
                                    }
                                    // 保存附件和发票关系
                                    DynamicObject billInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                                    billInvoice.set("eafc_billid", jsonObject.get("id"));
                                    billInvoice.set("eafc_textfield", billObj.get("eafc_uniqueid"));
                                    billInvoice.set("eafc_invoiceid", jsonObject1.get("id"));
                                    billInvoice.set("eafc_textfield1", invoiceObj.get("serial_no"));
                                    billInvoice.set("eafc_source_system", "手工");
                                    saveList.add(billInvoice);
                                }
                            }
                        }
                        // 记录行为
                        behavoirList.add(billObj);
                    // 判断当前附件是否为回单
                    } else if (StringUtil.equals(jsonObject.getString("type"), "13")) {
                        DynamicObject bankObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), "eafc_bank_receipt");
                        if (null == bankObj) {
                            continue;
                        }
                        // 保存凭证和回单的关联关系
                        if (!jsonObject.get("tag").equals(1) && existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherBank = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                            voucherBank.set("eafc_voucherid", voucherJson.get("id"));
                            voucherBank.set("eafc_voucher_no", voucherObj.get("eafc_uniqueid"));
                            voucherBank.set("eafc_bankreceiptid", jsonObject.get("id"));
                            voucherBank.set("eafc_bankreceiptno", bankObj.get("eafc_uniqueid"));
                            voucherBank.set("eafc_source_system","手工");
                            saveList.add(voucherBank);
                        }

                        behavoirList.add(bankObj);
                    // 判断当前附件是否为发票
                    } else if (StringUtil.equals(jsonObject.getString("type"), "99")) {
                        // 去掉自动建议
                        DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), "eafc_invoice");
                        if (null == invoiceObj) {
                            continue;
                        }
                        // 保存凭证和发票关联关系
                        if (!jsonObject.get("tag").equals(1) && existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                            voucherInvoice.set("eafc_voucherid", voucherJson.get("id"));
                            voucherInvoice.set("eafc_voucherno", voucherObj.get("eafc_uniqueid"));
                            voucherInvoice.set("eafc_invoiceid", jsonObject.get("id"));
                            voucherInvoice.set("eafc_invoice_serialno", invoiceObj.get("serial_no"));
                            voucherInvoice.set("eafc_source_system", "手工");
                            saveList.add(voucherInvoice);
                        }
                        behavoirList.add(invoiceObj);
                    }
                }
            }

            // Each voucher's base record is loaded by the same id. Its status becomes VAR_2, or
            // VAR_3 when it already has a volume relation id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"), "eafc_base_bill");
            dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            if (0L != dynamicObject.getLong("eafc_volume_relationid")) {
                // 如果已经关联了卷，需要将数据状态更新为【已整卷】
                dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                volumeIds.add(dynamicObject.get("eafc_volume_relationid"));
            }
            baseBillList.add(dynamicObject);
            behavoirList.add(dynamicObject);
        }
        // 保存数据
        EafcUtil.save(saveList);
        existCheck.clear();
        // 更新状态
        SaveServiceHelper.saveOperate("eafc_base_bill", baseBillList.toArray(new DynamicObject[0]), OperateOption.create());
        // 记录行为
        if (behavoirList.size() > 0) {
             // The log gets every file loaded while walking the tree plus each voucher's base
             // record. It is skipped only when that list is empty.
             BehaviorSaveService.saveBehavior(behavoirList.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
        }
        // 启动问题单数据稽核
        AbstractFourInspect.startHandleInspect(baseBillList.toArray(new DynamicObject[0]));
        // 同步凭证关联状态
        BusRelationHelper.syncVoucherRelStatus(updateBaseDtoList);
        //更新是否补充归档
        ArchiveUtil.updateVoucherFileWay(CollectionUtil.convertToLongList(voucherObjIds),new ArrayList<>(),new ArrayList<>(),new ArrayList<>(),new ArrayList<>());
        // Success is shown once all calls above return, since none of their results are checked
        // here.
        this.getView().showSuccessNotification("保存成功");
    }
}
