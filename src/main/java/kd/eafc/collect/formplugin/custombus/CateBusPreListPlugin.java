/*
 * Archive preview list plugin built on AbstractPreListPlugin. It supplies empty business and
 * archive column lists and adjusts each row's operation column. While rows are packaged, the
 * viewvoucher item is hidden on any row that has no related voucher, which is looked up through
 * BusRelationHelper with relation type "PZ". The click and before-operation handlers only call the
 * base class.
 */
package kd.eafc.collect.formplugin.custombus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.eafc.collect.formplugin.pre.list.AbstractPreListPlugin;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.helper.BusRelationHelper;

/**
 * 表单插件 : 档案预览外层插件
 * 
 *
 */
public class CateBusPreListPlugin extends AbstractPreListPlugin {

	@Override
	protected List<String> getBussinessColumn() {
		// A new empty list is returned on each call, so this plugin contributes no business
		// columns.
		return new ArrayList<>();
	}

	@Override
	protected List<String> getArchiveColumn() {
		return new ArrayList<>();
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only operation column cells carry a list of OperationColItem as their format value.
		if (e.getSource() instanceof ListOperationColumnDesc) {
			DynamicObject rowData = e.getRowData();
			List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();

			for (OperationColItem operationColItem : operationColItems) {
				if ("viewvoucher".equalsIgnoreCase(operationColItem.getOperationKey())) {
					// 查凭证
					List<ArcBaseDto> voucherIds = this.queryVoucher(rowData.getLong("id"));
					if (voucherIds.size() == 0) {
						operationColItem.setVisible(false);
					}
				}
			}
		}
	}

	private List<ArcBaseDto>  queryVoucher(Long id) {
		// Looks up the direct parents of this single id under relation type "PZ".
		List<ArcBaseDto>  relDirectParent = BusRelationHelper.getRelDirectParent(Collections.singletonList(id), "PZ");
		return relDirectParent;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

}
