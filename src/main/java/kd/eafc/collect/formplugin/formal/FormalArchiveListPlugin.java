/*
 * Adjusts the archive list's toolbar to the bill status the list was opened for, and before a
 * delete resets the status of every volume referenced by the selected archives. afterCreateNewData
 * reads the billstatus custom parameter that FormalArchiveTabFormPlugin passes when it opens this
 * list, and hides the buttons that do not apply to that status. beforeDoOperation routes the
 * delete operation key to deleteArchiveData. That method loads the selected archives, gathers
 * volume ids from their entry rows, and saves those volumes with status VAR_2 and a new modify
 * time.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 正式档案列表插件
 */
public class FormalArchiveListPlugin extends AbstractCommonListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String status = (String) getView().getFormShowParameter().getCustomParam("billstatus");
        // A list opened without the parameter keeps every toolbar item visible.
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // Each status hides its own set of items, and a status matching none of the three changes
        // nothing.
        if (status.equals(EafcFormalArchiveConstant.Billstatus.VAR_A.getValue())) {
            getView().setVisible(false,
                    "tblcheck","fpy_baritemap","fpy_baritemap1");
        }else if (status.equals(EafcFormalArchiveConstant.Billstatus.VAR_B.getValue())) {
            getView().setVisible(false,
                    "tblsubmit","tbldel");
        }else if (status.equals(EafcFormalArchiveConstant.Billstatus.VAR_C.getValue())) {
            getView().setVisible(false,
                    "tblsubmit","tbldel","tblcheck","fpy_baritemap1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            case "delete":
                // The volume update runs in the before-operation event, ahead of the delete
                // itself.
                deleteArchiveData();
                break;
            default:
        }
    }
    /**
     * 删除档案数据
     * */
    private void deleteArchiveData(){
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        // Loads the full archive objects by the primary keys of the selected rows so that their
        // entryentity rows can be read.
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load(primaryKeyValues, EafcFormalArchiveConstant.DT);
        //已勾选卷内ids
        List<Long> volumeIds = new ArrayList<>();
        for(DynamicObject dynamicObject : borrowApplies){
            DynamicObjectCollection volumeCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject volume : volumeCollection){
                // Each non-blank entry row's volume id must parse as a long; a repeated id only repeats a
                // value in the IN filter.
                String volumeId = volume.getString("fpy_eafc_volume_id");
                if (StringUtils.isBlank(volumeId)) {
                    continue;
                }
                volumeIds.add(Long.valueOf(volumeId));
            }
        }
        // Only id, status and modify time are loaded, which are the fields read or changed below;
        // ids with no matching volume are simply absent from the result.
        DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume",
                "id,eafc_volume_stauts,modifytime",
                new QFilter("id", "in",volumeIds).toArray());
        // When no volumes are found, no update is sent.
        if(volumesLoad.length > 0){
            Arrays.stream(volumesLoad).forEach(item -> {
                item.set("eafc_volume_stauts",EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
                item.set("modifytime",new Date());
            });
            SaveServiceHelper.update(volumesLoad);
        }
    }
}
