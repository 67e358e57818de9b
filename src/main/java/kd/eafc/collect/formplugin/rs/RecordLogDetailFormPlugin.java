/*
 * Shows the detail of one archive record that the caller passes in through custom parameters: the
 * serialized record, a type flag and a batch number. Before binding, the record's dimension
 * decides which panels are visible and which of the three bill lists are filtered by batch number.
 * The lists that should show nothing are given a filter on id 0. After binding, the volume list
 * selects its first row. Clicking a row in that list narrows the volume-file list to that volume,
 * and clicking a row in the volume entry grid rebuilds the volume-file entry from voucher and bill
 * queries.
 */
package kd.eafc.collect.formplugin.rs;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;

/**
 * <p>
 * 日志详情页面plugin
 * </p>
 */
public class RecordLogDetailFormPlugin extends AbstractFormPlugin implements RowClickEventListener, ListRowClickListener {

	private static final Log log = LogFactory.getLog(RecordLogDetailFormPlugin.class);

	private static final String VOL_ENTRY = "eafc_vol_entry";
	private static final String VOL_FILE_ENTRY = "eafc_vol_file_entry";
	private static final String FILE_ENTRY = "eafc_file_entry";

	/**
	 * Keys of the three embedded bill lists: volumes, files inside a volume, and loose files.
	 */
	private static final String BILLLISTAP_VOL = "eafc_billlistap_vol";
	private static final String BILLLISTAP_VOLF = "eafc_billlistap_volf";
	private static final String BILLLISTAP_F = "eafc_billlistap_f";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object source = e.getSource();

		// The null check skips the selection when the form has no control with this key; otherwise
		// row 0 of the volume list is marked selected once data is bound.
		BillList volBillList = getView().getControl(BILLLISTAP_VOL);
		if (volBillList != null) {
			volBillList.selectRows(0);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Only the close item is handled; any other toolbar key falls through and does nothing
		// here.
		if ("eafc_close".equals(itemKey)) {
			getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = getView().getFormShowParameter();
		if ("CUS_TYPE_RECORD_LOG_WATCH_DETAIL".equals(showParameter.getCustomParam("CUS_TYPE"))) {
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		FormShowParameter showParameter = getView().getFormShowParameter();
		// The filters below are only set when the form was opened by the watch-detail operation in
		// RecordSaveListPlugin, which also supplies CUS_DyObj and CUS_BATCH_NUM.
		if ("CUS_TYPE_RECORD_LOG_WATCH_DETAIL".equals(showParameter.getCustomParam("CUS_TYPE"))) {

			// Requires the CUS_DyObj parameter to be present, because the record is rebuilt from
			// it.
			DynamicObject dyObj = getRecordSaveDyObj();
			String dimension = dyObj.getString("eafc_dimension");
			String billNo = dyObj.getString("billno");

			BillList billListVol = getView().getControl(BILLLISTAP_VOL);
			BillList billListVolf = getView().getControl(BILLLISTAP_VOLF);
			BillList billListF = getView().getControl(BILLLISTAP_F);

			// For the VAR_1 dimension, the file panel is hidden and only the volume list is
			// filtered by batch. The volume-file list starts on the id-0 filter until a volume row
			// is clicked (see listRowClick).
			if (EafcRecordSaveConstant.Dimension.VAR_1.getValue().equals(dimension)) {
				getView().setVisible(false, "eafc_file_entry_ap");
				billListVol.setQueryFilterParameter(getBilllistapVolFilter());
				billListVolf.setQueryFilterParameter(getBilllistapNullFilter());
				billListF.setQueryFilterParameter(getBilllistapNullFilter());
			} else if (EafcRecordSaveConstant.Dimension.VAR_2.getValue().equals(dimension)) {
				getView().setVisible(false, "eafc_vol_file_entry_ap","eafc_vol_entry_ap");
				billListF.setQueryFilterParameter(getBilllistapFfilter());
				billListVol.setQueryFilterParameter(getBilllistapNullFilter());
				billListVolf.setQueryFilterParameter(getBilllistapNullFilter());
			}
		}


	}

	/**
	 * Builds a filter that matches only rows whose id equals 0. It is used to keep a list on a
	 * fixed, id-0-only query instead of its default query.
	 */
	private FilterParameter getBilllistapNullFilter() {
		FilterParameter filterParameter = new FilterParameter();
		FormShowParameter showParameter = getView().getFormShowParameter();
		QFilter qFilter = new QFilter("id", "=", 0L);
		filterParameter.setFilter(qFilter);
		return filterParameter;
	}

	/**
	 * The batch number comes from CUS_BATCH_NUM, which the caller fills with the record's billno,
	 * so the list shows rows whose billno equals that batch.
	 */
	private FilterParameter getBilllistapVolFilter() {
		FilterParameter filterParameter = new FilterParameter();
		FormShowParameter showParameter = getView().getFormShowParameter();
		String batchNum = (String) showParameter.getCustomParam("CUS_BATCH_NUM");
		QFilter qFilter = new QFilter("billno", "=", batchNum);
		filterParameter.setFilter(qFilter);
		return filterParameter;
	}

	/**
	 * Adds the volume to the batch condition. For example, volume id 42 yields billno = batch AND
	 * eafc_rel_volume_id = 42.
	 */
	private FilterParameter getBilllistapVolfFilter(Long volumeId) {
		FilterParameter filterParameter = new FilterParameter();
		FormShowParameter showParameter = getView().getFormShowParameter();
		String batchNum = (String) showParameter.getCustomParam("CUS_BATCH_NUM");
		QFilter qFilter = new QFilter("billno", "=", batchNum);
		qFilter.and(new QFilter("eafc_rel_volume_id", "=", volumeId));
		filterParameter.setFilter(qFilter);
		return filterParameter;
	}

	/**
	 * Builds the same batch-number condition as the volume filter, applied to the file list.
	 */
	private FilterParameter getBilllistapFfilter() {
		FilterParameter filterParameter = new FilterParameter();
		FormShowParameter showParameter = getView().getFormShowParameter();
		String batchNum = (String) showParameter.getCustomParam("CUS_BATCH_NUM");
		QFilter qFilter = new QFilter("billno", "=", batchNum);
		filterParameter.setFilter(qFilter);
		return filterParameter;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar toolbar = getView().getControl("eafc_toolbarap");
		toolbar.addItemClickListener(this);

		BillList billListVol = getView().getControl(BILLLISTAP_VOL);
		billListVol.addListRowClickListener(this);

		EntryGrid volEntryGrid = getView().getControl(VOL_ENTRY);
		volEntryGrid.addRowClickListener(this);
	}

	/**
	 * 获取归档记录表单数据对象
	 */
	public DynamicObject getRecordSaveDyObj() {
		FormShowParameter showParameter = getView().getFormShowParameter();
		String base64 = (String) showParameter.getCustomParam("CUS_DyObj");
		// Deserializes with EafcRecordSaveConstant.DT, the same type RecordSaveListPlugin uses to
		// serialize, and takes the first element of the result.
		Object[] deserialize = DynamicObjectSerializeUtil.deserialize(base64, EafcRecordSaveConstant.DT);
		DynamicObject dyObj = (DynamicObject) deserialize[0];
		return dyObj;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
		Control control = (Control) evt.getSource();
		// Only clicks on the volume entry grid rebuild the volume-file entry; other grids are
		// ignored.
		if ("eafc_vol_entry".equals(control.getKey())) {
			DynamicObjectCollection volEntrys = this.getModel().getEntryEntity("eafc_vol_entry");
			if (!volEntrys.isEmpty()) {
				// The volume-file entry is cleared first, so that rows from a previously clicked
				// volume do not stay alongside the new ones.
				DynamicObjectCollection volFileEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("eafc_vol_file_entry");
				volFileEntrys.clear();
				// The clicked row index selects the volume entry directly; its primary key links
				// the voucher and bill rows below.
				DynamicObject volEntry = volEntrys.get(row);
				String voucherSql = "eafc_archivenum,eafc_volume_serial_no,eafc_file_code,eafc_file_sign,eafc_voucher_type";
				// Vouchers whose eafc_volume_relationid equals the volume entry's key become
				// volume-file rows, carrying their voucher type as business type.
				DynamicObjectCollection query = QueryServiceHelper.query("eafc_voucher", voucherSql, new QFilter("eafc_volume_relationid", "=", volEntry.getPkValue()).toArray());
				query.forEach(dynamicObject -> {
					DynamicObject volFileEntry = volFileEntrys.addNew();
					volFileEntry.set("eafc_vol_seq_vfe", dynamicObject.get("eafc_volume_serial_no"));
					volFileEntry.set("eafc_archivenum_vfe", dynamicObject.get("eafc_archivenum"));
					volFileEntry.set("eafc_code_vfe", dynamicObject.get("eafc_file_code"));
					volFileEntry.set("eafc_file_sign_vfe", dynamicObject.get("eafc_file_sign"));
					volFileEntry.set("eafc_business_type_vfe", dynamicObject.get("eafc_voucher_type"));
				});

				String fileSql = "eafc_archivenum,eafc_volume_serial_no,eafc_file_code,eafc_file_sign";
				// Base bills of the same volume are appended next, excluding those whose business
				// number is PZ. Their business type is set to null.
				DynamicObjectCollection queryFile = QueryServiceHelper.query("eafc_base_bill", fileSql, new QFilter("eafc_volume_relationid", "=", volEntry.getPkValue()).and("eafc_business.number", "!=", "PZ").toArray());
				queryFile.forEach(dynamicObject -> {
					DynamicObject volFileEntry = volFileEntrys.addNew();
					volFileEntry.set("eafc_vol_seq_vfe", dynamicObject.get("eafc_volume_serial_no"));
					volFileEntry.set("eafc_archivenum_vfe", dynamicObject.get("eafc_archivenum"));
					volFileEntry.set("eafc_code_vfe", dynamicObject.get("eafc_file_code"));
					volFileEntry.set("eafc_file_sign_vfe", dynamicObject.get("eafc_file_sign"));
					volFileEntry.set("eafc_business_type_vfe", null);
				});
				// The entry cache is updated first and then the view, so that the grid shows the
				// rebuilt rows.
				this.getModel().updateEntryCache(volFileEntrys);
				this.getView().updateView("eafc_vol_file_entry");
			}
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Only the volume list drives the volume-file list; rows with no current selection are
		// skipped.
		if (BILLLISTAP_VOL.equals(key)) {
			ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
			if (selectedRow != null) {
				Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
				String billNo = selectedRow.getBillNo();

				// The volume log row is looked up by the clicked primary key, and its eafc_pkid is
				// read as the volume id.
				DynamicObject recordQuery = QueryServiceHelper.queryOne("eafc_arc_record_vol_log", "eafc_pkid",
						new QFilter("id", "=", primaryKeyValue).toArray());

				Long volumeId = recordQuery.getLong("eafc_pkid");
				// A volume id of 0 leaves the volume-file list on its previous filter. Otherwise
				// the list gets the batch-plus-volume filter and refreshData reloads it.
				if(volumeId != 0L) {
					BillList billListVolf = getView().getControl(BILLLISTAP_VOLF);
					billListVolf.setQueryFilterParameter(getBilllistapVolfFilter(volumeId));
					billListVolf.refreshData();
				}
			}

		}
	}
}
