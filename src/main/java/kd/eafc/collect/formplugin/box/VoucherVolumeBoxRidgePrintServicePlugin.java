/*
 * Fills in the print data of voucher volumes for the box ridge layout. Each printed volume is
 * reloaded to copy its box and org, and one voucher type is taken from its vouchers. A QR text is
 * then written into eafc_save_location. Unlike the cover layout, this text uses the stored number
 * range as it is, and the org number is always loaded from eafc_arc_org.
 */
package kd.eafc.collect.formplugin.box;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.QueryUtil;

public class VoucherVolumeBoxRidgePrintServicePlugin extends AbstractPrintServicePlugin {
    private static final String SHOW_FILED_NAME_QR_CODE = "eafc_save_location";

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        List<DynamicObject> dataEntities = e.getDataEntities();
        // The check reads the entity type name of the first entity, not the data source name, and
        // decides for the whole list.
        if (CollectionUtils.isEmpty(dataEntities)
                || !"eafc_volume".equals(dataEntities.get(0).getDynamicObjectType().getName())) {
            return;
        }

        // 此处补充 eafc_box 字段值
        Map<Long, DynamicObject> volumesMap = QueryUtil.loadToMapById(e.getPkIds().toArray(),
                "eafc_volume",
                "id,eafc_arcorg.id,eafc_box");

        Map<Object, String> voucherTypeMap = getVoucherMap(e.getPkIds());

        for (int i = 0; i < dataEntities.size(); i++) {
            DynamicObject dynamicObject = dataEntities.get(i);
            DynamicObject volume = volumesMap.get(dynamicObject.getPkValue());
            dynamicObject.set("eafc_box", volume.get("eafc_box"));
            formatQrCode(dynamicObject,  voucherTypeMap.get(volume.getPkValue()), volume.getLong("eafc_arcorg.id"));
        }
    }

    private Map<Object, String> getVoucherMap(List<Object> pkIdList) {
        QFilter filter1 = new QFilter("eafc_volume_relationid","in", pkIdList);
        DynamicObject[] voucherArray = BusinessDataServiceHelper.load("eafc_voucher",
                "eafc_volume_relationid, eafc_voucher_type, eafc_archivenum, modifytime", new QFilter[]{filter1});

        // On a duplicate volume key the merge keeps the value seen first, so the voucher type
        // follows load order, not modify time.
        Map<Object, String> collect = Arrays.stream(voucherArray).collect(Collectors.toMap(
                item -> item.get("eafc_volume_relationid"),
                item -> item.getString("eafc_voucher_type"),
                (oldStr, newStr) -> oldStr));
        return collect;
    }

    private void formatQrCode(DynamicObject dynamicObject, Object voucherType, Object orgPkValue){
        // Runs one single-record load per printed volume to read the org number.
        String number = BusinessDataServiceHelper.loadSingle(orgPkValue, "eafc_arc_org").getString("number");
        Date startDate = dynamicObject.getDate("eafc_billdatestart");
        String startDateStr = DateUtils.format(startDate,"yyyy-MM-dd");
        Date endDate = dynamicObject.getDate("eafc_billdateend");
        String endDateStr = DateUtils.format(endDate,"yyyy-MM-dd");

        // Yields a string such as "A01、<start>~<end>、<type>、<range>", where the range is the raw
        // eafc_billnumrange value.
        String result = number + "、" + startDateStr + "~" + endDateStr + "、" +  voucherType + "、" + dynamicObject.get("eafc_billnumrange");
        dynamicObject.set(SHOW_FILED_NAME_QR_CODE, result);
    }
}
