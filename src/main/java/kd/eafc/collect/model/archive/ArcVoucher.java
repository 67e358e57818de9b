package kd.eafc.collect.model.archive;

import kd.eafc.common.model.invoice.annotation.DataEntity;

/**
 * 手工采集归档的记账凭证：ArcVoucherServiceImpl reads the entity id from the annotation.
 */
@DataEntity(value = "eafc_voucher")
public class ArcVoucher {
}
