/*
 * Archives the volumes referenced by formal archives once an audit or agree operation on those
 * archives has completed. onPreparePropertys delegates to EafcUtil.addFields to extend the fields
 * loaded for the operation. afterExecuteOperationTransaction handles both operation keys the same
 * way: it reloads the archives by id and passes them to pushArchiveData. That method turns each
 * non-blank volume id in the archives' entryentity rows into an eafc_volume object carrying only
 * its id. It then runs the quick_volume_archive operation on all of them in one call.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.util.EafcUtil;

/**
 * @description: 正式档案插件
 */
public class FormalArchiveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType billEntityType = this.billEntityType;
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] objects = e.getDataEntities();
        // Any other operation key leaves the volumes untouched.
        if("audit".equals(optKey)){
            List<Long> ids = Arrays.stream(objects).map(item -> item.getLong("id")).collect(Collectors.toList());
            // Reloading by id reads the archives with their stored fields and entry rows instead
            // of relying on the operation's data entities.
            DynamicObject[] archives = BusinessDataServiceHelper.load(ids.toArray(), EafcFormalArchiveConstant.DT);
            pushArchiveData(archives);
        }else if("agree".equals(optKey)){
            List<Long> ids = Arrays.stream(objects).map(item -> item.getLong("id")).collect(Collectors.toList());
            DynamicObject[] archives = BusinessDataServiceHelper.load(ids.toArray(), EafcFormalArchiveConstant.DT);
            pushArchiveData(archives);
        }
    }

    /**
     * 归档数据下推至卷内时自动归档
     * @param archives 档案数据
     * */
    private void pushArchiveData(DynamicObject[] archives) {
        List<DynamicObject> volumes = new ArrayList<>();
        for(DynamicObject dynamicObject : archives){
            DynamicObjectCollection volumeCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject volume : volumeCollection){
                String volumeId = volume.getString("fpy_eafc_volume_id");
                if (volumeId == null || volumeId.trim().isEmpty()) {
                    continue;
                }
                DynamicObject volumeDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
                // The id is trimmed before parsing, so surrounding spaces are accepted, but any
                // other non-numeric text throws NumberFormatException.
                volumeDynamicObject.set("id",Long.valueOf(volumeId.trim()));
                volumes.add(volumeDynamicObject);
            }
        }
        // The operation is still invoked with an empty array when no volume ids were found, and a
        // volume listed in two rows appears twice.
        OperationServiceHelper.executeOperate("quick_volume_archive", "eafc_volume", volumes.toArray(new DynamicObject[0]), OperateOption.create());
    }
}
