package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * 增值税发票商品明细分录
 * <p>字段名为报文（驼峰）属性名，注解值为实体属性。</p>
 */
@DataEntity(value = "eafc_inv_items")
public class InvGoodsItem {

    /** 货物或应税劳务名称 */
    @DataEntityProperty(value = "goods_name")
    private Object goodsName;

    /** 规格型号 */
    @DataEntityProperty(value = "spec_model")
    private Object specModel;

    /** 单位 */
    @DataEntityProperty(value = "unit")
    private Object unit;

    /** 数量 */
    @DataEntityProperty(value = "num")
    private Object num;

    /** 单价 */
    @DataEntityProperty(value = "unit_price")
    private Object unitPrice;

    /** 金额 */
    @DataEntityProperty(value = "detail_amount")
    private Object detailAmount;

    /** 税率 */
    @DataEntityProperty(value = "tax_rate")
    private Object taxRate;

    /** 税额 */
    @DataEntityProperty(value = "tax_amount")
    private Object taxAmount;
}
