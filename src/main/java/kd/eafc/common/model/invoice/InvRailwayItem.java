package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 铁路电子客票行程分录
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_railway")
public class InvRailwayItem {

    /** 车次 */
    @DataEntityProperty(value = "train_num")
    private Object trainNum;

    /** 出发站 */
    @DataEntityProperty(value = "station_geton")
    private Object stationGetOn;

    /** 到达站 */
    @DataEntityProperty(value = "station_getoff")
    private Object stationGetOff;

    /** 席别 */
    @DataEntityProperty(value = "seat")
    private Object seat;

    /** 票价 */
    @DataEntityProperty(value = "fare")
    private Object fare;
}
