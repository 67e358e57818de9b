/*
 * Links bank receipts to vouchers by matching the receipt's trade id or bank number against
 * receipt numbers already stored on voucher-to-receipt relation rows. bankMatchVoucher runs
 * relateVoucherBank for each receipt. relateVoucherBank takes its match keys from getParamList,
 * loads relation rows that have a voucher but no receipt id, and narrows them with
 * getSameOrgRelation. It then saves a copy of each remaining row that carries the receipt's id.
 * Once every receipt has been handled, the vouchers' relation status is synchronised in a single
 * batch call.
 */
package kd.eafc.collect.formplugin.pre.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.EafcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 凭证和银行回单智能匹配
 */
public class BankMatchVoucherService {

    private static Log logger = LogFactory.getLog(BankMatchVoucherService.class);
    /**
     * Stored in eafc_source_system on every relation row this class creates.
     */
    private static final String SOURCE_MANUAL = "手工";

    /**
     * A failure on one receipt is caught and logged inside relateVoucherBank, so the loop goes on
     * to the next receipt.
     */
    public void bankMatchVoucher(DynamicObject[] bankReceipts) {
        for (DynamicObject bankReceipt : bankReceipts) {
            relateVoucherBank(bankReceipt);
        }
        if (bankReceipts.length > 0) {
            // The status sync covers every receipt passed in, including those that got no new
            // relation, and is skipped only for an empty array.
            List<Long> collect = Arrays.stream(bankReceipts).map(item -> item.getLong("id")).collect(Collectors.toList());
            List<ArcBaseDto> baseDtoList = BusRelationHelper.packageBaseDtoById("HD", collect);
            // 同步凭证关联状态
            BusRelationHelper.syncVoucherRelStatus(baseDtoList);
        }
    }

    public void relateVoucherBank(DynamicObject bankReceipt) {
        try {
            // For example, trade id "T1" with an empty bank number gives ["T1"], while two empty
            // values give an empty list and the receipt is skipped without any query.
            List<String> paramList = this.getParamList(bankReceipt.getString("eafc_tradeid"), bankReceipt.getString("eafc_bank_no"));
            if (CollectionUtils.isEmpty(paramList)) {
                return;
            }
            // Candidates are rows with a voucher set and receipt id still 0 whose stored receipt
            // number equals one of the keys.
            QFilter qFilter1 = new QFilter("eafc_bankreceiptno", "in", paramList);
            QFilter qFilter2 = new QFilter("eafc_voucherid", "!=", 0L);
            QFilter qFilter3 = new QFilter("eafc_bankreceiptid", "=", 0L);
            DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt", new String[0])
                    , new QFilter[]{qFilter1, qFilter2, qFilter3});
            // A receipt without eafc_arcorg throws here and ends up in the catch block below.
            List<DynamicObject> sameOrgList = getSameOrgRelation(relations, bankReceipt.getDynamicObject("eafc_arcorg").getPkValue());
            if (CollectionUtils.isEmpty(sameOrgList)) {
                // 没有可匹配的凭证
                logger.info("没有可匹配的凭证");
                return;
            }
            List<DynamicObject> saveList = new ArrayList<>(sameOrgList.size());
            for (DynamicObject dynamicObject : sameOrgList) {
                // Skipping a voucher that already has a row for this receipt stops repeated
                // matching from creating duplicate relations; this costs one query per candidate.
                QFilter qFilter4 = new QFilter("eafc_voucherid", "=", dynamicObject.getLong("eafc_voucherid"));
                QFilter qFilter5 = new QFilter("eafc_bankreceiptid", "=", bankReceipt.getLong("id"));
                DynamicObject hisRelation = BusinessDataServiceHelper.loadSingle("eafc_voucher_bank_receipt", EafcUtil.getAllFieldSql("eafc_voucher_bank_receipt", new String[0])
                        , new QFilter[]{qFilter4, qFilter5});
                if (hisRelation != null) {
                    continue;
                }
                // The matched row is copied rather than updated, so the original keeps receipt id
                // 0 and can still match other receipts.
                CloneUtils cloneUtils = new CloneUtils(false, true);
                DynamicObject newObj = (DynamicObject)cloneUtils.clone(dynamicObject);
                newObj.set("eafc_bankreceiptid", bankReceipt.getLong("id"));
                // The stored number becomes the receipt's eafc_uniqueid, not the key that matched.
                newObj.set("eafc_bankreceiptno", bankReceipt.getString("eafc_uniqueid"));
                newObj.set("eafc_source_system", SOURCE_MANUAL);
                newObj.set("eafc_updatetime", new Date());
                newObj.set("eafc_createtime", new Date());
                saveList.add(newObj);
            }
            if (!CollectionUtils.isEmpty(saveList)) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("智能匹配失败，回单id={}", bankReceipt.getLong("id"), e);
        }
    }

    /**
     * Returns null, not an empty list, when there are no relations or no qualifying voucher, so
     * callers must test with isEmpty.
     */
    public List<DynamicObject> getSameOrgRelation(DynamicObject[] relations, Object arcOrg) {
        if (relations == null || relations.length == 0) {
            return null;
        } else {
            List<Long> voucherIds = Arrays.stream(relations).map(obj -> obj.getLong("eafc_voucherid")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(voucherIds)) {
                return null;
            }
            // A voucher qualifies only if it is in the receipt's archive org and its data status
            // is not "9".
            QFilter voucherQf = new QFilter("id", "in", voucherIds).and("eafc_arcorg", "=", arcOrg).and("eafc_data_stauts", "!=", "9");
            DynamicObject[] vouchers = BusinessDataServiceHelper.load("eafc_voucher", EafcUtil.getAllFieldSql("eafc_voucher", new String[0]), voucherQf.toArray());
            if (vouchers != null && vouchers.length != 0) {
                List<Long> sameOrgVoucherIds = Arrays.stream(vouchers).map(obj -> obj.getLong("id")).collect(Collectors.toList());
                List<DynamicObject> sameOrgList = new ArrayList<>();
                // Keeps the relations' order and duplicates; for example, relations for vouchers
                // 10, 11 and 10 with only voucher 10 qualifying yield two rows.
                for (DynamicObject relation : relations) {
                    Long voucherId = relation.getLong("eafc_voucherid");
                    if (sameOrgVoucherIds.contains(voucherId)) {
                        sameOrgList.add(relation);
                    }
                }
                return sameOrgList;
            } else {
                return null;
            }
        }
    }

    public List<String> getParamList(String tradeId, String bankNo) {
        // The trade id, when present, always comes before the bank number.
        List<String> paramList = new ArrayList<>(4);
        if (StringUtils.isNotEmpty(tradeId)) {
            paramList.add(tradeId);
        }
        if (StringUtils.isNotEmpty(bankNo)) {
            paramList.add(bankNo);
        }
        return paramList;
    }
}
