/*
 * Carries the archive organizations the user may access, plus a default organization;
 * PermCollection keeps one of these in the page cache for each page.
 */
package kd.eafc.common.dto.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 当前用户有权限的档案组织及默认档案组织
 */
public class HasEafcPermOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 有权限的档案组织 */
    private List<Long> hasPermOrgs = new ArrayList<>();

    /** 默认档案组织；没有有权组织时为空 */
    private DynamicObject defaultOrg;

    /**
     * Empty list by default; it is null only if setHasPermOrgs was given null.
     */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public DynamicObject getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(DynamicObject defaultOrg) {
        this.defaultOrg = defaultOrg;
    }
}
