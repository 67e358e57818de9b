/*
 * Keeps the nodes of one or more relation trees in a single list, in the order they were added.
 * The getters filter that list by isRoot or by node class and return new lists that hold the same
 * node objects. getRootByTree walks the parent links by uuid to find a node's root.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 档案关联树：根节点（如凭证）及其关联的单据、发票、银行回单等，按展示顺序（上级在前）平铺保存。
 * 会以 Base64 序列化放入页面缓存。
 */
public class ArcCollectionDataDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ArcBaseDto> baseDtoList = new ArrayList<>();

    /**
     * 追加节点（上级节点须先追加）
     */
    public void addBaseDto(ArcBaseDto baseDto) {
        // Null nodes are dropped. The order of the other nodes is not checked here and only
        // affects the order in which the getters return them.
        if (baseDto != null) {
            baseDtoList.add(baseDto);
        }
    }

    /**
     * 树上的节点：flag 为 true 时包含根节点（整棵树），否则只有关联节点
     */
    public List<ArcBaseDto> getFlagVoucherDtoList(boolean flag) {
        List<ArcBaseDto> list = new ArrayList<>();
        for (ArcBaseDto dto : baseDtoList) {
            if (flag || !dto.isRoot()) {
                list.add(dto);
            }
        }
        return list;
    }

    /**
     * 归档历史的关联树节点，含义同 getFlagVoucherDtoList
     */
    public List<ArcBaseDto> getFlagHistoryVoucherDtoList(boolean flag) {
        return getFlagVoucherDtoList(flag);
    }

    /**
     * 关联节点（不含根节点），返回新列表
     */
    public List<ArcBaseDto> getFlagBaseDtoList() {
        return getFlagVoucherDtoList(false);
    }

    /**
     * 凭证根节点
     */
    public List<ArcVoucherDto> getVoucherDtoList() {
        List<ArcVoucherDto> list = new ArrayList<>();
        for (ArcBaseDto dto : baseDtoList) {
            if (dto.isRoot() && dto instanceof ArcVoucherDto) {
                list.add((ArcVoucherDto) dto);
            }
        }
        return list;
    }

    /**
     * 树节点（uuid）所在树的根节点；节点不存在返回 null
     */
    public ArcBaseDto getRootByTree(Long uuid) {
        if (uuid == null) {
            return null;
        }
        // The uuid index is rebuilt on every call. If two nodes share a uuid, the later one wins.
        Map<String, ArcBaseDto> byUuid = new HashMap<>();
        for (ArcBaseDto dto : baseDtoList) {
            byUuid.put(dto.getUuid(), dto);
        }
        ArcBaseDto node = byUuid.get(String.valueOf(uuid));
        // For nodes "1" (parent "0"), "2" (parent "1") and "3" (parent "2"), getRootByTree(3L)
        // steps through 3, 2 and 1 and returns node "1". If a parent is missing, the walk stops
        // and returns the last node found, which is not a root.
        while (node != null && !node.isRoot()) {
            ArcBaseDto parent = byUuid.get(node.getParentId());
            if (parent == null) {
                break;
            }
            node = parent;
        }
        return node;
    }
}
