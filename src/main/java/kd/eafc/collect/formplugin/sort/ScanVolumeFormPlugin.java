/*
 * Backs a scanning form: the user scans or types a number into a search box, matching bills or
 * vouchers are looked up, and one eafc_scan_voucher row per voucher is saved against the current
 * page id. A radio field sets the mode. In bill mode, the vouchers related to each found bill are
 * recorded with that bill's id. In voucher mode, the vouchers themselves are recorded with a
 * single-space bill id. The embedded list filters on the page id and that bill id value, so
 * afterBindData, propertyChanged and search all re-show the same list form with different filters.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 扫描业务插件
 **/
public class ScanVolumeFormPlugin extends AbstractCommonFormPlugin implements SearchEnterListener {

    private static final Log log = LogFactory.getLog(ScanVolumeFormPlugin.class);
    /**
     * 单据
     **/
    private static final String EAFC_BILL = "eafc_bill";

    /**
     * 凭证
     **/
    private static final String EAFC_VOUCHER = "eafc_voucher";



    /**
     * Registers this plugin as the enter listener of the fpy_searchap search box, so a scan
     * submitted there reaches search; the null check keeps a form without that control from
     * failing here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("fpy_searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * Returns no extra custom keys; the returned empty list is immutable.
     */
    protected List<String> getListenerCustomKeys() {
        return Collections.emptyList();
    }


    /**
     * Re-shows the embedded scan list whenever the mode radio fpy_radiogroupfield changes, limited
     * to rows saved from this page. Bill mode keeps rows whose eafc_billid is not a single space
     * and voucher mode keeps rows whose eafc_billid equals a single space, which matches the value
     * each save path writes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (StringUtil.equals("fpy_radiogroupfield", fieldKey)) {
            String pageId = this.getView().getPageId();
            // The value is compared with the string "bill"; any other value, including null, falls
            // through to the voucher filter.
            if (StringUtil.equals("bill", (String) this.getModel().getValue("fpy_radiogroupfield"))) {
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                QFilter qFilter = new QFilter("eafc_page_id", QCP.equals, pageId);
                QFilter billQFilter = new QFilter("eafc_billid", "!=", " ");
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(qFilter);
                qFilters.add(billQFilter);
                listFilterParameter.setQFilters(qFilters);
                showVoucherVolumeListForm(listFilterParameter);
            } else {
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                QFilter qFilter = new QFilter("eafc_page_id", QCP.equals, pageId);
                QFilter voucherQFilter = new QFilter("eafc_billid", QCP.equals, " ");
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(qFilter);
                qFilters.add(voucherQFilter);
                listFilterParameter.setQFilters(qFilters);
                showVoucherVolumeListForm(listFilterParameter);
            }
        }
    }

    /**
     * Handles a submitted scan. It rejects empty text, rejects a cover number already scanned on
     * this page, collects matching ids for the current mode, saves scan rows through saveData and
     * refreshes the list, then clears the search box.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Control source = (Control) searchEnterEvent.getSource();
        String key = source.getKey();
        String text = searchEnterEvent.getText();
        String pageId = this.getView().getPageId();
        if (StringUtil.isEmpty(text)) {
            this.getView().showTipNotification("请输入搜索内容");
            return;
        }
        // Duplicate check: any eafc_scan_voucher row on this page whose eafc_coverno equals the
        // text stops the scan before any record lookup.
        QFilter tQFilter = new QFilter("eafc_coverno", QCP.equals, text);
        QFilter pQfilter = new QFilter("eafc_page_id", QCP.equals, pageId);
        List<QFilter> qFilters0 = new ArrayList<>();
        qFilters0.add(tQFilter);
        qFilters0.add(pQfilter);
        DynamicObject[] arr = BusinessDataServiceHelper.load("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilters0.toArray(new QFilter[0]));
        if (ArrayUtils.isNotEmpty(arr)) {
            this.getView().showTipNotification("请勿重复扫描数据");
            return;
        }
        // The org id list narrows both lookups below; getBillIds and getVoucherIds add no org
        // filter at all when it is empty.
        List<Long> permOrgIds = getPermOrgIds(false);
        List<Object> ids = new ArrayList<>();
        if ("bill".equals(this.getModel().getValue("fpy_radiogroupfield"))) {
            // Bill mode matches the text against both the bill number and the scan bill number and
            // concatenates both results, so the text can hit either field.
            List<Object> billNoIds = getBillIds(permOrgIds, text, "eafc_billno");
            if (CollectionUtils.isNotEmpty(billNoIds)) {
                ids.addAll(billNoIds);
            }
            List<Object> scanNoIds = getBillIds(permOrgIds, text, "eafc_scanbillno");
            if (CollectionUtils.isNotEmpty(scanNoIds)) {
                ids.addAll(scanNoIds);
            }

        } else {
            // Only text that is an optionally negative integer is tried as a voucher id, and the
            // unique id is tried only when the id lookup finds nothing. For example "123" first
            // matches id 123 and then eafc_uniqueid "123", while "V-01" skips both and goes
            // straight to the scan bill number.
            if (text.matches("-?\\d+")) {
                List<Object> voucherIds = getVoucherIds(permOrgIds, text, "id");
                if (CollectionUtils.isNotEmpty(voucherIds)) {
                    ids.addAll(voucherIds);
                } else {
                    List<Object> uniqueNoIds = getVoucherIds(permOrgIds, text, "eafc_uniqueid");
                    if (CollectionUtils.isNotEmpty(uniqueNoIds)) {
                        ids.addAll(uniqueNoIds);
                    }
                }
            }
            // In voucher mode the scan bill number lookup runs for every text, numeric or not, and
            // its ids are added alongside any id or unique id match.
            List<Object> scanNoIds = getVoucherIds(permOrgIds, text, "eafc_scanbillno");
            if (CollectionUtils.isNotEmpty(scanNoIds)) {
                ids.addAll(scanNoIds);
            }

        }
        // With no ids from any field the scan ends here with a tip, nothing is saved and the
        // search box keeps its text.
        if (ids.size() == 0) {
            this.getView().showTipNotification("未获取到数据");
            return;
        }
        // Loads the full records by primary key so saveData can copy their fields; the list is
        // then re-shown with the same per-mode filter that propertyChanged uses.
        if ("bill".equals(this.getModel().getValue("fpy_radiogroupfield"))) {
            DynamicObject[] billObjArray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(EAFC_BILL));
            saveData(billObjArray, pageId, EAFC_BILL, text);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qFilter = new QFilter("eafc_page_id", QCP.equals, pageId);
            QFilter billQFilter = new QFilter("eafc_billid", "!=", " ");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qFilter);
            qFilters.add(billQFilter);
            listFilterParameter.setQFilters(qFilters);
            showVoucherVolumeListForm(listFilterParameter);
        } else {
            DynamicObject[] voucherObjArray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(EAFC_VOUCHER));
            saveData(voucherObjArray, pageId, EAFC_VOUCHER, text);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qFilter = new QFilter("eafc_page_id", QCP.equals, pageId);
            QFilter voucherQFilter = new QFilter("eafc_billid", QCP.equals, " ");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qFilter);
            qFilters.add(voucherQFilter);
            listFilterParameter.setQFilters(qFilters);
            showVoucherVolumeListForm(listFilterParameter);
        }
        // The box is cleared only on this path; every early return above leaves the entered text
        // in place.
        Search eafcRightSerch = this.getControl("fpy_searchap");
        // 搜索框清空重置
        eafcRightSerch.setSearchKey("");
        // Refreshes the search control so the cleared key shows on the form.
        this.getView().updateView("fpy_searchap");
    }


    /**
     * Closes this form when a form it opened returns the string "close"; any other return data,
     * including null, is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String returnData = (String) closedCallBackEvent.getReturnData();
        if ("close".equals(returnData)) {
            this.getView().close();
        }
    }

    /**
     * Writes scan rows for the loaded records; sign picks the path and msg is stored as the cover
     * number in voucher mode. Bill records are handed one by one to getRelationVoucherId, which
     * saves its own rows, so both lists here are only filled on the voucher path.
     */
    public void saveData(DynamicObject[] objArray, String pageId, String sign, String msg) {
        List<DynamicObject> addList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();
        if (EAFC_BILL.equals(sign)) {
            List<Long> voucherIds = new ArrayList<>();
            List<String> objectIds = new ArrayList<>();
            for (DynamicObject billObj : objArray) {
                getRelationVoucherId(billObj, pageId);
            }

        } else if (EAFC_VOUCHER.equals(sign)) {
            // Each voucher looks up an existing scan row by voucher id with no page filter. A
            // voucher already scanned on another page therefore has its row updated and moved to
            // this page, and no second row is added.
            for (DynamicObject voucherObj : objArray) {
                QFilter qFilter = new QFilter("eafc_voucher_id", QCP.equals, voucherObj.getString("id"));
                DynamicObject scanVoucherObj = BusinessDataServiceHelper.loadSingle("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilter.toArray());
                if (StringUtil.isNotEmpty(scanVoucherObj)) {
                    // The single-space bill id marks the row as a voucher-mode scan for the list
                    // filters in propertyChanged and search.
                    DynamicObject updateObj = setScanVoucherObj(scanVoucherObj, voucherObj, pageId, msg, " ");
                    updateList.add(updateObj);
                } else {
                    DynamicObject newObj = setScanVoucherObj(BusinessDataServiceHelper.newDynamicObject("eafc_scan_voucher"), voucherObj, pageId, msg, " ");
                    addList.add(newObj);
                }
            }
        }
        // Updates are written before inserts, and each write is skipped when its list is empty, so
        // an empty objArray writes nothing.
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(addList)) {
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * After data binding, shows the embedded list for all scan rows of this page in both modes,
     * since only the page id filter is set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        String pageId = this.getView().getPageId();
        listFilterParameter.setFilter(new QFilter("eafc_page_id", QCP.equals, pageId));
        showVoucherVolumeListForm(listFilterParameter);
    }

    /**
     * Embeds the standard bos_list form into the eafc_volume_data_list container listing
     * eafc_scan_bill. It passes the opening form's source custom parameter on as page_source.
     */
    private void showBillVolumeListForm(ListFilterParameter listFilterParameter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_volume_data_list");
        Map<String, Object> params = new HashMap<>(4);
        params.put("page_source", this.getView().getFormShowParameter().getCustomParam("source"));
        lsp.setBillFormId("eafc_scan_bill");
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParams(params);
        this.getView().showForm(lsp);
    }

    /**
     * Same embedding, but listing eafc_scan_voucher, the entity every save path in this plugin
     * writes. Each call shows the list again in that container with the given filter.
     */
    private void showVoucherVolumeListForm(ListFilterParameter listFilterParameter) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_volume_data_list");
        Map<String, Object> params = new HashMap<>(4);
        params.put("page_source", this.getView().getFormShowParameter().getCustomParam("source"));
        lsp.setBillFormId("eafc_scan_voucher");
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCustomParams(params);
        this.getView().showForm(lsp);
    }

    /**
     * Returns primary keys of eafc_bill records whose property equals the text, whose
     * eafc_data_stauts is 1, 2 or 3 and whose eafc_isrel_voucher is "1". Results are limited to
     * the given orgs when that list is non-empty. With no match the result is an empty mutable
     * list.
     */
    public List<Object> getBillIds(List<Long> permOrgIds, String text, String property) {
        List<QFilter> qFilters = new ArrayList<>();
        // A null or empty org list adds no org filter, so bills of every org can match.
        if (CollectionUtils.isNotEmpty(permOrgIds)) {
            QFilter arcOrgFilter = new QFilter("eafc_arcorg", QCP.in, permOrgIds);
            qFilters.add(arcOrgFilter);
        }
        QFilter billNoFilter = new QFilter(property, QCP.equals, text);
        QFilter statusFilter = new QFilter("eafc_data_stauts", QCP.in, new String[]{"1", "2", "3"});
        QFilter relationVoucherFilter = new QFilter("eafc_isrel_voucher", QCP.equals, "1");
        qFilters.add(statusFilter);
        qFilters.add(billNoFilter);
        qFilters.add(relationVoucherFilter);
        DynamicObject[] billIdArray = BusinessDataServiceHelper.load("eafc_bill", "id", qFilters.toArray(new QFilter[0]));
        List<Object> billIdList = new ArrayList<>();
        if (ArrayUtils.isNotEmpty(billIdArray)) {
            List<Object> idList = Arrays.stream(billIdArray).map(item -> {
                return item.getPkValue();
            }).collect(Collectors.toList());
            billIdList.addAll(idList);
        }
        return billIdList;
    }

    /**
     * Returns primary keys of eafc_voucher records whose property equals the text and whose
     * eafc_data_stauts is "2". Results are limited by org the same way as in getBillIds.
     */
    public List<Object> getVoucherIds(List<Long> permOrgIds, String text, String property) {
        List<QFilter> qFilters = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(permOrgIds)) {
            QFilter arcOrgFilter = new QFilter("eafc_arcorg", QCP.in, permOrgIds);
            qFilters.add(arcOrgFilter);
        }
        QFilter voucherFilter;
        // The id column is compared as a Long, so search passes "id" only for text that passed its
        // integer check; other properties compare the raw string.
        if ("id".equals(property)) {
            voucherFilter = new QFilter(property, QCP.equals, Long.valueOf(text));
        } else {
            voucherFilter = new QFilter(property, QCP.equals, text);
        }
        QFilter statusFilter = new QFilter("eafc_data_stauts", QCP.equals, "2");
        qFilters.add(voucherFilter);
        qFilters.add(statusFilter);
        DynamicObject[] voucherIdArray = BusinessDataServiceHelper.load("eafc_voucher", "id", qFilters.toArray(new QFilter[0]));
        List<Object> voucherIdList = new ArrayList<>();
        if (ArrayUtils.isNotEmpty(voucherIdArray)) {
            voucherIdList = Arrays.stream(voucherIdArray).map(item -> {
                return item.getPkValue();
            }).collect(Collectors.toList());
        } else {
            // The no-match result is an immutable empty list; search only tests it with isNotEmpty
            // and reads it with addAll.
            voucherIdList = Collections.emptyList();
        }
        return voucherIdList;
    }

    /**
     * Copies the voucher's id, org, book type, period, type and number onto the scan row. It then
     * stamps the page id, cover number, bill id, scan type and current time, and returns the same
     * object it was given.
     */
    private DynamicObject setScanVoucherObj(DynamicObject scanVoucher, DynamicObject voucherObj, String pageId, String msg, String billId) {
        scanVoucher.set("eafc_voucher_id", voucherObj.getString("id"));
        scanVoucher.set("eafc_arcorg", voucherObj.getDynamicObject("eafc_arcorg"));
        scanVoucher.set("eafc_book_type", voucherObj.getDynamicObject("eafc_book_type"));
        scanVoucher.set("eafc_period_new", voucherObj.getString("eafc_period_new"));
        scanVoucher.set("eafc_voucher_type", voucherObj.getString("eafc_voucher_type"));
        scanVoucher.set("eafc_vouchernum", voucherObj.getString("eafc_vouchernum"));
        scanVoucher.set("eafc_coverno", msg);
        scanVoucher.set("eafc_page_id", pageId);
        scanVoucher.set("eafc_billid", billId);
        // Both a Date and a millisecond value are stored; getRelationVoucherId reads
        // eafc_time_millis in its sort when numbering bill-mode rows.
        scanVoucher.set("currenttime", new Date());
        scanVoucher.set("eafc_time_millis", System.currentTimeMillis());
        scanVoucher.set("eafc_scan_type", this.getModel().getValue("fpy_radiogroupfield"));
        // Counts the voucher-type rows already saved on this page. In voucher mode the serial
        // number is that count plus one: two saved rows give 3, and none gives 1. In bill mode no
        // serial number is set here.
        QFilter qFilter1 = new QFilter("eafc_page_id", QCP.equals, pageId);
        QFilter qFilter2 = new QFilter("eafc_scan_type", QCP.equals, "voucher");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter1);
        qFilters.add(qFilter2);
        DynamicObject[] data = BusinessDataServiceHelper.load("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilters.toArray(new QFilter[0]));
        if ("voucher".equals(this.getModel().getValue("fpy_radiogroupfield"))) {
            if (data == null || data.length == 0) {
                scanVoucher.set("eafc_volume_serial_no", 1);
            } else {
                scanVoucher.set("eafc_volume_serial_no", data.length + 1);
            }
        }
        return scanVoucher;
    }


    /**
     * For one bill, finds its related vouchers through eafc_voucher_bill and keeps those with
     * eafc_data_stauts "2" in the bill's eafc_arcorg. For each kept voucher it adds or updates a
     * scan row, with the voucher id as cover number and the bill id as eafc_billid. A tip is shown
     * when the bill has no relations or no qualifying voucher.
     */
    private void getRelationVoucherId(DynamicObject billObj, String pageId) {
        QFilter relationQFilter = new QFilter("eafc_billid", QCP.equals, billObj.getLong("id"));
        DynamicObject[] relationVoucherObj = BusinessDataServiceHelper.load("eafc_voucher_bill", "eafc_voucherid", relationQFilter.toArray());
        List<DynamicObject> updateList = new ArrayList<>();
        List<DynamicObject> addList = new ArrayList<>();
        if (ArrayUtils.isNotEmpty(relationVoucherObj)) {
            Object[] voucherIds = Arrays.stream(relationVoucherObj).map(item -> {
                return item.getLong("eafc_voucherid");
            }).toArray();
            List<QFilter> qfilters = new ArrayList<>();
            QFilter statusFilter = new QFilter("eafc_data_stauts", QCP.equals, "2");
            // Related vouchers count only if their archive org equals the bill's; those outside it
            // are dropped before any scan row is touched.
            QFilter arcOrgFilter = new QFilter("eafc_arcorg", QCP.equals, billObj.getDynamicObject("eafc_arcorg").getPkValue());
            QFilter qFilter = new QFilter("id", QCP.in, voucherIds);
            qfilters.add(statusFilter);
            qfilters.add(arcOrgFilter);
            qfilters.add(qFilter);
            DynamicObject[] voucherObjArray = BusinessDataServiceHelper.load("eafc_voucher", EafcUtil.getAllFieldSql("eafc_voucher"), qfilters.toArray(new QFilter[0]));
            if (ArrayUtils.isNotEmpty(voucherObjArray)) {
                for (DynamicObject object : voucherObjArray) {
                    QFilter qFilter1 = new QFilter("eafc_voucher_id", QCP.equals, object.getString("id"));
                    DynamicObject scanVoucher = BusinessDataServiceHelper.loadSingle("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilter1.toArray());
                    if (StringUtil.isNotEmpty(scanVoucher)) {
                        // A row scanned on another page is taken over by this page. A row already
                        // on this page shows a tip and returns at once, so none of this bill's
                        // collected rows are numbered or saved.
                        if (!pageId.equals(scanVoucher.getString("eafc_page_id"))) {
                            DynamicObject updateObj = setScanVoucherObj(scanVoucher, object, pageId, object.getString("id"), billObj.getString("id"));
                            updateList.add(updateObj);
                        } else {
                            String voucherNum = scanVoucher.getString("eafc_vouchernum");
                            String voucherType = scanVoucher.getString("eafc_voucher_type");
                            this.getView().showTipNotification("该单据关联的凭证【凭证字】:" + voucherType + " 【凭证号】:" + voucherNum + " 已存在，请勿重复操作！如您存在该凭证的纸质附件，请线下将纸质附件提交并与该凭证进行绑定。");
                            return;
                        }
                    } else {
                        DynamicObject newObj = setScanVoucherObj(BusinessDataServiceHelper.newDynamicObject("eafc_scan_voucher"), object, pageId, object.getString("id"), billObj.getString("id"));
                        addList.add(newObj);
                    }
                }
                // Numbers the new and moved rows after the bill-type rows already saved on this
                // page. Each row gets that count plus its position in mergeList plus one, with
                // adds ahead of updates; for example, 3 saved rows and two merged rows give 4 and
                // 5.
                if (CollectionUtils.isNotEmpty(addList) || CollectionUtils.isNotEmpty(updateList)) {
                    List<DynamicObject> mergeList = new ArrayList<>();
                    mergeList.addAll(addList);
                    mergeList.addAll(updateList);
                    QFilter qFilter1 = new QFilter("eafc_page_id", QCP.equals, pageId);
                    QFilter qFilter2 = new QFilter("eafc_scan_type", QCP.equals, "bill");
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(qFilter1);
                    qFilters.add(qFilter2);
                    DynamicObject[] data = BusinessDataServiceHelper.load("eafc_scan_voucher", EafcUtil.getAllFieldSql("eafc_scan_voucher"), qFilters.toArray(new QFilter[0]));
                    if (data == null || data.length == 0) {
                        mergeList.stream().sorted(Comparator.comparing(o ->
                                o.getLong("eafc_time_millis"))).forEach(o -> o.set("eafc_volume_serial_no", mergeList.indexOf(o) + 1));
                    } else {
                        mergeList.stream().sorted(Comparator.comparing(o ->
                                o.getLong("eafc_time_millis"))).forEach(o -> o.set("eafc_volume_serial_no", data.length + mergeList.indexOf(o) + 1));
                    }
                }

                // Inserts go before updates here, the reverse order of saveData; the serial
                // numbers are already set on the objects before either write.
                if (CollectionUtils.isNotEmpty(addList)) {
                    SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
                }
                if (CollectionUtils.isNotEmpty(updateList)) {
                    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                }
            } else {
                // Reached when related vouchers exist but none has status 2 and the bill's archive
                // org, so no scan row is written for this bill.
                this.getView().showTipNotification("单据所关联凭证都已组卷，请查看归档状态以及所属归档组织");
            }
        } else {
            this.getView().showTipNotification("单据未关联凭证");
        }
    }

}
