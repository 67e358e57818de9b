package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 二手车销售统一发票分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_usedcar")
public class InvUsedCar extends InvoiceBase {

    /** 卖方 */
    @DataEntityProperty(value = "saler_name")
    private Object salerName;

    /** 买方 */
    @DataEntityProperty(value = "buyer_name")
    private Object buyerName;

    /** 车牌号 */
    @DataEntityProperty(value = "license_plate")
    private Object licensePlate;

    /** 车架号 */
    @DataEntityProperty(value = "vehicle_no")
    private Object vehicleNo;
}
