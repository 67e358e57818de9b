/*
 * Serializable holder for page state across menu switches; it declares no fields.
 */
package kd.eafc.common.dto.tree;

import java.io.Serializable;

/**
 * 菜单切换时缓存的页面状态
 */
public class TidyMenuSwitchCacheDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
