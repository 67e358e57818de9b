package kd.eafc.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开通用表单的服务
 */
public interface OpenCommonFormService {

    /**
     * 查看档案（案卷/文件）所在的库房位置
     */
    void openShelfLocationForm(AbstractFormPlugin plugin, DynamicObject archiveObj);
}
