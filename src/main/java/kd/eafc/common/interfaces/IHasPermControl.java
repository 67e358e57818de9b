/*
 * Lets a caller get the archive organisations the current user may access.
 */
package kd.eafc.common.interfaces;

import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

/**
 * 取当前用户有权限的档案组织（由调用方决定应用与实体）
 */
public interface IHasPermControl {

    HasEafcPermOrgResult getHasEafcPermOrgResult();
}
