package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 铁路电子客票（退票）分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_train_refund")
public class InvTrainRefund extends InvoiceBase {

    /** 电子客票号 */
    @DataEntityProperty(value = "sequence_no")
    private Object sequenceNo;

    /** 乘车人 */
    @DataEntityProperty(value = "passenger_name")
    private Object passengerName;

    /** 退票费 */
    @DataEntityProperty(value = "refund_amount")
    private Object refundAmount;
}
