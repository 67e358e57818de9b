/*
 * When the form is created, opens two embedded lists. A volume list with custom parameter menu
 * "collect" goes into "eafc_flexpanelap", and a catalogue file list goes into
 * "eafc_eafc_flexpanelap", so both are visible together.
 */
package kd.eafc.collect.formplugin.archivenum;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 案卷和资料切换列表
 *
 */
public class VolumeAListPlugin extends AbstractListPlugin implements RowClickEventListener {
    private static final String ORG_LIST_PAGE_CACHE = "org_list_pageid";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The volume list is requested first, then the file list.
        initVolumeList();
        initVolumeFileList();
    }

    private void initVolumeList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_volume_layout");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_flexpanelap");
        lsp.setCustomParam("menu","collect");
        lsp.setShowTitle(true);
        this.getView().showForm(lsp);
    }
    private void initVolumeFileList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_cataloguefile_inh");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.getOpenStyle().setTargetKey("eafc_eafc_flexpanelap");
        lsp.setShowTitle(true);
        this.getView().showForm(lsp);
    }
}
