/*
 * Drives the list shown beside the parent page's voucher tree, where records are matched to tree
 * nodes. setFilter reads the parent's cached tree JSON, selected node uid and the eafc_matched
 * flag. From these it shows either the records already under the selected node or only those not
 * yet under it. After an addmatch operation, afterDoOperation builds a node for the new record,
 * grafts a copy under every node that shares the selected node's id and type, and writes the tree
 * back to the parent cache. It then pushes the tree to the parent's custom control and refreshes
 * this list, so the next filter pass sees the new match.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description (凭证) 归属列表页面
 */
public class VoucherMatchListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // The page cache key "blee" holds the entity name of the listed records; it is used both
        // to find the business type here and to query the record in afterDoOperation.
        String entityName = this.getView().getPageCache().get("blee");

        e.addCustomQFilter(new QFilter("eafc_arcorg.id", "=",
                EafcUtil.parseLong(getView().getParentView().getPageCache().get("page_id_cache_org"))));
        // Only records in these four data statuses are offered for matching.
        e.addCustomQFilter(new QFilter("eafc_data_stauts", "in", new String[]{
                EafcBaseBillConstant.DataStauts.VAR_1.getValue(), EafcBaseBillConstant.DataStauts.VAR_2.getValue(),
                EafcBaseBillConstant.DataStauts.VAR_3.getValue(),EafcBaseBillConstant.DataStauts.VAR_11.getValue()}));
        JSONArray dataJson = JSON.parseArray(getView().getParentView().getPageCache().get("data_json_cache"));
        List<Object> idList = Lists.newArrayList();

        // The business type linked to the listed entity decides which children of the selected
        // node count as matched; queryOne is expected to find a row, since its result is
        // dereferenced directly.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_business_type",
                "id,eafc_businesstype", new QFilter[]{new QFilter("eafc_billid", "=", entityName)});

        String currentNode = getView().getParentView().getPageCache().get("current_node_cache");
        // For example, if the selected node has children with types "1", "2" and "1" and ids 10,
        // 11 and 12, and the business type is "1", idList becomes [10, 12].
        getMatchedIdListByNode(dataJson, idList, dynamicObject.getString("eafc_businesstype"), currentNode);

        boolean matched = (boolean) getView().getParentView().getModel().getValue("eafc_matched");
        // In unmatched mode the list hides records already under the node; with an empty idList no
        // id filter is added and every record passing the other filters is shown.
        if (!matched) {
            if (idList.size() > 0) {
                e.addCustomQFilter(new QFilter("id", "not in", idList));
            }
        } else {
            if (idList.size() > 0) {
                e.addCustomQFilter(new QFilter("id", "in", idList));
            } else {
                // In matched mode with no matched ids, filtering on id 0 keeps the list from
                // falling back to showing every record.
                e.addCustomQFilter(new QFilter("id", "=", 0L));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the operation column is changed: when the parent is in matched mode, the addmatch
        // button is hidden on each row, since those records are already matched.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if ("addmatch".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    if ((Boolean) (this.getView().getParentView().getModel().getValue("eafc_matched"))) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "addmatch":
                String currentNode = getView().getParentView().getPageCache()
                        .get("current_node_cache");
                // Without a selected tree node there is nowhere to attach the record. The tip is
                // raised on the parent view, and sendFormAction pushes it to the client because
                // this list is a child form.
                if (StringUtil.isEmpty(currentNode)) {
                    this.getView().getParentView().showTipNotification("请选择左侧要添加的树节点");
                    this.getView().sendFormAction(this.getView().getParentView());
                    return;
                }
                JSONArray dataJson = JSON.parseArray(getView().getParentView().getPageCache().get("data_json_cache"));
                JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);
                // Only the first successful primary key is attached, even if the operation
                // succeeded for several rows.
                List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
                if (CollectionUtils.isEmpty(successPkIds)) {
                    return;
                }

                DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getView().getPageCache().get("blee"),
                        "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.eafc_businessname",
                        new QFilter[]{new QFilter("id", "=", successPkIds.get(0))});
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", successPkIds.get(0));
                jsonObject.put("pid", currentNodeJson.get("id"));
                jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"), dynamicObject.getString("eafc_file_sign")));
                jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));
                // When the business type is "13" the fixed label "回单" is shown instead of the
                // business name.
                jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"),"13") ? dynamicObject.getString("eafc_business.eafc_businessname") : "回单");
                // Tag 3 marks the attached record itself; its invoice children get tag 1 or 2
                // below.
                jsonObject.put("tag", 3);
                // Only for the eafc_bill entity are the bill's linked invoices added as child
                // nodes.
                if (StringUtil.equals(this.getView().getPageCache().get("blee"), "eafc_bill")) {
                    DynamicObjectCollection billInvoices = QueryServiceHelper.query("eafc_bill_invoice",
                            "id,eafc_invoiceid,eafc_source_system",
                            new QFilter[]{new QFilter("eafc_billid", "=", successPkIds.get(0))});
                    JSONArray children = new JSONArray();
                    for (DynamicObject billInvoice : billInvoices) {
                        QFilter[] invoiceFilter = {
                                new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))
                        };
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice",
                                "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system",
                                invoiceFilter);
                        // Invoice links whose invoice row no longer exists are skipped rather than
                        // producing empty nodes.
                        if (invoiceObj == null) {
                            continue;
                        }
                        JSONObject invoiceJson = new JSONObject();
                        invoiceJson.put("id", invoiceObj.get("id"));
                        invoiceJson.put("pid", jsonObject.get("id"));
                        invoiceJson.put("uid", UUID.randomUuid());
                        // puid is read before the parent's uid is set; each copy made below
                        // overwrites it with the uid of its own parent copy.
                        invoiceJson.put("puid", jsonObject.get("uid"));
                        invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                        invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
                        invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"),"13") ? invoiceObj.getString("eafc_business.eafc_businessname") : "回单");
                        // Tag 2 is used when the link's source system is "手工", and tag 1 for any
                        // other value, including null.
                        invoiceJson.put("tag", !StringUtil.equals(billInvoice.getString("eafc_source_system"), "手工") ? 1 : 2);
                        children.add(invoiceJson);
                    }
                    jsonObject.put("children", children);
                }
                List<JSONObject> sameNodes = Lists.newArrayList();
                // The same record can appear at several places in the tree, so every node with the
                // selected node's id and type receives the new child, not just the selected one.
                getSameNodeJson(dataJson, currentNodeJson, sameNodes);

                for (JSONObject node : sameNodes) {
                    if (node.getJSONArray("children") == null) {
                        node.put("children", new JSONArray());
                    }
                    // Each place gets its own clone with a fresh uid, and puid points to that
                    // place's uid, so uids stay unique across the tree.
                    JSONObject copiedJson = jsonObject.clone();
                    copiedJson.put("uid", UUID.randomUuid());
                    copiedJson.put("puid", node.get("uid"));
                    JSONArray childArray = jsonObject.getJSONArray("children");
                    if (childArray != null) {
                        // Children are cloned and re-linked per copy so each invoice node's puid
                        // matches its own parent copy.
                        JSONArray copiedChildren = new JSONArray();
                        for (Object child : childArray) {
                            JSONObject copiedChild = ((JSONObject) child).clone();
                            copiedChild.put("uid", UUID.randomUuid());
                            copiedChild.put("puid", copiedJson.get("uid"));
                            copiedChildren.add(copiedChild);
                        }
                        copiedJson.put("children", copiedChildren);
                    }
                    node.getJSONArray("children").add(copiedJson);
                }

                // The cache must be updated before refresh, because the refresh runs setFilter
                // again and reads data_json_cache to exclude or include the new id.
                getView().getParentView().getPageCache().put("data_json_cache", dataJson.toJSONString());

                sendDataToCustom(dataJson, currentNode);
                BillList billlistap = (BillList) this.getView().getControl("billlistap");
                billlistap.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 通过递归从树中查询目标节点
     *
     * @param dataJson    树
     * @param currentNode 当前节点
     * @return 目标节点
     */
    private JSONObject getCurrentNodeJson(JSONArray dataJson, String currentNode) {

        // Depth-first search by uid: a node is checked before its children, and the first hit is
        // returned.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode, jsonObject.getString("uid"))) {
                return jsonObject;
            }
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                JSONObject currentNodeJson = getCurrentNodeJson(jsonObject.getJSONArray("children"), currentNode);
                // A non-empty result means the node was found in this subtree; an empty object
                // means keep searching the siblings.
                if (currentNodeJson.size() != 0) {
                    return currentNodeJson;
                }
            }
        }
        // The miss result is an empty object, not null, so callers can read keys from it without a
        // null check.
        return new JSONObject();
    }

    /**
     * 查找所有相同节点
     *
     * @param dataJson    树
     * @param currentNode 当前节点
     * @param nodes       所有相同节点
     */
    private void getSameNodeJson(JSONArray dataJson, JSONObject currentNode, List<JSONObject> nodes) {
        // Matching is by id and type, not uid, and both the node and its descendants are visited,
        // so nested duplicates are collected too.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode.getString("id"), jsonObject.getString("id")) &&
                    StringUtil.equals(currentNode.getString("type"), jsonObject.getString("type"))) {
                nodes.add(jsonObject);
            }
            if (CollectionUtils.isEmpty(jsonObject.getJSONArray("children"))) {
                continue;
            }
            getSameNodeJson(jsonObject.getJSONArray("children"), currentNode, nodes);
        }
    }

    /**
     * Replaces the parent custom control's data with the whole tree, keeps the given uid selected
     * and clears collapsed nodes. sendFormAction is needed for the change made from this child
     * form to reach the parent on the client.
     */
    private void sendDataToCustom(Object data, String selectedUid) {
        CustomControl customControl = (CustomControl) this.getView().getParentView()
                .getControl("eafc_customcontrolap");
        JSONObject treeData = new JSONObject();
        treeData.put("treeData", data);
        treeData.put("selectedUid", selectedUid);
        treeData.put("collapseUids", new JSONArray());
        customControl.setData(treeData);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    private void getMatchedIdListByNode(JSONArray data, List<Object> idList, String businessType, String node) {

        // Only direct children of the selected node are checked; deeper descendants are not added
        // to idList.
        JSONObject currentNodeJson = getCurrentNodeJson(data, node);
        if (null != currentNodeJson && CollectionUtils.isNotEmpty(currentNodeJson.getJSONArray("children"))) {
            JSONArray children = currentNodeJson.getJSONArray("children");
            for (Object child : children) {
                JSONObject childJsonObject = (JSONObject) child;
                if (StringUtil.equals(businessType, childJsonObject.getString("type"))) {
                    idList.add(childJsonObject.getLong("id"));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
