/*
 * Keeps the in-volume serial numbers of scan voucher records gapless after deletes, and opens the
 * volume form for the selected records. Before a delete, beforeDoOperation caches each distinct
 * page id and scan type of the doomed rows under indexed page-cache keys plus a count. After a
 * successful delete, afterDoOperation copies each pair into the "pageId" and "type" keys that
 * refreshSerialNo reads, then renumbers that group. The "eafc_on_volume" toolbar item checks that
 * the selected records' vouchers share one eafc_arcorg and book type, then opens a modal volume
 * form. That form's close callback refreshes the list, which is ordered by currenttime descending.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.MultiFieldsSortEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.enums.FileVolumeRelEnum;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.EafcUtil;

/**
 * 
 * 描述：已编扫描凭证plugin
 *
 */
public class ScanVolumeVoucherListPlugin extends LicenseListPlugin {

    private static final String CLOSE_BACK_SCAN_VOLUME = "CLOSE_BACK_SCAN_VOLUME";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //删除时进行缓存
        if (args.getSource()instanceof Delete) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Object[] pkIds = listSelectedData.getPrimaryKeyValues();
            // Every selected row is read, so a multi-row delete caches each distinct page and scan
            // type. The values must be cached here because the records are gone by
            // the time afterDoOperation runs.
            DynamicObject[] deleteObjs = BusinessDataServiceHelper.load(pkIds,
                (DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_scan_voucher"));
            IPageCache pageCache = this.getPageCache();
            // Lists from Arrays.asList compare by element, so contains drops repeats: two deleted
            // rows on page P with type voucher yield one group. Each key index is groups.size()
            // read before the add, so keys run pageId0/type0 up to pageId(n-1)/type(n-1) with no
            // gaps, as the loop in afterDoOperation expects.
            List<List<String>> groups = new ArrayList<>();
            for (DynamicObject deleteObj : deleteObjs) {
                List<String> group = Arrays.asList(deleteObj.getString("eafc_page_id"),
                    deleteObj.getString("eafc_scan_type"));
                if (!groups.contains(group)) {
                    pageCache.put("pageId" + groups.size(), group.get(0));
                    pageCache.put("type" + groups.size(), group.get(1));
                    groups.add(group);
                }
            }
            // groupCount bounds the loop in afterDoOperation; when nothing distinct is collected
            // it is stored as 0, so no renumbering follows.
            pageCache.put("groupCount", String.valueOf(groups.size()));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only eafc_on_volume has an action here; every other key gets just the parent handling
        // done by super.
        switch (key) {
        case "eafc_on_volume"://上卷
            loadVolumeBox();
            break;
        default:
            break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Renumbering runs only for the delete operation key and only when it succeeded, so a
        // failed delete leaves serial numbers untouched.
        if (args.getOperateKey().equals("delete") && args.getOperationResult().isSuccess()) {
            IPageCache pageCache = this.getPageCache();
            String groupCount = pageCache.get("groupCount");
            int count = groupCount == null ? 0 : Integer.parseInt(groupCount);
            for (int i = 0; i < count; i++) {
                // refreshSerialNo reads only the unindexed pageId and type keys, so each cached
                // pair must be copied there before the call; groups are renumbered one at a time
                // in cache order.
                pageCache.put("pageId", pageCache.get("pageId" + i));
                pageCache.put("type", pageCache.get("type" + i));
                refreshSerialNo();
            }
        }
    }

    /**
     * 
     * 描述：删除之后刷新已扫描数据的卷内顺序号
     */
    public void refreshSerialNo() {
        IPageCache pageCache = this.getPageCache();
        // Reads the page id cached for the group being renumbered. It is always one from the last
        // delete on this page.
        QFilter qFilter = new QFilter("eafc_page_id", QCP.equals, pageCache.get("pageId"));
        DynamicObject[] scanObj = BusinessDataServiceHelper.load("eafc_scan_voucher",
            EafcUtil.getAllFieldSql("eafc_scan_voucher"), new QFilter[] {qFilter });
        // No records left on the page means there is nothing to renumber or save.
        if (scanObj == null || scanObj.length == 0) {
            return;
        }
        Map<String, List<DynamicObject>> eafcScanType =
            Arrays.stream(scanObj).collect(Collectors.groupingBy(o -> o.getString("eafc_scan_type")));
        // One counter starting at 1 runs through the sorted stream; for example, remaining
        // vouchers with eafc_time_millis 300, 100, 200 get serial numbers 3, 1, 2.
        AtomicInteger index = new AtomicInteger(1);
        // Any cached type other than "voucher", including null, renumbers the "bill" group
        // instead; records of other scan types on the page keep their numbers.
        if ("voucher".equals(pageCache.get("type"))) {
            List<DynamicObject> voucherList = eafcScanType.getOrDefault("voucher", Collections.emptyList());
            if (!voucherList.isEmpty()) {
                voucherList.stream().sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis")))
                        .forEach(o -> o.set("eafc_volume_serial_no", index.getAndIncrement()));
                // The whole loaded page array is saved; the renumbered list holds the same objects
                // as scanObj, so the new numbers go with it.
                SaveServiceHelper.update(scanObj);
            }
        } else {
            List<DynamicObject> billList = eafcScanType.getOrDefault("bill", Collections.emptyList());
            if (!billList.isEmpty()) {
                billList.stream().sorted(Comparator.comparing(o -> o.getLong("eafc_time_millis")))
                        .forEach(o -> o.set("eafc_volume_serial_no", index.getAndIncrement()));
                SaveServiceHelper.update(scanObj);
            }
        }
    }

    
    /**
     * 
     * 描述：已编扫描凭证上卷
     */
    private void loadVolumeBox() {
    	ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
    	if(CollectionUtils.isEmpty(selectedRows)) {
    	getView().showTipNotification("请选择一条记录！");
            return;
    	}
    	// 校验所选数据是否来自同一个组织、同一账簿类型
    	Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
    	QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        DynamicObject[] scanValues = BusinessDataServiceHelper.load("eafc_scan_voucher",
            EafcUtil.getAllFieldSql("eafc_scan_voucher"), new QFilter[] {qFilter});
        // Each scan record points to its voucher through eafc_voucher_id; the checks below run on
        // those voucher records, not on the scan rows.
        List<Long> svIds =
            Arrays.stream(scanValues).map(o -> o.getLong("eafc_voucher_id")).collect(Collectors.toList());
        QFilter qFilter1 = new QFilter("id", QCP.in, svIds);
    	DynamicObject[] values = BusinessDataServiceHelper.load("eafc_voucher",
    			"id,eafc_period,eafc_arcorg.id,org.id,eafc_book_type.id,eafc_business.number,eafc_business.id",
    			new QFilter[] {qFilter1});
         Set<String> dateSet=new HashSet<>();
    	 // The first voucher's eafc_arcorg value is the reference every later voucher must match.
    	 String arcorg = values[0].getString("eafc_arcorg");
    	  for(DynamicObject value :values) {
    		  Date period = value.getDate("eafc_period");
    		  Long arcOrgId = value.getLong("eafc_arcorg.id");//档案组织
    		  Long bookTypeId = value.getLong("eafc_book_type.id");//账簿类型
    		  Long businessId=value.getLong("eafc_business.id");//三级分类
    		  String businessCode = value.getString("eafc_business.number");
    		  if(!Objects.equals(arcorg, value.getString("eafc_arcorg"))) {
    			 // "请选择同一组织内的凭证！"
    			  getView().showTipNotification("请选择同一组织内的凭证！");
       	         return;
    		  }
    		  // Each check returns on the first voucher that fails, so the form opens only when
    		  // every voucher passes all of them.
    		  if(arcOrgId==0) {
    			  //"归档组织不可为空！"
    			  getView().showTipNotification("归档组织不可为空！");
                  return;
    		  }
    		  if(bookTypeId==0) {
    			  //"账簿类型不可为空！"
    			  getView().showTipNotification("账簿类型不可为空！");
    			  return;
    		  }
    		  if(businessId==0) {
    			  //"三级分类不可为空！"
    			  getView().showTipNotification("三级分类不可为空！");
    			  return;
    		  }
    		  if(period==null) {
    			  //"期属不可为空！"
    			  getView().showTipNotification("期属不可为空！");
    			  return;
    		  }
    		  StringBuilder unique=new StringBuilder();
    		  Calendar  calendar   = Calendar.getInstance();
    		  calendar.setTime(period);
    		  String sar=calendar.getWeekYear()+""+calendar.get(Calendar.MONTH);
    		  unique.append("_").append(arcOrgId).append("_").append(bookTypeId);
    		 // The key joins eafc_arcorg.id and eafc_book_type.id, e.g. "_10_5". The first voucher
    		 // adds the only entry; a later one with "_10_6" is added, the size becomes 2 and the
    		 // launch stops, while repeats of "_10_5" fail the add and pass.
    		 if(dateSet.add(unique.toString())&&dateSet.size()>1) {
    			 // "所选数据组织、账簿类型不一致！"
    			 getView().showTipNotification("所选数据组织、账簿类型不一致！");
   	             return;
    		 }
    	  }

    	  if (selectedRows.getPrimaryKeyValues() != null && selectedRows.getPrimaryKeyValues().length > 0) {
    		  // Voucher ids are gathered again from the selected scan records and passed to the
    		  // form together with the scan ids themselves.
    		  DynamicObject[] vouchers = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),(DynamicObjectType) EntityMetadataCache.getDataEntityType("eafc_scan_voucher"));
    		  List<Long> voucherIds = new ArrayList<>();
    		  for(DynamicObject voucher : vouchers) {
    			  voucherIds.add(voucher.getLong("eafc_voucher_id"));
    		  }
    		// 创建弹框
    		  BillShowParameter billShowParameter = new BillShowParameter();
    		  // The volume form id comes from FileVolumeRelEnum's mapping for "eafc_voucher"; the
    		  // form opens as a modal new bill whose custom params carry the input type, voucher
    		  // ids, scan ids and the scanVolume flag.
    		  FileVolumeRelEnum volumeRelEnum = FileVolumeRelEnum.getEnumByFileFormId("eafc_voucher");
    		  billShowParameter.setFormId(volumeRelEnum.getVolumeFormId());
    		  billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    		  billShowParameter.setStatus(OperationStatus.ADDNEW);
    		  billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_add");
    		  billShowParameter.setCustomParam("PARAMS_IDS", voucherIds);
    		  billShowParameter.setCustomParam("selectScanIds", selectedRows.getPrimaryKeyValues());
    		  billShowParameter.setCustomParam("scanVolume", true);
    		  // The action id lets closedCallBack recognise this form's close and refresh the
    		  // list.
    		  billShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_BACK_SCAN_VOLUME));
    		  getView().showForm(billShowParameter);
    	  }else{
    		  getView().showTipNotification("请选择一条记录！");
    	  }

    }

    @Override
    public void setMultiSortFields(MultiFieldsSortEvent evt) {
        super.setMultiSortFields(evt);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        //按 currenttime 倒序
        args.setOrderBy("currenttime desc");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the volume form opened by loadVolumeBox triggers the refresh; the action id is
        // compared ignoring case.
        if (CLOSE_BACK_SCAN_VOLUME.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

}
