/*
 * Scheduled job that fetches should-collect data for the previous month. It stops early when the
 * API configuration check fails or when no book types are found. Otherwise it maps each book type
 * number to the set of archive organisation numbers allocated to it and calls
 * ShouldCollectDataHelper.fetchData once per book type.
 */
package kd.eafc.collect.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.common.util.DateUtils;

/**
 * @description: 获取应归数据
 */
public class ShouldCollectFetchTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(ShouldCollectFetchTask.class);

    /**
     * Business type passed to every fetch; it is fixed at 1 and nothing here changes it.
     */
    private Integer businessType = 1;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("获取应归数据任务开始,map=" + map);
        // 检查应归的API配置
        if (!ShouldCollectDataHelper.checkAPIConfig()) {
            logger.info("没有设置api的相关配置，任务结束");
            return;
        }
        // 获取当前会计期间的上个月
        String period = DateUtils.getLastMonth();

        Map<String, Set<String>> arcOrgBookTypeMap = getArcOrgBookTypeMap();
        if (arcOrgBookTypeMap.isEmpty()) {
            logger.info("没有机构数据，任务结束");
            return;
        }

        // Each call gets a one-element book-type set with all organisations of that type, plus an
        // empty list and null in the other slots.
        arcOrgBookTypeMap.forEach((bookTypeNumber, arcOrgNumbers) -> {
            Set<String> bookTypeNumbers = new HashSet<>(1);
            bookTypeNumbers.add(bookTypeNumber);
            // 获取应归数据
            ShouldCollectDataHelper.fetchData(period, Collections.emptyList(), arcOrgNumbers, bookTypeNumbers, null, businessType);
        });

        logger.info("获取应归数据任务结束");
    }

    private Map<String, Set<String>> getArcOrgBookTypeMap() {
        // Queries every book type with an empty filter; each result row pairs one book type number
        // with one allocated archive organisation number.
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_book_type", "number,eafc_allocate_org.eafc_arcorg.number", new QFilter[]{});
        // Example: rows (B1,O1), (B1,O2) and (B2,O1) group to B1 -> {O1,O2} and B2 -> {O1}; a
        // repeated pair collapses in the set.
        return data.stream()
                .collect(Collectors.groupingBy(v -> v.getString("number"),
                        Collectors.mapping(k -> k.getString("eafc_allocate_org.eafc_arcorg.number"), Collectors.toSet())));
    }
}
