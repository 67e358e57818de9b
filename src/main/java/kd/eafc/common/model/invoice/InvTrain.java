package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 铁路电子客票分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_train")
public class InvTrain extends InvoiceBase {

    /** 车次 */
    @DataEntityProperty(value = "train_num")
    private Object trainNum;

    /** 电子客票号 */
    @DataEntityProperty(value = "sequence_no")
    private Object sequenceNo;

    /** 乘车人 */
    @DataEntityProperty(value = "passenger_name")
    private Object passengerName;

    /** 乘车日期 */
    @DataEntityProperty(value = "travel_date")
    private Object travelDate;

    /** 出发站 */
    @DataEntityProperty(value = "station_geton")
    private Object stationGetOn;

    /** 到达站 */
    @DataEntityProperty(value = "station_getoff")
    private Object stationGetOff;

    /** 席别 */
    @DataEntityProperty(value = "seat")
    private Object seat;

    /** 行程明细（报文数组） */
    @DataEntityProperty(value = "items")
    private Object items1;
}
