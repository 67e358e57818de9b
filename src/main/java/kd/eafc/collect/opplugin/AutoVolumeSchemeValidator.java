/*
 * Validates scheme records for the save, audit and enable operations and leaves other operation
 * keys unchecked. Save first checks required fields and entry rows for each record, and hands the
 * records that pass the required-field checks to the uniqueness check. Audit runs the uniqueness
 * check on records whose enable value equals Enable.VAR_1, and enable runs it on all records. The
 * uniqueness check groups records by archive org, book type and business type ids. It loads the
 * stored schemes of each group through AutoVolumeHelper and flags conflicts among batch and stored
 * schemes by control strategy.
 */
package kd.eafc.collect.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.eafc.common.constant.collect.EafcAutovolumeSchemeConstant;
import kd.eafc.common.helper.AutoVolumeHelper;

/**
 * @description: 自动组卷方案校验器
 */
public class AutoVolumeSchemeValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = this.getOperateKey();
        if ("save".equals(opKey)) {
            checkSave();
        }else if ("audit".equals(opKey)) {
            checkAssagin(null,false);
        }else if ("enable".equals(opKey)) {
            checkAssagin(null,true);
        }
    }

    /**
     * 判断是否违反唯一控制
     */
    private void checkAssagin(List<ExtendedDataEntity> whiteDataEntity, boolean isEnable) {
        // A null list means the whole operation batch is checked; save passes its own list of
        // records that cleared the field checks.
        ExtendedDataEntity[] dataEntities = null;
        if (whiteDataEntity == null) {
            dataEntities = this.getDataEntities();
        } else {
            dataEntities = whiteDataEntity.toArray(new ExtendedDataEntity[0]);
        }

        List<ExtendedDataEntity> dataEntitieList = Arrays.stream(dataEntities).collect(Collectors.toList());
        //立即启用
        List<ExtendedDataEntity> enableEnt = null;
        // Enable checks every record in the batch whatever its enable field holds; audit and save
        // keep only records whose enable value equals Enable.VAR_1.
        if(isEnable){
            enableEnt = dataEntitieList;
        }else{
            //审核、保存
            enableEnt = dataEntitieList.stream().filter(item -> EafcAutovolumeSchemeConstant.Enable.VAR_1.getValue().equals(item.getDataEntity().getString("enable"))).collect(Collectors.toList());
        }
        // Collected over all groups, so a VAR_5 record conflicts with any other VAR_5 record in
        // the batch, not only with those sharing its organization, book type and business type.
        List<ExtendedDataEntity> curAllShare = enableEnt.stream().filter(item -> EafcAutovolumeSchemeConstant.Ctrlstrategy.VAR_5.getValue().equals(item.getDataEntity().getString("ctrlstrategy"))).collect(Collectors.toList());
        List<DynamicObject> curAllShareList = curAllShare.stream().map(item -> item.getDataEntity()).collect(Collectors.toList());
        // 组织 账簿 分类
        Map<String, List<ExtendedDataEntity>> dataMap = enableEnt.stream().collect(Collectors.groupingBy(ent -> {
            DynamicObject item = ent.getDataEntity();
            // The key joins the three reference ids with hyphens, e.g. ids 10, 20 and 30 give
            // "10-20-30"; records share a group only when all three match.
            return  item.getString("eafc_arcorg.id") + "-" + item.getString("eafc_book_type.id") + "-" +  item.getString("eafc_business_type.id");
        }));

        Set<String> dataKeys = dataMap.keySet();
        for (String dataKey : dataKeys) {
            List<ExtendedDataEntity> dataEntitys = dataMap.get(dataKey);
            // All records in a group share the three ids, so the first one supplies them for
            // loading that group's stored schemes.
            ExtendedDataEntity dataEntityFirst  = dataEntitys.get(0);
            DynamicObject dataObj = dataEntityFirst.getDataEntity();
            DynamicObject[] schemes = AutoVolumeHelper.getSchemes(dataObj.getLong("eafc_arcorg.id"), dataObj.getLong("eafc_book_type.id"),
                    dataObj.getLong("eafc_business_type.id"), true);
            //当前全局共享数据和数据库数据对比
            List<DynamicObject> schAllShare = Arrays.stream(schemes).filter(item -> EafcAutovolumeSchemeConstant.Ctrlstrategy.VAR_5.getValue().equals(item.getString("ctrlstrategy"))).collect(Collectors.toList());
            // VAR_2 and VAR_1 count as one class here: a record with either conflicts with any
            // other record in the group holding either.
            List<String> fpDataList = Arrays.asList(EafcAutovolumeSchemeConstant.Ctrlstrategy.VAR_2.getValue(), EafcAutovolumeSchemeConstant.Ctrlstrategy.VAR_1.getValue());
            for (ExtendedDataEntity dataEntity : dataEntitys) {
                // Other VAR_5 schemes are counted from the batch-wide list plus this group's
                // stored VAR_5 schemes; comparing by id keeps a record from clashing with itself
                // or its stored copy.
                if (EafcAutovolumeSchemeConstant.Ctrlstrategy.VAR_5.getValue().equals(dataEntity.getDataEntity().getString("ctrlstrategy")) && Stream.concat(curAllShareList.stream(), schAllShare.stream()).filter(item -> item.getLong("id") != dataEntity.getDataEntity().getLong("id")).count() > 0) {
                    //不能存在一条以上的全局共享数据
                    addErrorMessage(dataEntity, "不能存在一条以上的全局共享数据");
                }

                // Another VAR_7 scheme in the same group, from the batch or from storage, makes
                // a VAR_7 entity fail.
                if (EafcAutovolumeSchemeConstant.Ctrlstrategy.VAR_7.getValue().equals(dataEntity.getDataEntity().getString("ctrlstrategy")) && Stream.concat(dataEntitys.stream().map(ExtendedDataEntity::getDataEntity), Arrays.stream(schemes)).filter(item -> item.getLong("id") != dataEntity.getDataEntity().getLong("id") && EafcAutovolumeSchemeConstant.Ctrlstrategy.VAR_7.getValue().equals(item.getString("ctrlstrategy"))).count() > 0) {
                    //相同的组织,账簿类型和分类不能存在一条以上的私有数据
                    addErrorMessage(dataEntity, "相同的组织,账簿类型和分类不能存在一条以上的私有数据");
                }

                // Same rule as the VAR_7 check above, but over batch and stored schemes whose
                // strategy is in fpDataList.
                if (fpDataList.contains(dataEntity.getDataEntity().getString("ctrlstrategy")) && Stream.concat(dataEntitys.stream().map(ExtendedDataEntity::getDataEntity), Arrays.stream(schemes)).filter(item -> item.getLong("id") != dataEntity.getDataEntity().getLong("id") &&fpDataList.contains(item.getString("ctrlstrategy"))).count() > 0) {
                    //相同的组织,账簿类型和分类不能存在一条以上的分配的数据
                    addErrorMessage(dataEntity, "相同的组织,账簿类型和分类不能存在一条以上的分配的数据");
                }
            }

        }
    }

    /**
     * 保存时校验
     */
    private void checkSave() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<ExtendedDataEntity> whiteDataEntity = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            dynamicObject.getLong("id");
            dynamicObject.getLong("eafc_arcorg.id");
            dynamicObject.getLong("eafc_book_type.id");
            dynamicObject.getLong("eafc_business_type.id");
            dynamicObject.getString("enable");
            // Required checks run in order and stop at the first failure, so a record reports at
            // most one of these messages.
            if (dynamicObject.getDynamicObject("eafc_arcorg") == null) {
                addErrorMessage(dataEntity, "请录入归档组织");
            } else if (dynamicObject.getDynamicObject("eafc_book_type") == null) {
                addErrorMessage(dataEntity, "请录入主账簿");
            } else if (dynamicObject.getDynamicObject("eafc_business_type") == null) {
                addErrorMessage(dataEntity, "请录入适用分类");
            } else if (dynamicObject.getDynamicObjectCollection("eafc_sort_entryentity").isEmpty()) {
                addErrorMessage(dataEntity, "请录入卷(册)内排序规则");
            }else if (dynamicObject.getDynamicObjectCollection("eafc_entryentity").isEmpty() && dynamicObject.getBoolean("eafc_is_auto_pack_vol")) {
                addErrorMessage(dataEntity, "请录入自动组卷(册)规则");
            }else {
                if(!dynamicObject.getDynamicObjectCollection("eafc_entryentity").isEmpty() && dynamicObject.getBoolean("eafc_is_auto_pack_vol")){
                    DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
                    for(DynamicObject entry : entrys){
                        String archCondition = entry.getString("eafc_arch_condition");
                        // Every rule entry whose condition is not ArchCondition.VAR_1 needs
                        // sub-entry rows; each empty one adds its own message.
                        if(!EafcAutovolumeSchemeConstant.ArchCondition.VAR_1.getValue().equals(archCondition)){
                            DynamicObjectCollection archCol = entry.getDynamicObjectCollection("eafc_subentryentity");
                            if(archCol.isEmpty()){
                                addErrorMessage(dataEntity, "明细维度设置不能为空!");
                            }
                        }
                    }
                }

                // Reached even if a detail message was just added, so such records still take part
                // in the uniqueness check.
                whiteDataEntity.add(dataEntity);
            }
        }
        // isEnable is false here, so only records whose enable value equals Enable.VAR_1 are
        // checked for uniqueness on save.
        checkAssagin(whiteDataEntity,false);
    }
}
