/*
 * At the start of the operation transaction, passes the operated entities to
 * DoReverseArchiveService for reverse archiving along dimension constant VAR_2. This happens only
 * for the operation key reverse_archive.
 */
package kd.eafc.collect.opplugin.sort;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.service.DoReverseArchiveService;

/**
 * 整理文件操作插件：按件反归档
 */
public class SortFileOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Any other key gets only the superclass handling. The literal is compared first, so a
		// null key does not throw.
		if ("reverse_archive".equals(e.getOperationKey())) {
			DoReverseArchiveService service = new DoReverseArchiveService(EafcRecordSaveConstant.Dimension.VAR_2);
			service.doReverse(e.getDataEntities());
		}
	}
}
