/*
 * List for choosing records to add as matches under a node of a tree. The parent view keeps that
 * tree as JSON in its page cache under "data_json_cache". setFilter limits rows to the parent's
 * business number, archive organization, book type and four data statuses. It then uses the ids
 * already under the selected node either to exclude them or, when the parent's eafc_matched field
 * is true, to show only them. After addmatch, the chosen record is built into a node and copied
 * under every tree node with the same id and type as the selected one. The tree is then written
 * back to the cache and pushed to the parent's custom control.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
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
 * 自定义业务节点下 添加匹配的列表插件
 *
 *
 **/
public class CustomBusinessMatchListPlugin extends AbstractListPlugin {


	@Override
	public void setFilter(SetFilterEvent e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The business number comes from the opener. It is also used below to look up the business
		// type record.
		String businessNum = (String) parameter.getCustomParam("CUS_TYPE_BUSINESS_NUM");
		// 业务单据品种过滤
		e.addCustomQFilter(new QFilter("eafc_business.number", "=", businessNum));
		// 档案机构
		e.addCustomQFilter(new QFilter("eafc_arcorg.id", "=", EafcUtil.parseLong(this.getView().getParentView().getPageCache().get("page_id_cache_org"))));
		// 账套
		e.addCustomQFilter(new QFilter("eafc_book_type.id", "=", EafcUtil.parseLong(this.getView().getParentView().getPageCache().get("page_id_cache_booktype"))));
		// 业务单据过滤
		e.addCustomQFilter(new QFilter("eafc_data_stauts", "in", new String[]{
				EafcBaseBillConstant.DataStauts.VAR_1.getValue(),EafcBaseBillConstant.DataStauts.VAR_2.getValue(),EafcBaseBillConstant.DataStauts.VAR_3.getValue(),EafcBaseBillConstant.DataStauts.VAR_11.getValue()
		}));
		// 过滤差异汇总匹配过的单据
		JSONArray dataJson = JSON.parseArray(this.getView().getParentView().getPageCache().get("data_json_cache"));
		List<Object> idList = Lists.newArrayList();
		// Only this record's eafc_businesstype is used, to pick the children of that same type
		// under the selected node.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_business_type", "id,eafc_businesstype", new QFilter[]{new QFilter("number", "=", businessNum)});
		String currentNode = this.getView().getParentView().getPageCache().get("current_node_cache");
		this.getMatchedIdListByNode(dataJson, idList, dynamicObject.getString("eafc_businesstype"), currentNode);
		// In unmatched mode the ids already under the node are hidden. In matched mode only those
		// ids are shown, and when there are none an id = 0 condition is added rather than leaving
		// the list unfiltered.
		if(!((boolean)this.getView().getParentView().getModel().getValue("eafc_matched"))){
			if(idList.size()>0){
				e.addCustomQFilter(new QFilter("id", "not in", idList));
			}
		}else{
			if(idList.size() > 0){
				e.addCustomQFilter(new QFilter("id", "in", idList));
			}else{
				e.addCustomQFilter(new QFilter("id", "=", 0L));
			}
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if (e.getSource() instanceof ListOperationColumnDesc) {
			List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
			for (OperationColItem operationColItem:operationColItems) {
				if ("addmatch".equalsIgnoreCase(operationColItem.getOperationKey())) {
					//差异中添加匹配的单据是自动添加到匹配 如果是已匹配的不允许再次添加
					if((boolean)this.getView().getParentView().getModel().getValue("eafc_matched")){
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
				String currentNode = this.getView().getParentView().getPageCache().get("current_node_cache");
				// With no tree node selected nothing is added. The tip goes to the parent view,
				// whose actions are sent so it appears.
				if(StringUtil.isEmpty(currentNode)){
					this.getView().getParentView().showTipNotification("请选择左侧要添加的树节点");
					this.getView().sendFormAction(this.getView().getParentView());
					return;
				}
				JSONArray dataJson = JSON.parseArray(this.getView().getParentView().getPageCache().get("data_json_cache"));
				JSONObject currentNodeJson = this.getCurrentNodeJson(dataJson, currentNode);
				// 勾选
				List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
				// No successful primary key means the tree stays untouched.
				if (CollectionUtils.isEmpty(successPkIds)) {
					break;
				}
				// Only the first successful id is used. The entity name is read from this view's
				// page cache key "blee".
				DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getView().getPageCache().get("blee"), "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.eafc_businessname", new QFilter[]{new QFilter("id", "=", successPkIds.get(0))});
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", successPkIds.get(0));
				jsonObject.put("pid", currentNodeJson.get("id"));
				// The title joins file code and file sign with an underscore; for example, code C1
				// and sign S1 give "C1_S1".
				jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"), dynamicObject.getString("eafc_file_sign")));
				jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));
				// Type "13" gets the fixed name "回单"; every other type uses the business name.
				jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"), "13") ? dynamicObject.getString("eafc_business.eafc_businessname") : "回单");
				// 增加 匹配
				jsonObject.put("tag", 3);

				// Linked invoices are attached as children only when this list shows eafc_bill.
				if(StringUtil.equals(this.getView().getPageCache().get("blee"),"eafc_bill")){
					// 勾选业务单据操作
					DynamicObjectCollection billInvoices = QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid,eafc_source_system", new QFilter[]{new QFilter("eafc_billid", "=", successPkIds.get(0))});
					JSONArray children = new JSONArray();
					for (DynamicObject billInvoice:billInvoices){
						QFilter[] invoiceFilter ={
								new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))
						};
						DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system", invoiceFilter);
						// Invoice links whose invoice record is not found are skipped.
						if (invoiceObj == null) {
							continue;
						}
						JSONObject invoiceJson = new JSONObject();
						invoiceJson.put("id", invoiceObj.get("id"));
						invoiceJson.put("pid", jsonObject.get("id"));
						invoiceJson.put("uid", UUID.randomUuid());
						// jsonObject has no uid at this point, so this puid is null. Each copy
						// made below overwrites it with the copy's own uid.
						invoiceJson.put("puid", jsonObject.get("uid"));
						invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
						invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
						invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"), "13") ? invoiceObj.getString("eafc_business.eafc_businessname") : "回单");
						// 增加 匹配 自动完成都是来源系统
						invoiceJson.put("tag", !StringUtil.equals(billInvoice.getString("eafc_source_system"), "手工") ? 1 : 2);
						children.add(invoiceJson);
					}
					jsonObject.put("children", children);
				}
				List<JSONObject> sameNodes = Lists.newArrayList();
				// The same record can sit at several places in the tree, and each occurrence gets
				// its own copy of the new node.
				this.getSameNodeJson(dataJson, currentNodeJson, sameNodes);
				for(JSONObject node:sameNodes){
					if(node.getJSONArray("children") == null){
						node.put("children", new JSONArray());
					}
					// Each copy gets a fresh uid and a puid pointing at its parent. Its children
					// are rebuilt one by one so every child also gets its own uid and a puid
					// linked to this copy.
					JSONObject jsonObject1 = (JSONObject) jsonObject.clone();
					jsonObject1.put("uid", UUID.randomUuid());
					jsonObject1.put("puid", node.get("uid"));
					if (jsonObject.getJSONArray("children") != null) {
						JSONArray children1 = new JSONArray();
						for (Object child : jsonObject.getJSONArray("children")) {
							JSONObject child1 = (JSONObject) ((JSONObject) child).clone();
							child1.put("uid", UUID.randomUuid());
							child1.put("puid", jsonObject1.get("uid"));
							children1.add(child1);
						}
						jsonObject1.put("children", children1);
					}
					node.getJSONArray("children").add(jsonObject1);
				}
				// 放入缓存中
				this.getView().getParentView().getPageCache().put("data_json_cache", dataJson.toJSONString());
				this.sendDataToCustom(dataJson, currentNode);
				BillList billlistap = this.getView().getControl("billlistap");
				billlistap.refresh();
				break;
			default:
				break;
		}
	}

	/**
	 * 获取当前节点json数据
	 *
	 * @param dataJson
	 * @param currentNode
	 * @return
	 */
	private JSONObject getCurrentNodeJson(JSONArray dataJson, String currentNode) {
		// Depth-first search by uid. It returns an empty JSONObject rather than null when nothing
		// matches, which is why callers test size.
		for (Object object : dataJson) {
			JSONObject jsonObject = (JSONObject) object;
			if (StringUtil.equals(currentNode, jsonObject.getString("uid"))) {
				return jsonObject;
			}
			if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
				JSONObject currentNodeJson = this.getCurrentNodeJson(jsonObject.getJSONArray("children"), currentNode);
				// An empty result means the subtree had no match, so the search moves on to the
				// next sibling.
				if (currentNodeJson.size() != 0) {
					return currentNodeJson;
				}
			}
		}
		return new JSONObject();
	}

	private void getSameNodeJson(JSONArray dataJson, JSONObject currentNode, List<JSONObject> nodes){
		for (Object object : dataJson) {
			JSONObject jsonObject = (JSONObject) object;
			// 找到同一个id及业务类型的节点单据回写
			if (StringUtil.equals(currentNode.getString("id"), jsonObject.getString("id")) && StringUtil.equals(currentNode.getString("type"), jsonObject.getString("type"))) {
				nodes.add(jsonObject);
			}
			if (CollectionUtils.isEmpty(jsonObject.getJSONArray("children"))) {
				continue;
			}
			this.getSameNodeJson(jsonObject.getJSONArray("children"), currentNode, nodes);
		}
	}

	/**
	 * json数据传给对照界面
	 *
	 * @param data
	 * @param selectedUid
	 */
	private void sendDataToCustom(Object data, String selectedUid) {
		// selectedUid keeps the current selection, and an empty collapseUids list sends no
		// collapsed nodes. The parent's actions are sent so the control update reaches the client.
		CustomControl customControl = this.getView().getParentView().getControl("eafc_customcontrolap");
		JSONObject treeData = new JSONObject();
		treeData.put("treeData", data);
		treeData.put("selectedUid", selectedUid);
		treeData.put("collapseUids", new JSONArray());
		customControl.setData(treeData);
		this.getView().sendFormAction(this.getView().getParentView());
	}

	/**
	 * 获取当前节点下指定业务类型的子节点业务单据id(用于过滤)
	 * @param data
	 * @param idList
	 */
	private void getMatchedIdListByNode(JSONArray data, List<Object> idList, String businessType, String node){
		// Only direct children of the selected node are checked. An unknown node yields an empty
		// object and therefore no ids.
		JSONObject currentNodeJson = this.getCurrentNodeJson(data, node);
		if(null!=currentNodeJson && CollectionUtils.isNotEmpty(currentNodeJson.getJSONArray("children"))){
			JSONArray children = currentNodeJson.getJSONArray("children");
			for(Object child:children){
				JSONObject childJsonObject = (JSONObject) child;
				if(StringUtil.equals(businessType, childJsonObject.getString("type"))){
					// The id is read as a Long so it can be compared with the list's id field in
					// the filter.
					idList.add(childJsonObject.getLong("id"));
				}
			}
		}
	}
}
