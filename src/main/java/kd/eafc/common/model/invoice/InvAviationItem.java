package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 航空运输电子客票行程单航段分录
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_aviation")
public class InvAviationItem {

    /** 出发站 */
    @DataEntityProperty(value = "departure_station")
    private Object departureStation;

    /** 到达站 */
    @DataEntityProperty(value = "arrival_station")
    private Object arrivalStation;

    /** 承运人 */
    @DataEntityProperty(value = "carrier")
    private Object carrier;

    /** 航班号 */
    @DataEntityProperty(value = "flight_num")
    private Object flightNum;

    /** 座位等级 */
    @DataEntityProperty(value = "seat_class")
    private Object seatClass;

    /** 日期 */
    @DataEntityProperty(value = "flight_date")
    private Object flightDate;
}
