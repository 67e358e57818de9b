/*
 * Opens a volume's voucher tree inside this form when a row of the entryentity grid is clicked.
 * registerListener hooks the grid's row clicks to entryRowClick, which reads the clicked row's
 * fpy_eafc_volume_id and passes a non-blank id to getCachePageId. That method looks up a child
 * page id stored per volume through PageUtils. Only when none is stored does it show
 * eafc_voucher_tree_dyform in the fpy_eafc_advconchildpanel container, and it then stores the new
 * page's id under the volume id.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 正式档案表单插件
 */
public class FormalArchiveFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        // The grid may be absent from the form layout, in which case no row-click handling is set
        // up.
        if(grid != null){
            grid.addRowClickListener(this);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case "entryentity":
                int rowIndex = evt.getRow();
                showVolumeInFileList(rowIndex);
                break;
            default:
        }
    }
    /** 卷内文件列表显示 */
    private void showVolumeInFileList(int rowIndex){
        String volumeId = (String)this.getModel().getValue("fpy_eafc_volume_id",rowIndex);
        if(StringUtil.isNotBlank(volumeId)){
            this.getCachePageId(volumeId);
        }
    }

    public void getCachePageId(String volumeId){
        String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), volumeId);
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("eafc_voucher_tree_dyform");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        String batchNum = (String) getModel().getValue("billno");
        String billstatus = (String) getModel().getValue("billstatus");
        // When a page id is already stored for this volume nothing is shown, so clicking the same
        // row again does not open a second copy.
        if(StringUtils.isBlank(pageId)){
            //未打开目标页面
            lsp.setCustomParam("CUS_TYPE", "CUS_TYPE_TREE_VOLUME_VIEW");//运行场景
            // CUS_ID needs the volume id as a number, so a non-numeric id throws
            // NumberFormatException here.
            lsp.setCustomParam("CUS_ID", Long.parseLong(volumeId));
            lsp.setStatus(OperationStatus.EDIT);
            lsp.getOpenStyle().setTargetKey("fpy_eafc_advconchildpanel");
            lsp.setShowTitle(false);
            this.getView().showForm(lsp);
            PageUtils.putChildPageIdCache(this.getView(), lsp.getPageId(), volumeId);
        }
    }
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }
}
