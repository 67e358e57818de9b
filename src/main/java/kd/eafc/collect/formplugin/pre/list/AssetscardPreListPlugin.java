/*
 * Supplies the asset card list's four business column keys and eight archive column keys to its
 * parent list plugin.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.list.events.ListHyperLinkClickEvent;

public class AssetscardPreListPlugin extends AbstractPreListPlugin{
    @Override
    protected List<String> getBussinessColumn() {
        return Lists.newArrayList(
                "eafc_assetscard_code",
                "eafc_assetscard_name",
                "eafc_assetscard_subj_code",
                "eafc_assetscard_subj_name"
        );
    }

    @Override
    protected List<String> getArchiveColumn() {
        return Lists.newArrayList(
                "eafc_file_code",
                "eafc_file_sign",
                "eafc_file_way",
                "eafc_entity_status",
                "eafc_encrypt_type",
                "eafc_storage_period",
                "eafc_open_log",
                "eafc_fexpire_time");
    }


    /**
     * Only delegates, so link-click handling stays entirely with the parent.
     */
    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
    }
}
