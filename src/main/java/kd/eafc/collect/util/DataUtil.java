/*
 * Provides recursive helpers that walk nested maps and TreeNode trees. They collect the entries at
 * a given depth, every node id, or the image node ids as longs. Each tree walk is depth-first over
 * getChildren() and treats a null root or a null children list as having nothing below it.
 */
package kd.eafc.collect.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.eafc.common.util.StringUtil;

public class DataUtil {

    /**
     * 获取Map的指定层层级的数据
     *
     * @param level 层级
     * @param map   数据
     * @return 指定层的数据
     */
    public static List<Map> getMapOnLevel(int level, Map map) {
        // Level 1 means the values of the given map itself. For example, level 2 on {a:{x:m1}}
        // recurses into {x:m1} at level 1 and returns [m1]. Non-Map values above level 1 are
        // dropped. At level 1 every value is cast to Map, so a non-Map value throws
        // ClassCastException. A level of 0 or below returns an empty list.
        List<Map> resultList = new ArrayList<>();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            if ((value instanceof Map) && level > 1) {
                List<Map> childMapList = getMapOnLevel(level - 1, (Map) value);
                resultList.addAll(childMapList);
            } else {
                if (level == 1) {
                    resultList.add((Map) value);
                }
            }
        }

        return resultList;
    }

    /**
     * 获取树指定层级的节点
     * @param root 根节点
     * @param level 层级
     * @return 该层级的节点
     */
    public static List<TreeNode> getNodesAtLevel(TreeNode root, int level) {
        List<TreeNode> nodes = new ArrayList<>();
        if (root == null) {
            return nodes;
        }

        // Level 1 is the root itself and level 3 gives its grandchildren; a level of 0 or below
        // returns an empty list.
        if (level == 1) {
            nodes.add(root);
        } else if (level > 1) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                return nodes;
            }
            for (TreeNode child : children) {
                nodes.addAll(getNodesAtLevel(child, level - 1));
            }
        }

        return nodes;
    }

    /**
     * 获取树上面的所有的节点id
     *
     * @param root 根节点
     * @return 节点id集合
     */
    public static Set<String> getNodeTreeAllIds(TreeNode root) {
        Set<String> ids = new HashSet<>();
        if (root == null) {
            return ids;
        }
        // Collecting into a HashSet means ids repeated across nodes appear once.
        ids.add(root.getId());
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            return ids;
        }
        for (TreeNode child : children) {
            ids.addAll(getNodeTreeAllIds(child));
        }
        return ids;
    }

    /**
     * 获取树上面的所有的节点id,且类型为cover,attach,voucher类型
     * 用于-获取树上所有的影像id
     *
     * @param root 根节点
     * @return 影像id集合
     */
    public static Set<Long> getNodeAllFileIds(TreeNode root) {
        Set<Long> ids = new HashSet<>();
        if (root == null) {
            return ids;
        }
        String type = root.getType();
        //是否为影像类型
        if (("cover".equals(type) || "attach".equals(type) || "voucher".equals(type)) && StringUtil.isLong(root.getId())) {
            ids.add(Long.parseLong(root.getId()));
        }
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            return ids;
        }
        // Children are searched even when the current node is not an image type, so image nodes
        // under folders are still found.
        for (TreeNode child : children) {
            ids.addAll(getNodeAllFileIds(child));
        }
        return ids;
    }

}
