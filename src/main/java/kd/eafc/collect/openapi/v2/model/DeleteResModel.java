/*
 * Forms one row of a delete response by pairing a billid with the error message for it; the class
 * has no toString, so logging it prints only the default class-and-hash form.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * description: 删除（rest）响应结果
 *
 */
@ApiModel
public class DeleteResModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "对应xml里的billid")
    private String billid;

    @ApiParam(value = "错误信息")
    private String message;

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
