/*
 * Holds the id of one category scheme and the org and book-type scope it was chosen for, and reads
 * the scheme's entry rows through getRows. Lookups by business id or business number scan those
 * rows one by one and wrap the first match into a ManagementStandard or CategorySchemeRow that
 * carries the same scope. getSortDynamicObjectCollection reorders the same rows so every parent
 * precedes its children. No lookup ever writes back to the database.
 */
package kd.eafc.common.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 分类方案：the tree rows of one eafc_category_manager and the management standards of its
 * business rows. Only ids are serialized (page cache); the rows are loaded again on first use.
 */
public class CategoryScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务类型行的类别类型
     */
    public static final String TYPE_BUSINESS = "eafc_business_type";

    private final Long schemeId;

    private final Long arcOrgId;

    private final Long bookTypeId;

    /**
     * Filled once by getRows and never refreshed, so entry rows edited after the first lookup stay
     * unseen by this instance.
     */
    private transient DynamicObjectCollection rows;

    public CategoryScheme(Long schemeId, Long arcOrgId, Long bookTypeId) {
        this.schemeId = schemeId;
        this.arcOrgId = arcOrgId;
        this.bookTypeId = bookTypeId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    /**
     * 业务的管理标准（取自该业务的方案行）；null when the scheme has no row for the business
     */
    public ManagementStandard getManagementStandard(Long busId) {
        DynamicObject row = getCategoryDyObjByBusId(busId);
        if (row == null) {
            return null;
        }
        return new ManagementStandard(arcOrgId, bookTypeId, busId, row);
    }

    /**
     * 业务的分类方案行；null when the scheme has no row for the business
     */
    public CategorySchemeRow getCategorySchemeRowByBusId(Long busId) {
        DynamicObject row = getCategoryDyObjByBusId(busId);
        if (row == null) {
            return null;
        }
        return new CategorySchemeRow(arcOrgId, bookTypeId, busId, row);
    }

    /**
     * 业务（eafc_business_type 的 id）对应的方案行；null when there is none
     */
    public DynamicObject getCategoryDyObjByBusId(Long busId) {
        // A null or zero id is rejected up front because rows without a business type could also
        // read 0 from eafc_category.id and would otherwise match.
        if (busId == null || busId == 0L) {
            return null;
        }
        for (DynamicObject row : getRows()) {
            if (busId.longValue() == row.getLong("eafc_category.id")) {
                return row;
            }
        }
        return null;
    }

    /**
     * 业务编码对应的方案行；null when there is none
     */
    DynamicObject getCategoryDyObjByBusNum(String busNum) {
        for (DynamicObject row : getRows()) {
            // The non-zero id check skips rows without a business type before their number is
            // compared; busNum must not be null, since equals is called on it.
            if (row.getLong("eafc_category.id") != 0L && busNum.equals(row.getString("eafc_category.number"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 方案行，父节点在前：a depth-first walk from the root rows (pid blank or "0"), children in
     * entry order; rows whose parent is missing follow at the end (they stay out of the menu tree).
     */
    public DynamicObjectCollection getSortDynamicObjectCollection() {
        DynamicObjectCollection all = getRows();
        Map<String, List<DynamicObject>> children = new HashMap<>();
        List<DynamicObject> roots = new ArrayList<>();
        for (DynamicObject row : all) {
            String pid = row.getString("pid");
            // Both a blank pid and "0" mark a top-level row.
            if (StringUtils.isBlank(pid) || "0".equals(pid)) {
                roots.add(row);
            } else {
                children.computeIfAbsent(pid, k -> new ArrayList<>()).add(row);
            }
        }
        // Rows are tracked by identity rather than by DynamicObject equality, and the set also
        // stops a loop of pid links from recursing forever.
        Set<DynamicObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> sorted = new ArrayList<>(all.size());
        for (DynamicObject root : roots) {
            walk(root, children, seen, sorted);
        }
        // Picks up rows never reached from a root: a row with pid "7" where no row has id "7" is
        // appended after all root subtrees, followed by its own children.
        for (DynamicObject row : all) {
            if (!seen.contains(row)) {
                walk(row, children, seen, sorted);
            }
        }
        // A new collection of the same row objects, typed like the entry and given no parent.
        return new DynamicObjectCollection(all.getDynamicObjectType(), null, sorted);
    }

    private static void walk(DynamicObject row, Map<String, List<DynamicObject>> children, Set<DynamicObject> seen,
                             List<DynamicObject> sorted) {
        // add returns false for an already placed row, so each row appears once even when it is
        // listed under several paths.
        if (!seen.add(row)) {
            return;
        }
        sorted.add(row);
        // Children were grouped by the pid text, so the parent's id is read as a string to match
        // those keys.
        List<DynamicObject> subs = children.get(row.getString("id"));
        if (subs != null) {
            for (DynamicObject sub : subs) {
                walk(sub, children, seen, sorted);
            }
        }
    }

    private DynamicObjectCollection getRows() {
        if (rows == null) {
            DynamicObjectCollection loaded = null;
            // When defaultScheme found no scheme the id is null, and no load is attempted.
            if (schemeId != null && schemeId != 0L) {
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, CategoryManagerHelper.ENTITY);
                if (scheme != null) {
                    loaded = scheme.getDynamicObjectCollection(CategoryManagerHelper.ENTRY);
                }
            }
            // An empty collection is stored as well, so a missing scheme is not loaded again on
            // later lookups.
            rows = loaded == null ? new DynamicObjectCollection() : loaded;
        }
        return rows;
    }
}
