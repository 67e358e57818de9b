/*
 * Wraps the ArchiveReqItemModel entries of one archive call; params has no @NotBlank or size
 * constraint, so validation accepts a null or empty list.
 */
package kd.eafc.collect.openapi.v2.model;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * description: 归档请求模型参数
 *
 */
@ApiModel
public class ArchiveReqModel {
    @ApiParam(value = "归档记录item", required = true)
    private List<ArchiveReqItemModel> params;

    public List<ArchiveReqItemModel> getParams() {
        return params;
    }

    public void setParams(List<ArchiveReqItemModel> params) {
        this.params = params;
    }
}
