/*
 * Maintains volumes after their files change. It moves files out and deletes volumes left empty,
 * copies volume data and numbers down to the contained base bills, renumbers the book sequence of
 * volumes sharing org, book type, business and period, and recomputes volume totals. File work
 * goes through VolumeUtil, and new volume numbers come from CustomArcMetaGenImpl through
 * VolumeUtil.getVolumeNo. Base bills link to a volume by eafc_volume_relationid and carry its
 * number in eafc_volume.
 */
package kd.eafc.common.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 案卷服务实现
 */
public class VolumeServiceImpl implements IVolumeService {

    private static final Log logger = LogFactory.getLog(VolumeServiceImpl.class);

    private static final String VOLUME = "eafc_volume";

    private static final String BASE_BILL = "eafc_base_bill";

    @Override
    public List<Object> splitFileAndBook(Collection<Long> fileIds) {
        // Uses data status "2" as the new status.
        return splitFileAndBook(fileIds, "2");
    }

    @Override
    public List<Object> splitFileAndBook(Collection<Long> fileIds, String newDataStatus) {
        List<Object> removed = new ArrayList<>();
        if (fileIds == null || fileIds.isEmpty()) {
            return removed;
        }
        // Volume ids are gathered before anything is moved, so those volumes can be checked for
        // emptiness afterwards.
        Set<Long> volumeIds = new HashSet<>();
        for (DynamicObject file : BusinessDataServiceHelper.load(BASE_BILL, "id,eafc_volume_relationid",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(fileIds))})) {
            if (file.getLong("eafc_volume_relationid") != 0L) {
                volumeIds.add(file.getLong("eafc_volume_relationid"));
            }
        }
        // 逐个处理：已归档等不能移出的文件跳过，不影响其他文件
        for (Long fileId : fileIds) {
            try {
                // One id per call, so an EafcVolumeException rejects just that file. Other
                // exceptions are not caught and stop the loop.
                VolumeUtil.splitFileAndBookNotSupport(java.util.Collections.singletonList(fileId), newDataStatus, false);
                removed.add(fileId);
            } catch (EafcVolumeException e) {
                logger.info("文件移出案卷失败:" + fileId + "," + e.getMessage());
            }
        }
        // 卷内文件全部移出后，案卷自动删除（删除操作同时解绑盒号、更新册号）
        List<Object> emptyVolumeIds = new ArrayList<>();
        // Every touched volume is checked, including those whose files failed to move;
        // VolumeUtil.isEmptyVolume decides emptiness.
        for (Long volumeId : volumeIds) {
            if (VolumeUtil.isEmptyVolume(volumeId)) {
                emptyVolumeIds.add(volumeId);
            }
        }
        if (!emptyVolumeIds.isEmpty()) {
            DynamicObject[] volumes = BusinessDataServiceHelper.load(emptyVolumeIds.toArray(),
                    kd.bos.entity.EntityMetadataCache.getDataEntityType(VOLUME));
            kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("delete", VOLUME, volumes,
                    kd.bos.dataentity.OperateOption.create());
        }
        // Only successfully moved ids are returned, in the iteration order of fileIds.
        return removed;
    }

    @Override
    public void updateVolumeFileInfo(CategoryScheme categoryScheme, Object param, DynamicObject volume, DynamicObject org,
                                     DynamicObject bookType, DynamicObject business) {
        // An unsaved volume has no linked files to update.
        Object volumeId = volume.getPkValue();
        if (volumeId == null) {
            return;
        }
        // Files with data status 9 are left alone.
        DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId), new QFilter("eafc_data_stauts", "!=", "9")});
        if (files.length == 0) {
            return;
        }
        // The category comes from the business. Org, book type and category are overwritten only
        // when given, while the volume number is always copied, blank or not.
        DynamicObject category = business == null ? null : business.getDynamicObject("eafc_category");
        for (DynamicObject file : files) {
            if (org != null) {
                file.set("eafc_arcorg", org);
            }
            if (bookType != null) {
                file.set("eafc_book_type", bookType);
            }
            if (category != null) {
                file.set("eafc_basedatafield", category);
            }
            file.set("eafc_volume", volume.getString("eafc_eafc_volume"));
        }
        // The changes reach storage through VolumeUtil.syncBaseBillData.
        VolumeUtil.syncBaseBillData(files);
    }

    @Override
    public void updateVolumesNumInfo(DynamicObject[] volumes) {
        if (volumes == null) {
            return;
        }
        ICustomArcMetaGen metaGen = new CustomArcMetaGenImpl();
        for (DynamicObject volume : volumes) {
            // Only a blank number is generated; an existing number is kept and still pushed to the
            // files.
            if (StringUtil.isBlank(volume.getString("eafc_eafc_volume"))) {
                volume.set("eafc_eafc_volume", VolumeUtil.getVolumeNo(metaGen, volume));
            }
            Object volumeId = volume.getPkValue();
            // A volume without a key has no files yet, so it only gets a number; the in-memory
            // volume is not saved here.
            if (volumeId == null || (volumeId instanceof Long && (Long) volumeId == 0L)) {
                continue;
            }
            DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, "id,eafc_volume",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)});
            List<DynamicObject> changed = new ArrayList<>();
            // Only files whose number differs are synced; with three files of which two already
            // match, one is sent.
            for (DynamicObject file : files) {
                if (!StringUtil.equals(file.getString("eafc_volume"), volume.getString("eafc_eafc_volume"))) {
                    file.set("eafc_volume", volume.getString("eafc_eafc_volume"));
                    changed.add(file);
                }
            }
            VolumeUtil.syncBaseBillData(changed);
        }
    }

    @Override
    public void updateVolumesBookInfo(DynamicObject[] volumes, boolean isSave) {
        if (volumes == null || volumes.length == 0) {
            return;
        }
        Set<Object> currentIds = new HashSet<>();
        for (DynamicObject volume : volumes) {
            currentIds.add(volume.getPkValue());
        }
        // The first volume with each cycleKey stands for its group, and one query and one
        // renumbering run per group.
        Map<String, DynamicObject> cycles = new LinkedHashMap<>();
        for (DynamicObject volume : volumes) {
            cycles.putIfAbsent(cycleKey(volume), volume);
        }
        for (DynamicObject sample : cycles.values()) {
            Date[] yearRange = VolumeUtil.getDateYearStartAndEnd(sample.getDate("eafc_year") == null ? new Date() : sample.getDate("eafc_year"));
            // Stored volumes match on org, book type, business, the sample's calendar year (the
            // current year when it has none), a status other than 9, and whichever of month,
            // quarter and half-year the sample has set.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(
                    new QFilter("eafc_arcorg", "=", refId(sample, "eafc_arcorg")),
                    new QFilter("eafc_eafc_book_type", "=", refId(sample, "eafc_eafc_book_type")),
                    new QFilter("eafc_eafc_business", "=", refId(sample, "eafc_eafc_business")),
                    new QFilter("eafc_year", ">=", yearRange[0]), new QFilter("eafc_year", "<=", yearRange[1]),
                    new QFilter("eafc_volume_stauts", "!=", "9")));
            for (String cycleField : new String[]{"eafc_month", "eafc_quarter", "eafc_halfyear"}) {
                String value = sample.getString(cycleField);
                if (StringUtil.isNotBlank(value)) {
                    filters.add(new QFilter(cycleField, "=", value));
                }
            }
            DynamicObject[] stored = BusinessDataServiceHelper.load(VOLUME, "id,eafc_book,eafc_book_total,eafc_book_show,eafc_book_total_show,createtime",
                    filters.toArray(new QFilter[0]));
            List<DynamicObject> members = new ArrayList<>();
            // Passed-in volumes are removed from the stored set so that the in-memory copies are
            // counted instead; on delete this keeps them out of the count.
            for (DynamicObject volume : stored) {
                if (!currentIds.contains(volume.getPkValue())) {
                    members.add(volume);
                }
            }
            // Only these stored volumes are saved here. The passed-in volumes get their new book
            // fields in memory and are left for the caller to save.
            List<DynamicObject> saveOthers = new ArrayList<>(members);
            if (isSave) {
                for (DynamicObject volume : volumes) {
                    if (cycleKey(volume).equals(cycleKey(sample))) {
                        members.add(volume);
                    }
                }
            }
            // The order keeps existing book numbers, puts volumes without one (0 or below) last,
            // and breaks ties by creation time with null last. On save, stored books 1 and 3 plus
            // a new volume with 0 become 1, 2, 3 with total 3. Deleting book 2 of 1, 2, 3 leaves 1
            // and 3, renumbered 1, 2 with total 2.
            members.sort(Comparator.comparingInt((DynamicObject o) -> o.getInt("eafc_book") <= 0 ? Integer.MAX_VALUE : o.getInt("eafc_book"))
                    .thenComparing(o -> o.getDate("createtime"), Comparator.nullsLast(Comparator.naturalOrder())));
            int total = members.size();
            for (int i = 0; i < total; i++) {
                DynamicObject volume = members.get(i);
                volume.set("eafc_book", i + 1);
                volume.set("eafc_book_total", total);
                volume.set("eafc_book_show", String.valueOf(i + 1));
                volume.set("eafc_book_total_show", String.valueOf(total));
            }
            if (!saveOthers.isEmpty()) {
                SaveServiceHelper.save(saveOthers.toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    public void updateVolumeInfo(List<Long> volumeIds) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        for (DynamicObject volume : BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                new QFilter[]{new QFilter("id", "in", volumeIds)})) {
            // Each volume is loaded with all fields and recomputed by
            // VolumeUtil.refreshVolumeFileInfo.
            VolumeUtil.refreshVolumeFileInfo(volume);
        }
    }

    /**
     * The key combines org, book type, business, year, month, quarter and half-year. Volumes with
     * equal keys are renumbered together, and a blank field counts as its own value.
     */
    private static String cycleKey(DynamicObject volume) {
        Date year = volume.getDate("eafc_year");
        return refId(volume, "eafc_arcorg") + "|" + refId(volume, "eafc_eafc_book_type") + "|" + refId(volume, "eafc_eafc_business")
                + "|" + (year == null ? "" : kd.eafc.common.util.DateUtils.getYear(year)) + "|" + StringUtil.defaultString(volume.getString("eafc_month"))
                + "|" + StringUtil.defaultString(volume.getString("eafc_quarter")) + "|" + StringUtil.defaultString(volume.getString("eafc_halfyear"));
    }

    /**
     * Unlike the generator's refId, this one reads the property without a containsKey check.
     * Anything other than a reference with a numeric key, or a number, becomes 0.
     */
    private static Long refId(DynamicObject obj, String key) {
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
