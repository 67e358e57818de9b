package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 航空运输电子客票行程单分表
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_air")
public class InvAir extends InvoiceBase {

    /** 电子客票号码 */
    @DataEntityProperty(value = "eticket_no")
    private Object eticketNo;

    /** 印刷序号 */
    @DataEntityProperty(value = "print_num")
    private Object printNum;

    /** 旅客姓名 */
    @DataEntityProperty(value = "passenger_name")
    private Object passengerName;

    /** 乘机日期 */
    @DataEntityProperty(value = "travel_date")
    private Object travelDate;

    /** 票价 */
    @DataEntityProperty(value = "fare")
    private Object fare;

    /** 燃油附加费 */
    @DataEntityProperty(value = "fuel_surcharge")
    private Object fuelSurcharge;

    /** 民航发展基金 */
    @DataEntityProperty(value = "civil_aviation_fund")
    private Object civilAviationFund;

    /** 航段明细（报文数组） */
    @DataEntityProperty(value = "items")
    private Object items1;
}
