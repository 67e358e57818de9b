/*
 * Shows the file path from the src custom parameter in the eafc_iframeap frame through the
 * attachment preview URL, after FileUtils.getRealPath converts it; without src the frame is left
 * unset.
 */
package kd.eafc.collect.formplugin.rs;

import java.util.EventObject;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.common.util.FileUtils;

/**
 * 归档总册预览页面
 */
public class RecordtabFormPlugin extends AbstractFormPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        Object src = this.getView().getFormShowParameter().getCustomParams().get("src");
        IFrame iframeCtrl = (IFrame)this.getView().getControl("eafc_iframeap");
        if (src != null) {
            iframeCtrl.setSrc("attachment/preview.do?path=" + FileUtils.getRealPath(src.toString()));
        }
    }

}
