/*
 * Submits offline-collected archive batches as voucher records and checks a batch before it is
 * submitted. saveVoucher sends each batch down one of three paths, chosen by its collect
 * dimension: by volume, by file name, or by voucher. Each path saves eafc_voucher data, marks the
 * batch finished and starts the four-check inspection on the saved records. createVolumeInfo
 * creates one eafc_volume per archive entry inside a transaction and writes each new id into the
 * entry's eafc_case_number, which the volume path reads back to set those volumes to status "2".
 * verifyVoucher groups entries by year and month, checks them against existing batches and then
 * against existing vouchers, and writes one combined message into a shared MsgDto.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;
import kd.eafc.collect.service.AbstractArcBusinessService;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.ArchiveCollectSyncService;
import kd.eafc.collect.servicehelper.ArchiveBusinessFactory;
import kd.eafc.collect.util.DataUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcFileConstant;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger, so each call works only on the DTOs and records passed to it.
 */
public class ArchiveCollectSyncServiceImpl implements ArchiveCollectSyncService {

    private static final Log log = LogFactory.getLog(ArchiveCollectSyncServiceImpl.class);

    /**
     * Builds exactly one MsgDto per incoming DTO and folds them into one result: success only when
     * every DTO succeeded, plain failure when none did, and a partial-failure message otherwise.
     * For example, 3 DTOs with 2 successes gives count 2, which is not 0 and not 3, so the partial
     * message carries the one failed reason. An empty list gives count 0 and size 0; the count ==
     * 0 test comes first, so the result is a failure with an empty reason.
     */
    @Override
    public MsgDto saveVoucher(List<ArchiveVoucherDTO> avDtos) {
        List<MsgDto> msgDtos = new ArrayList<>();
        for (ArchiveVoucherDTO avDto : avDtos) {
            DynamicObject billObj = avDto.getBillObj();
            TreeNode rootNode = avDto.getTreeNode();
            // 采集维度 1.按案卷 3.按名称 其他按凭证
            String dimType = billObj.getString("eafc_collect_dimension");
            if ("1".equals(dimType)) { // 按案卷
                msgDtos.add(collectArchiveVolume(avDto));
            } else if ("3".equals(dimType)) { // 按名称
                msgDtos.add(collectArchiveByName(avDto));
            } else { //  按凭证
                msgDtos.add(collectArchiveVoucher(avDto));
            }
        }
        // Only failed results add text to errMsg, joined with commas, so successful batches never
        // appear in the returned reason.
        long count = msgDtos.stream().filter(MsgDto::isFlag).count();
        String errMsg = msgDtos.stream().filter(item -> !item.isFlag()).map(MsgDto::getMsg).collect(Collectors.joining(","));
        MsgDto resultDto = new MsgDto();
        if (count == 0) {
            resultDto.setFlag(false);
            resultDto.setMsg("提交失败,原因:" + errMsg);
        } else if (count == msgDtos.size()) {
            resultDto.setFlag(true);
            resultDto.setMsg("提交成功");
        } else {
            resultDto.setFlag(false);
            resultDto.setMsg("部分数据提交失败,原因:" + errMsg);
        }
        return resultDto;
    }

    // 当案卷时采集
    private MsgDto collectArchiveVolume(ArchiveVoucherDTO avDto) {
        // For each archive entry that has a matching second-level tree node, checks the node's
        // cover and file folders and works out a collect type. It then asks the business service
        // for the voucher records to save. All records go to one saveOperate call. The volumes are
        // updated, the batch is marked finished and the inspections are started only after that
        // save succeeds, so a failed save leaves the batch and its volumes as they were.
        TreeNode rootNode = avDto.getTreeNode();
        DynamicObject billObj = avDto.getBillObj();
        List<DynamicObject> voucherSaveObjs = new ArrayList<DynamicObject>();
        AbstractArcBusinessService businessService = ArchiveBusinessFactory.getBusinessService("1");
        DynamicObject org = billObj.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type");
        DynamicObject businessType = billObj.getDynamicObject("eafc_business_type");
        DynamicObjectCollection archiveEnts = billObj.getDynamicObjectCollection("eafc_archive_info_ent");

        // 获取目录树第二层的节点集合
        List<TreeNode> bookNode = DataUtil.getNodesAtLevel(rootNode, 2);
        // A set, so several entries that point to the same volume update it only once in
        // syncVolume.
        Set<Long> volumeIdSet = new HashSet<>();
        MsgDto msgDto = new MsgDto();
        for (DynamicObject archiveEnt : archiveEnts) {
            String entId = archiveEnt.getString("id");

            Date accountYear = archiveEnt.getDate("eafc_account_year");
            String yearStr = DateUtils.format(accountYear, "yyyy");
            businessType = QueryUtil.getDynamicObjectOrId(businessType.getDataEntityType().getName(), businessType.getPkValue());
            // 获取归档分录行所对对应的树节点
            Optional<TreeNode> entNodeOpt = bookNode.stream().filter(item -> StringUtils.equals(entId, item.getId())).findFirst();
            // An entry with no node in the tree is skipped. It adds no voucher records and no
            // volume id.
            if (!entNodeOpt.isPresent()) {
                continue;
            }
            TreeNode entNode = entNodeOpt.get();
            String month = StringUtils.isNotBlank((archiveEnt.getString("eafc_account_month"))) ? archiveEnt.getString("eafc_account_month") : "";
            Calendar period = Calendar.getInstance();
            // The entry keeps the month 1-based while Calendar months are 0-based, so month "3"
            // becomes index 2, March, in the entry's account year.
            period.setTime(accountYear);
            period.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            String volumeIdStr = archiveEnt.getString("eafc_case_number");
            // The value is the volume primary key that createVolumeInfo writes as a string. It
            // must parse as a long, and a blank value adds no volume.
            if (StringUtils.isNotBlank(volumeIdStr)){
                volumeIdSet.add(Long.parseLong(volumeIdStr));
            }
            String volumeNumber = archiveEnt.getString("eafc_volume_number");
            Optional<TreeNode> fileNodeOpt = entNode.getChildren().stream().filter(node -> "file_catalog".equals(node.getType())).findFirst();
            Optional<TreeNode> coverNodeOpt = entNode.getChildren().stream().filter(node -> "cover_catalog".equals(node.getType())).findFirst();
            // The cover check runs before the file check, so a node missing both folders reports
            // the cover error. Either error throws out of saveVoucher and ends the whole
            // submission, not just this entry.
            if (!coverNodeOpt.isPresent()) {
                throw new KDBizException("提交失败,选择目录的封面结构不存在!");
            }
            if (!fileNodeOpt.isPresent()) {
                throw new KDBizException("提交失败,选择目录的文件结构不存在!");
            }
            TreeNode coverNode = coverNodeOpt.get();
            TreeNode fileNode = fileNodeOpt.get();
            List<TreeNode> coverChildrens = coverNode.getChildren();
            List<TreeNode> fileChildrens = fileNode.getChildren();
            // An empty cover folder is rejected the same way. A batch collected by volume needs at
            // least one cover file.
            if (coverChildrens == null || coverChildrens.size() == 0) {
                throw new KDBizException("请录入封面文件!");
            }

            Integer collectType;
            // Collect type 3 means no files under the file folder, 1 means every child is an
            // attachment, and 2 means any other mix. Only type 2 has its voucher count checked.
            if (fileChildrens == null || fileChildrens.size() == 0) {
                collectType = 3; //  采集类别 1.文件全部为附件 2.其他文件 3.只有封面不存在文件
            } else if (fileChildrens.stream().allMatch(node -> "attach".equals(node.getType()))) {
                collectType = 1;
            } else {
                collectType = 2;
                String noEnd = archiveEnt.getString("eafc_voucher_no_end");
                String noStart = archiveEnt.getString("eafc_voucher_no_start");
                // The list of numbers EafcUtil.generatorNumber builds from the entry's start and
                // end voucher numbers must be exactly as long as the list of file children;
                // otherwise the whole submission is stopped.
                List<String> collectNums = EafcUtil.generatorNumber(noStart, noEnd);
                if (collectNums.size() != fileChildrens.size()) {
                    throw new KDBizException("采集凭证的数量与实际不符,请继续采集!");
                }
            }
            // Records from every entry pile up here so they can all be saved in one call after the
            // loop.
            voucherSaveObjs.addAll(businessService.arcPackageSaveData(billObj, archiveEnt, entNode, collectType));
        }
        // 保存凭证数据
        OperationResult result = SaveServiceHelper.saveOperate(
                "eafc_voucher", voucherSaveObjs.toArray(new DynamicObject[0]), OperateOption.create());
        // Starts as success so that only a failed voucher save or a failed volume sync turns it
        // into a failure.
        msgDto.setFlag(true);
        if (!result.isSuccess()) {
            // All error and validation messages are joined with commas; if the result carries
            // none, the message stays empty.
            List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
            String errMsg = "";
            if (validateInfos.size() > 0) {
                List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                errMsg = StringUtil.join(collect, ",");
            }
            log.warn("离线采集提交失败,原因:" + errMsg);
            msgDto.setFlag(false);
            msgDto.setMsg(errMsg);
        } else {
            // syncVolume can set the flag to false, but the batch is still marked finished and the
            // inspections still run after it.
            syncVolume(volumeIdSet, msgDto);
            updateArchiveStatus(billObj);
            for (DynamicObject voucherObj : voucherSaveObjs) {
                // The saved voucher's primary key is used to load the eafc_base_bill view of the
                // same record, which the inspection takes.
                Object pkValue = voucherObj.getPkValue();
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
                AbstractFourInspect.startHandleInspect(baseBill, null);
            }
        }
        return msgDto;
    }

    private void syncVolume(Set<Long> volumeIdSet, MsgDto msgDto) {
        // Loads every volume whose id is in the set, sets eafc_volume_stauts to "2" on each and
        // saves them with the "save" operation. A failure does not throw: the joined messages go
        // into the caller's msgDto and its flag becomes false.
        DynamicObject[] syncVolumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), new QFilter("id", "in", volumeIdSet).toArray());
        Arrays.stream(syncVolumes).forEach(item -> item.set("eafc_volume_stauts", "2"));
        OperationResult result = OperationServiceHelper.executeOperate("save", "eafc_volume", syncVolumes, OperateOption.create());
        if (!result.isSuccess()) {
            List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
            String errMsg = "";
            if (validateInfos.size() > 0) {
                List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                errMsg = StringUtil.join(collect, ",");
            }
            log.warn("离线采集提交失败,原因:" + errMsg);
            msgDto.setFlag(false);
            msgDto.setMsg(errMsg);
        }
    }


    // 按名称采集 当凭证已经存在时,重新作为附件重新存入
    private MsgDto collectArchiveByName(ArchiveVoucherDTO avDto) {
        // Matches each collected tree file to an existing voucher by the number, voucher word and
        // month parsed from its file name, then hands the pair to validateVoucherFile to attach
        // the file. Files whose voucher is missing, archived or still being archived get a
        // matching file status and are skipped. File rows, the batch and the inspections are saved
        // or started only after every file has been tried.
        DynamicObject billObj = avDto.getBillObj();
        Object pkValue = billObj.getPkValue();
        // Tree rows are linked to the batch through eafc_archive_entryid, which holds the batch's
        // primary key.
        QFilter treeFilter = new QFilter("eafc_archive_entryid", "=", pkValue);
        DynamicObjectCollection fileTreeInfos = QueryServiceHelper.query("eafc_collect_tree", "id, eafc_file_name, eafc_original_file_url as eafc_file_url, eafc_file_size, eafc_file_hash, eafc_file_status", treeFilter.toArray());
        MsgDto msgDto = new MsgDto();
        // With no tree rows the method returns a failure at once, and the batch status is left as
        // it was.
        if (fileTreeInfos == null || fileTreeInfos.isEmpty()) {
            msgDto.setFlag(false);
            msgDto.setMsg("找不到具体的文件信息");
            return msgDto;
        }

        DynamicObject arcorg = billObj.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type");
        // Counts files that were attached. It is compared with the row count below to choose the
        // status description.
        int successNum = 0;
        List<DynamicObject> needUpdateVouchers = new ArrayList<>(fileTreeInfos.size());
        List<DynamicObject> needUpdateFileInfos = new ArrayList<>(fileTreeInfos.size());
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(null);
        for (DynamicObject fileInfo : fileTreeInfos) {
            if (fileInfo == null) {
                continue;
            }

            // Only the id of each queried row is used. The full eafc_collect_tree record is loaded
            // so that status and name changes on it can be saved back.
            DynamicObject fileInfoDetail = BusinessDataServiceHelper.loadSingle(fileInfo.get("id"), "eafc_collect_tree");

            String voucherName = fileInfoDetail.getString("eafc_file_name");
            // The parsed JSON supplies the voucherNo, voucherWord and period keys that make up the
            // voucher lookup below.
            JSONObject voucherInfo = archiveCollectService.validateFileName(voucherName);
            String voucherNo = voucherInfo.getString("voucherNo");
            String voucherWord = voucherInfo.getString("voucherWord");
            Date period = voucherInfo.getDate("period");
            // The month's start and end bound eafc_period, so a voucher dated on any day of that
            // month matches.
            Date[] dateMonthStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(period);

            QFilter qFilter = new QFilter("eafc_vouchernum", "=", voucherNo)
                    .and("eafc_voucher_type", "=", voucherWord)
                    .and("eafc_arcorg", "=", arcorg.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_period", ">=", dateMonthStartAndEnd[0])
                    .and("eafc_period", "<=", dateMonthStartAndEnd[1]);

            DynamicObject voucherInfoObj = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id, eafc_data_stauts", qFilter.toArray());

            // Each of the three outcomes below only marks the file with a status and skips it.
            // None of them counts as a success.
            if (voucherInfoObj == null) {
                fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_VOUCHER_DELETION.getValue());
                needUpdateFileInfos.add(fileInfoDetail);
                continue;

            } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(voucherInfoObj.getString("eafc_data_stauts"))) {
                fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_VOUCHER_ARCHIVED.getValue());
                needUpdateFileInfos.add(fileInfoDetail);
                continue;

            } else if (EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(voucherInfoObj.getString("eafc_data_stauts"))) {
                fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_VOUCHER_ARCHIVING.getValue());
                needUpdateFileInfos.add(fileInfoDetail);
                continue;
            }

            // The voucher is loaded in full here, because the filtered load above fetched only id
            // and eafc_data_stauts.
            DynamicObject voucherInfoDetail = BusinessDataServiceHelper.loadSingle(voucherInfoObj.get("id"), "eafc_voucher");

            if (validateVoucherFile(voucherInfoDetail, fileInfoDetail, needUpdateVouchers, needUpdateFileInfos)) {
                successNum++;
            }
        }

        // Status and rename changes for every file are saved in one batch before the bill, whether
        // or not any file was attached.
        SaveServiceHelper.save(needUpdateFileInfos.toArray(new DynamicObject[0]));

        // Task status is "3" either way, and only the description differs. For example, 10 files
        // with 7 attached give "导入数量:10,挂接成功数量：7,挂接失败数量：3".
        if (successNum == fileTreeInfos.size()) {
            billObj.set("eafc_task_status", "3");
            billObj.set("eafc_status_describe", "已完成(全部成功)");
        } else {
            billObj.set("eafc_task_status", "3");
            billObj.set("eafc_status_describe", "导入数量:".concat(String.valueOf(fileTreeInfos.size()))
                    .concat(",挂接成功数量：").concat(String.valueOf(successNum))
                    .concat(",挂接失败数量：").concat(String.valueOf(fileTreeInfos.size() - successNum)));
        }
        SaveServiceHelper.save(new DynamicObject[]{billObj});

        // 文件挂接成功才触发处理四查
        for (DynamicObject voucherObj : needUpdateVouchers) {
            Object voucherPkValue = voucherObj.getPkValue();
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(voucherPkValue, "eafc_base_bill");
            AbstractFourInspect.startHandleInspect(baseBill, null);
        }

        // Once tree rows exist, the result is success even if no file was attached; the per-file
        // outcome is only shown in the bill's status description.
        msgDto.setFlag(true);
        return msgDto;
    }

    /**
     * Attaches one collected file to an existing voucher. Returns false for a hash duplicate or
     * when saveOperate fails; otherwise the voucher gets the file through
     * addNewFileTypeCollection, is saved through saveOperate and is added to needUpdateVouchers.
     * Renamed or rejected tree rows go into needUpdateFileInfos for the caller to save.
     */
    private boolean validateVoucherFile(DynamicObject voucherInfoObj, DynamicObject fileInfoDetail, List<DynamicObject> needUpdateVouchers, List<DynamicObject> needUpdateFileInfos) {
        // Collect-type key "1" matches the one the other two collect paths pass to the factory.
        AbstractArcBusinessService businessService = ArchiveBusinessFactory.getBusinessService("1");
        DynamicObjectCollection voucherSubFiles = voucherInfoObj.getDynamicObjectCollection("eafc_entryfile");

        String originalVoucherName = fileInfoDetail.getString("eafc_file_name");
        // The name is split at its last dot, so "a.b(2).pdf" gives voucherName "a.b(2)" and suffix
        // ".pdf". The name must contain a dot, otherwise substring fails with index -1.
        String voucherName = originalVoucherName.substring(0, originalVoucherName.lastIndexOf("."));
        String nameSuffix = originalVoucherName.substring(originalVoucherName.lastIndexOf("."));
        // Stays "1" when the voucher has no non-null file entries. It becomes "2" as soon as one
        // exists.
        String fileType = "1";
        boolean repeatName = false;
        boolean repeatHash = false;
        int maxNum = 0;

        if (!voucherSubFiles.isEmpty()) {
            String fileTreeHash = fileInfoDetail.getString("eafc_file_hash");
            for (DynamicObject voucherFile : voucherSubFiles) {
                if (voucherFile == null) {
                    continue;
                }

                // A null hash on the collected file never counts as a duplicate.
                if (fileTreeHash != null && fileTreeHash.equals(voucherFile.getString("eafc_filehash"))) {
                    repeatHash = true;
                }

                if (originalVoucherName.equals(voucherFile.getString("eafc_filename"))) {
                    repeatName = true;
                }

                fileType = "2";
                // The number is read from inside the last pair of parentheses of the incoming
                // file's name. For example, "凭证(3).pdf" gives maxNum 3, and a name without
                // parentheses leaves it at 0.
                int leftBracket = originalVoucherName.lastIndexOf("(");
                int rightBracket = originalVoucherName.lastIndexOf(")");
                if (!(leftBracket == -1 || rightBracket == -1) && rightBracket > leftBracket) {
                    String indexStr = originalVoucherName.substring(leftBracket + 1, rightBracket);
                    if (StringUtil.isInteger(indexStr) && Integer.parseInt(indexStr) > maxNum) {
                        maxNum = Integer.parseInt(indexStr);
                    }
                }
            }
        }

        // A duplicate hash wins over a duplicate name. The file is marked with the MD5-repeat
        // status and the voucher is not changed.
        if (repeatHash) {
            fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_MD5_REPEAT.getValue());
            needUpdateFileInfos.add(fileInfoDetail);
            return false;
        }

        if (repeatName) {
            int bracketIndex = voucherName.lastIndexOf("(");
            // 新文件名要在后面拼上序号
            if (voucherName.endsWith(")") && bracketIndex != -1) {
                voucherName = voucherName.substring(0, bracketIndex);
            }
            voucherName = voucherName.concat("(").concat(String.valueOf(maxNum + 1)).concat(")");
            fileInfoDetail.set("eafc_file_name", voucherName.concat(nameSuffix));
            fileInfoDetail.set("eafc_node_name", voucherName.concat(nameSuffix));
            needUpdateFileInfos.add(fileInfoDetail);
        }

        // The status goes back from VAR_11 to VAR_2, and the check result is cleared, only when
        // this is the voucher's first file.
        if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(voucherInfoObj.getString("eafc_data_stauts")) && voucherSubFiles.isEmpty()) {
            voucherInfoObj.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            voucherInfoObj.set("eafc_check_result", "");
        }

        voucherInfoObj.set("modifytime", new Date());
        // The file is added to the voucher's eafc_entryfile collection with the file type worked
        // out above and the "PZ" business key before the save.
        businessService.addNewFileTypeCollection(voucherSubFiles, fileInfoDetail, fileType, "PZ");
        // On a failed save the voucher is not queued for inspection. A renamed tree row is still
        // in needUpdateFileInfos and is saved by the caller.
        if (!SaveServiceHelper.saveOperate("eafc_voucher", new DynamicObject[]{voucherInfoObj}, OperateOption.create()).isSuccess()) {
            return false;
        }
        needUpdateVouchers.add(voucherInfoObj);
        return true;
    }

    // 按凭证采集
    private MsgDto collectArchiveVoucher(ArchiveVoucherDTO avDto) {
        // Builds one voucher per archive entry that matches a tree node by passing a parameter map
        // to saveMainData. All vouchers are saved in one saveOperate call. On success it makes
        // sure the book manager record exists for the org and book type, marks the batch finished
        // and starts the inspections. Unlike the volume path, it does not check the tree structure
        // and does not update any volume.
        CustomArcMetaGenImpl metaGen = new CustomArcMetaGenImpl();
        TreeNode rootNode = avDto.getTreeNode();
        DynamicObject billObj = avDto.getBillObj();
        AbstractArcBusinessService businessService = ArchiveBusinessFactory.getBusinessService("1");
        DynamicObject org = billObj.getDynamicObject("eafc_org");
        DynamicObject arcorg = billObj.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type");
        DynamicObject businessType = billObj.getDynamicObject("eafc_business_type");
        DynamicObjectCollection archiveEnts = billObj.getDynamicObjectCollection("eafc_archive_info_ent");
        // 获取目录树第二层的节点集合
        List<TreeNode> voucherNode = DataUtil.getNodesAtLevel(rootNode, 2);

        List<DynamicObject> voucherSaveObjs = new ArrayList<>();
        MsgDto msgDto = new MsgDto();
        for (DynamicObject archiveEnt : archiveEnts) {
            String entId = archiveEnt.getString("id");
            // 获取归档分录行所对对应的树节点
            Optional<TreeNode> entNodeOpt = voucherNode.stream().filter(item -> StringUtils.equals(entId, item.getId())).findFirst();
            if (!entNodeOpt.isPresent()) {
                continue;
            }
            TreeNode entNode = entNodeOpt.get();
            // 获取当前节点以及子节点内的所有文件id
            Set<Long> treeAllFileIds = DataUtil.getNodeAllFileIds(entNode);
            // 查询这些文件对应的采集树数据
            DynamicObjectCollection queryTree = QueryServiceHelper.query("eafc_collect_tree", EafcUtil.getAllFieldSql("eafc_collect_tree"), new QFilter("id", "in", treeAllFileIds).toArray());
            Map<String, Object> paramMap = new HashMap<>();
            Map<String, String> extParamMap = new HashMap<>();
            // ---------------- 获取归档分录上的参数-------------------//

            Date accountYear = archiveEnt.getDate("eafc_account_year");
            String yearStr = DateUtils.format(accountYear, "yyyy");
            businessType = QueryUtil.getDynamicObjectOrId(businessType.getDataEntityType().getName(), businessType.getPkValue());
            String month = StringUtils.isNotBlank((archiveEnt.getString("eafc_account_month"))) ? archiveEnt.getString("eafc_account_month") : "";
            Calendar period = Calendar.getInstance();
            period.setTime(accountYear);
            // The 1-based month becomes Calendar's 0-based index in the entry's account year, and
            // the result is passed on as the accounting period.
            period.set(Calendar.MONTH, Integer.parseInt(month) - 1);

            // -------------------end----------------------------//
            paramMap.put("file-list", entNode);
            paramMap.put("orgId", org.getPkValue());
            paramMap.put("arcorg", arcorg.getPkValue());
            paramMap.put("bookTypeId", bookType.getPkValue());
            paramMap.put("businessType", businessType);
            paramMap.put("billtype", archiveEnt.getString("eafc_voucher_word"));
            paramMap.put("period", period.getTime());// 会计期间
            // Each entry gets a fresh random billid, while billcode comes from the node text.
            // voucher_no takes only the start of the entry's number range.
            paramMap.put("billid", UUID.randomUUID().toString());
            paramMap.put("billcode", entNode.getText());
            paramMap.put("voucher_no", archiveEnt.getString("eafc_voucher_no_start"));
            paramMap.put("queryTree", queryTree);
            paramMap.put("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            DynamicObject voucherSaveObj = businessService.saveMainData(billObj, paramMap, metaGen);
            voucherSaveObjs.add(voucherSaveObj);
        }

        // 保存凭证数据
        OperationResult result = SaveServiceHelper.saveOperate(
                "eafc_voucher", voucherSaveObjs.toArray(new DynamicObject[0]), OperateOption.create());
        // Starts as success and is turned to failure only by a failed save, so the batch and
        // inspections change only after all vouchers are stored.
        msgDto.setFlag(true);
        if (!result.isSuccess()) {
            List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
            String errMsg = "";
            if (!validateInfos.isEmpty()) {
                List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                errMsg = StringUtil.join(collect, ",");
            }
            log.warn("离线采集提交失败,原因:" + errMsg);
            msgDto.setFlag(false);
            msgDto.setMsg(errMsg);
        } else {
            ArchiveUtil.createBookManager(org, bookType);
            updateArchiveStatus(billObj);
            for (DynamicObject voucherObj : voucherSaveObjs) {
                Object pkValue = voucherObj.getPkValue();
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
                AbstractFourInspect.startHandleInspect(baseBill, null);
            }
        }
        return msgDto;
    }

    private void updateArchiveStatus(DynamicObject billObj) {
        // Task status "3" is saved on the bill at once. The name-based path sets the same status
        // itself, together with a description.
        billObj.set("eafc_task_status", "3"); //已完成
        SaveServiceHelper.save(new DynamicObject[]{billObj});
    }

    /**
     * Builds one eafc_volume per archive entry, in entry order, and saves all of them in one
     * "save" operation inside TX.required. On success each entry's eafc_case_number gets its
     * volume's primary key as a string. The entries are changed in memory only, and this method
     * does not save collectInfo itself.
     */
    @Override
    public void createVolumeInfo(DynamicObject collectInfo) {
        DynamicObject org = collectInfo.getDynamicObject("eafc_org");
        DynamicObject arcorg = collectInfo.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = collectInfo.getDynamicObject("eafc_book_type");
        DynamicObject businessType = collectInfo.getDynamicObject("eafc_business_type");
        String collectDime = collectInfo.getString("eafc_collect_dimension");
        Object orgId = org.getPkValue();
        Object bookTypeId = bookType.getPkValue();
        Object businessId = businessType.getPkValue();
        // Reloaded by id, because fillVolumeInfo reads eafc_category and eafc_storage_period from
        // this object.
        businessType = QueryUtil.getDynamicObjectOrId("eafc_business_type", businessId);
        DynamicObjectCollection archiveEnts = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        // 为每条归档分录创建案卷,并将案卷id回写到分录的案卷号字段上
        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> archiveEntrys = archiveEnts;
                // Index i links volume i to entry i, and the write-back loop below relies on the
                // same order.
                DynamicObject[] saveVolumes = new DynamicObject[archiveEntrys.size()];
                for (int i = 0; i < archiveEntrys.size(); i++) {
                    DynamicObject archiveEntry = archiveEntrys.get(i);
                    Date accountYear = archiveEntry.getDate("eafc_account_year");
                    DynamicObject saveVolume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("businessType", businessType);
                    paramMap.put("org", org);
                    paramMap.put("arcorg", arcorg);
                    paramMap.put("bookType", bookType);
                    paramMap.put("eafc_eafc_volume", archiveEntry.getString("eafc_case_no"));
                    paramMap.put("eafc_book", archiveEntry.getString("eafc_book_no"));
                    paramMap.put("eafc_book_total", archiveEntry.getString("eafc_book_total"));
                    paramMap.put("yearDate", archiveEntry.getDate("eafc_account_year"));
                    paramMap.put("month", archiveEntry.getString("eafc_account_month"));
                    fillVolumeInfo(saveVolume, paramMap);
                    saveVolumes[i] = saveVolume;
                }
                OperationResult opResult = OperationServiceHelper.executeOperate("save", "eafc_volume", saveVolumes, OperateOption.create());
                // A failed save always throws: with the joined validation messages when there are
                // any, otherwise with a fixed message. The catch below then rolls back.
                if (!opResult.isSuccess()) {
                    List<IOperateInfo> validateInfos = opResult.getAllErrorOrValidateInfo();
                    if (validateInfos.size() > 0) {
                        List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                        String errMsg = StringUtil.join(collect, ",");
                        log.info("createVolumeInfo:" + errMsg);
                        throw new KDBizException(errMsg);
                    } else {
                        throw new KDBizException("遇到错误,本次保存失败");
                    }

                } else {
                    for (int i = 0; i < archiveEntrys.size(); i++) {
                        // The primary keys are read after the save, once the save has assigned
                        // them to the volumes.
                        archiveEntrys.get(i).set("eafc_case_number", saveVolumes[i].getPkValue().toString());
                    }
                }
            } catch (Throwable e) {
                // The transaction is marked for rollback before the exception is rethrown, so no
                // volume from this call is committed and the caller still gets the original error.
                h.markRollback();
                log.error("保存失败", e);
                throw e;
            }
        }
    }

    // 获取或新建期间对应的案卷
    private DynamicObject getPeriodVolume(DynamicObject org, DynamicObject bookType, DynamicObject businessType, List<DynamicObject> archiveEntrys) {
        Object orgId = org.getPkValue();
        Object bookTypeId = bookType.getPkValue();
        Object businessId = businessType.getPkValue();
        // Year and month are taken from the first entry only, so the list must not be empty.
        DynamicObject archiveEntryFirst = archiveEntrys.get(0);
        Date yearDate = archiveEntryFirst.getDate("eafc_account_year");

        QFilter typeFilter = new QFilter("eafc_arcorg.id", "=", orgId)
                .and("eafc_eafc_book_type.id", "=", bookTypeId)
                .and("eafc_eafc_business.id", "=", businessId)
                .and("eafc_volume_stauts", "!=", "9");
        String month = archiveEntryFirst.getString("eafc_account_month");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(yearDate);
        // 查询范围为当年整年
        Calendar startYearCal = Calendar.getInstance();
        startYearCal.set(calendar.getWeekYear(), Calendar.JANUARY, 1, 0, 0, 0);
        startYearCal.set(Calendar.MILLISECOND, 0);
        Calendar endYearCal = Calendar.getInstance();
        endYearCal.set(calendar.getWeekYear(), Calendar.DECEMBER, 31, 23, 59, 59);
        QFilter filterDate = new QFilter("eafc_year", ">=", startYearCal.getTime())
                .and("eafc_year", "<=", endYearCal.getTime());
        if (StringUtils.isNotBlank(month)) {  // 当月不为空时才查询
            filterDate.and("eafc_month", "=", month);
        }
        QFilter[] filters = new QFilter[]{typeFilter, filterDate};
        DynamicObject[] loadVolumes = null;
        DynamicObject saveVolume = null;
        if (loadVolumes == null || loadVolumes.length == 0) {
            // No month or arcorg goes into the map, so fillVolumeInfo sets eafc_month and
            // eafc_arcorg to null and keeps the year date's own month as the period.
            saveVolume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("businessType", businessType);
            paramMap.put("org", org);
            paramMap.put("bookType", bookType);
            paramMap.put("yearDate", yearDate);
            fillVolumeInfo(saveVolume, paramMap);
        } else {
            saveVolume = loadVolumes[0];
        }

        QFilter abstractFilter = new QFilter("eafc_org", "=", org.getPkValue());

        return saveVolume;
    }

    /**
     * Copies the map values onto the volume and sets its fixed starting values: status "1", bill
     * status "A", and the current time and request user as creator. businessType must not be null,
     * because its category and storage period are read from it.
     */
    private void fillVolumeInfo(DynamicObject saveVolume, Map<String, Object> paramMap) {
        DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
        saveVolume.set("eafc_org", paramMap.get("org"));
        saveVolume.set("eafc_arcorg", paramMap.get("arcorg"));
        saveVolume.set("eafc_eafc_book_type", paramMap.get("bookType"));
        saveVolume.set("eafc_eafc_business", businessType);
        Calendar periodCal = null;
        Date yearDate = (Date) paramMap.get("yearDate");
        String month = (String) paramMap.get("month");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(yearDate);
        // A non-blank 1-based month replaces the year date's month. For example, "6" sets Calendar
        // index 5, June, and keeps the year date's year, day and time.
        if (StringUtils.isNotBlank(month)) {
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        }
        periodCal = calendar;
        saveVolume.set("eafc_eafc_period", periodCal);
        saveVolume.set("eafc_year", yearDate);
        saveVolume.set("eafc_month", month);

        saveVolume.set("eafc_eafc_basedatafield", businessType.get("eafc_category"));
        saveVolume.set("eafc_eafc_volume", paramMap.get("eafc_eafc_volume"));
        saveVolume.set("eafc_book", paramMap.get("eafc_book"));
        saveVolume.set("eafc_book_total", paramMap.get("eafc_book_total"));
        saveVolume.set("eafc_volume_stauts", "1");

        saveVolume.set("eafc_volume_time", new Date());
        saveVolume.set("eafc_volume_user", RequestContext.get().getUserName());
        saveVolume.set("eafc_eafc_encrypt_type", 2);

        saveVolume.set("eafc_eafc_eafc_entity_status", 1);
        saveVolume.set("eafc_eafc_open_log", 1);
        saveVolume.set("eafc_eafc_storage_period", businessType.get("eafc_storage_period"));
        saveVolume.set("billstatus", "A");
    }

    // 1.校验凭证归档数据设置
    @Override
    public MsgDto verifyVoucher(DynamicObject billObj) {
        // The two checks write into this one object, so the second check sees the flag the first
        // one left.
        MsgDto msgDto = new MsgDto();
        DynamicObject arcOrg = billObj.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type");
        String collectDime = billObj.getString("eafc_collect_dimension");
        DynamicObjectCollection archiveEnt = billObj.getDynamicObjectCollection("eafc_archive_info_ent");
        // The grouping key is the 4-digit account year, a dash and the month text, so an entry
        // with month "5" in year Y goes under "Y-5". The checks below split that key back into
        // year and month.
        Map<String, List<DynamicObject>> collectMap = archiveEnt.stream().collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate("eafc_account_year"), "yyyy") + "-" + item.getString("eafc_account_month")));
        // The batch check comes first. The voucher check runs only if the flag is still true
        // afterwards, so the caller sees one kind of conflict at a time.
        verifyArcForm(msgDto, arcOrg, bookType, collectDime, collectMap);
        if (!msgDto.isFlag()) {
            return msgDto;
        }
        verifyVoucherList(msgDto, arcOrg, bookType, collectDime, collectMap);
        return msgDto;
    }

    /**
     * Only dimension "1" runs a query here. For each period it looks for a volume with the same
     * org, book type, business number "PZ", year and month whose status is "3" or "8", and adds a
     * "Y年M月" part for each hit. Other dimensions leave msgDto unchanged.
     */
    private void verifyVolume(MsgDto msgDto, DynamicObject org, DynamicObject bookType, String collectDime, Map<String, List<DynamicObject>> collectMap) {
        Set<String> periodSet = collectMap.keySet();
        List<MsgDto> verDtos = new ArrayList<>();
        for (String period : periodSet) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<List<String>> entryVoucherNums = new ArrayList<>();
            List<DynamicObject> entrys = collectMap.get(period);
            if (entrys.size() == 0) {
                continue;
            }

            // The key is split on "-", so the year is the first part and the month the second,
            // with "月" added for display.
            String[] split = period.split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + "月";
            DynamicObject firstEntry = entrys.get(0);
            if ("1".equals(collectDime)) {
                Date accountYear = firstEntry.getDate("eafc_account_year");
                String accountMonth = firstEntry.getString("eafc_account_month");
                Date[] yearRange = VolumeUtil.getDateYearStartAndEnd(accountYear);
                QFilter volumeFilter = new QFilter("eafc_org", "=", org.getPkValue())
                        .and("eafc_eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_eafc_business.number", "=", "PZ")
                        .and("eafc_year", ">=", yearRange[0])
                        .and("eafc_year", "<=", yearRange[1])
                        .and("eafc_month", "=", accountMonth)
                        .and("eafc_volume_stauts", "in", new String[]{"3", "8"});
                StringBuilder colSb = new StringBuilder();
                if (QueryServiceHelper.exists("eafc_volume", volumeFilter.toArray())) {
                    colSb.append(accountYearStr).append("年").append(accountMonthStr);
                    verDto.setFlag(false);
                    verDto.setMsg(colSb.toString());
                    verDtos.add(verDto);
                }
            }
        }
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append("存在相同业务组织,账簿类型的归档中或已归档案卷").append(joinEntry);
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }
    }

    private void verifyVoucherList(MsgDto msgDto, DynamicObject arcOrg, DynamicObject bookType, String collectDime, Map<String, List<DynamicObject>> collectMap) {
        Set<String> periodSet = collectMap.keySet();
        List<MsgDto> verDtos = new ArrayList<>();
        for (String period : periodSet) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<List<String>> entryVoucherNums = new ArrayList<>();
            List<DynamicObject> entrys = collectMap.get(period);
            if (entrys.size() == 0) {
                continue;
            }

            String[] split = period.split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + "月";
            DynamicObject firstEntry = entrys.get(0);
            Date accountYear = firstEntry.getDate("eafc_account_year");
            String accountMonth = firstEntry.getString("eafc_account_month");

            Calendar newPeriod = Calendar.getInstance();
            // The date is set to day 1 of the entry's month, with the 1-based month turned into
            // Calendar's 0-based index, so the month range below can be found.
            newPeriod.set(Integer.parseInt(accountYearStr), Integer.parseInt(accountMonth) - 1, 1, 0, 0);
            Date[] startAndEndArr = VolumeUtil.getDateMonthStartAndEnd(newPeriod.getTime());
            // Shared by every entry in the period. copy() below keeps each entry's word and number
            // conditions from adding to this shared filter.
            QFilter commonFilter = new QFilter("eafc_arcorg", "=", arcOrg.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_business.number", "=", "PZ")
                    .and("eafc_period", ">=", startAndEndArr[0])
                    .and("eafc_period", "<=", startAndEndArr[1]);
            for (DynamicObject entry : entrys) {
                String voucherWord = entry.getString("eafc_voucher_word");
                String noStart = entry.getString("eafc_voucher_no_start");
                String noEnd = entry.getString("eafc_voucher_no_end");
                // Both branches run the same query, matching any number in the entry's range. They
                // differ only in the message: dimension "1" shows the range as "(start~end)",
                // while other dimensions show only the start number.
                if ("1".equals(collectDime)) {
                    StringBuilder colSb = new StringBuilder();
                    List<String> startEndArr = EafcUtil.generatorNumber(noStart, noEnd);
                    QFilter qFilter = commonFilter.copy()
                            .and("eafc_voucher_type", "=", voucherWord)
                            .and("eafc_vouchernum", "in", startEndArr);
                    if (QueryServiceHelper.exists("eafc_voucher", qFilter.toArray())) {
                        colSb.append(accountYearStr).append("年").append(accountMonthStr).append(" 凭证号(").append(noStart).append("~").append(noEnd).append(")");
                        verDto.setFlag(false);
                        verDto.setMsg(colSb.toString());
                        verDtos.add(verDto);
                    }
                } else {
                    StringBuilder colSb = new StringBuilder();
                    List<String> startEndArr = EafcUtil.generatorNumber(noStart, noEnd);
                    QFilter qFilter = commonFilter.copy()
                            .and("eafc_voucher_type", "=", voucherWord)
                            .and("eafc_vouchernum", "in", startEndArr);
                    if (QueryServiceHelper.exists("eafc_voucher", qFilter.toArray())) {
                        colSb.append(accountYearStr).append("年").append(accountMonthStr).append(" 凭证号(").append(noStart).append(")");
                        verDto.setFlag(false);
                        verDto.setMsg(colSb.toString());
                        verDtos.add(verDto);
                    }
                }
            }
        }
        // The parts for all periods are joined, each followed by a comma, into one message that
        // ends with a request to change the voucher numbers.
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append("相同业务组织,账簿类型,会计年度,会计月份,不允许重复,以下凭证号在凭证整理中存在,").append(joinEntry).append(" ,请修改凭证号");
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }
    }

    // 2. 校验同一期间+凭证字的凭证号或凭证范围是否已在当前业务组织、账簿类型下的归档批次中存在
    private void verifyArcForm(MsgDto msgDto, DynamicObject arcOrg, DynamicObject bookType,
                               String collectDime, Map<String, List<DynamicObject>> collectMap) {
        List<MsgDto> verDtos = new ArrayList<>();
        Set<String> periodSet = collectMap.keySet();
        // 内层for收集该分录行重复的批次号
        for (String period : periodSet) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<Map<String, Object>> entryMapList = new ArrayList<>();
            List<DynamicObject> entrys = collectMap.get(period);
            if (entrys.size() == 0) {
                continue;
            }
            DynamicObject firstEntry = entrys.get(0);
            // All of the period's voucher words feed one "in" condition, so one query covers every
            // entry of the period.
            List<String> voucherWords = entrys.stream().map(dynamicObject -> {
                return dynamicObject.getString("eafc_voucher_word");
            }).collect(Collectors.toList());
            String[] split = period.split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + "月";
            Date accountYear = firstEntry.getDate("eafc_account_year");
            String accountMonth = firstEntry.getString("eafc_account_month");
            Date[] yearRange = VolumeUtil.getDateYearStartAndEnd(accountYear);
            QFilter commonArcFilter = new QFilter("eafc_arcorg", "=", arcOrg.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_archive_info_ent.eafc_account_year", ">=", yearRange[0])
                    .and("eafc_archive_info_ent.eafc_account_year", "<=", yearRange[1])
                    .and("eafc_archive_info_ent.eafc_account_month", "=", accountMonth)
                    .and("eafc_archive_info_ent.eafc_voucher_word", "in", voucherWords);
            // 当前期间中已存在的归档批次
            DynamicObjectCollection queryAchives = QueryServiceHelper.query("eafc_archive_info", "billno,eafc_batch_no,eafc_archive_info_ent.eafc_account_year,eafc_collect_dimension,eafc_archive_info_ent.eafc_account_month,eafc_archive_info_ent.eafc_voucher_no_start,eafc_archive_info_ent.eafc_voucher_no_end",
                    commonArcFilter.toArray());
            for (DynamicObject entry : entrys) {
                Map<String, Object> entryVerMap = new HashMap<>();
                String noStart = entry.getString("eafc_voucher_no_start");
                String noEnd = entry.getString("eafc_voucher_no_end");
                String voucherWord = entry.getString("eafc_voucher_word");
                List<String> entryVoucherList = EafcUtil.generatorNumber(noStart, noEnd);
                List<DynamicObject> existArchiveInfos = new ArrayList<>();
                if (queryAchives.size() > 0) {
                    // A dimension-"1" entry overlaps an existing range row when the two number
                    // ranges share any number, and it overlaps a single-number row when that row's
                    // start number is in the entry's range.
                    if ("1".equals(collectDime)) {
                        existArchiveInfos =   queryAchives.stream().filter(dynamicObject ->{
                            String dime = dynamicObject.getString("eafc_collect_dimension");
                            String tmpNoEnd = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_end");
                            String tmpNoStart = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_start");
                            if ("1".equals(dime)) {
                                List<String> tmpVoucherList = EafcUtil.generatorNumber(tmpNoStart, tmpNoEnd);
                                return entryVoucherList.stream().anyMatch(tmpVoucherList::contains);
                            }
                            return entryVoucherList.contains(tmpNoStart);
                        }).collect(Collectors.toList());
                    } else {
                        // A single-number entry overlaps an existing range row when the entry's
                        // start lies inside that range, and it overlaps a single-number row when
                        // the two start numbers are equal.
                        existArchiveInfos = queryAchives.stream().filter(dynamicObject -> {
                            String dime = dynamicObject.getString("eafc_collect_dimension");
                            String tmpNoEnd = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_end");
                            String tmpNoStart = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_start");
                            if ("1".equals(dime)) {
                                List<String> tmpVoucherList = EafcUtil.generatorNumber(tmpNoStart, tmpNoEnd);
                                return tmpVoucherList.contains(noStart);
                            }

                            return noStart.equals(tmpNoStart);
                        }).collect(Collectors.toList());
                    }
                }
                if (existArchiveInfos.size() > 0) {
                    entryVerMap.put("flag", false);
                    // Each matched batch number is followed by a comma before joining, so the
                    // message lists every batch this entry overlaps.
                    List<Object> list = existArchiveInfos.stream().map(dynamicObject -> dynamicObject.get("eafc_batch_no") + ",").collect(Collectors.toList());
                    String joinBatch = StringUtil.join(list);
                    entryVerMap.put("batch", joinBatch);
                    entryVerMap.put("voucher_word", voucherWord);
                    entryVerMap.put("no_start", noStart);
                    entryVerMap.put("no_end", noEnd);
                    entryMapList.add(entryVerMap);
                }
            }
            // 拼接提示信息
            StringBuilder colSb = new StringBuilder();
            // A period adds a message only when at least one of its entries overlapped. The
            // message holds the year and month once, then one part per overlapping entry.
            if (entryMapList.size() > 0) {
                colSb.append(",会计年度 ").append(accountYearStr).append(",会计月 ").append(accountMonthStr);
                for (int i = 0; i < entryMapList.size(); i++) {
                    verDto.setFlag(false);
                    Map<String, Object> entryMap = entryMapList.get(i);
                    colSb.append("批次号:").append(entryMap.get("batch")).append(" 中存在相同凭证字:\"").append(entryMap.get("voucher_word")).append("\" 和凭证号范围,");
                    // Dimension "1" shows the range as "(start -end)", while other dimensions show
                    // only the start number.
                    if ("1".equals(collectDime)) {
                        colSb.append(" 凭证号(").append(entryMap.get("no_start")).append(" -").append(entryMap.get("no_end")).append(")");
                    } else {
                        colSb.append(" 凭证号").append(entryMap.get("no_start"));
                    }
                    colSb.append(" 凭证号范围不能重复,请修改!");
                }
                verDto.setMsg(colSb.toString());
                verDtos.add(verDto);
            }

        }
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append("相同业务组织,账簿类型,会计年度,会计月份,不允许重复,以下批次号重复,").append(joinEntry);
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }

    }

    /**
     * Query-based form of the batch check: for each entry it asks the database for batch rows with
     * the same org, book type, year, month and voucher word whose number ranges meet the entry's,
     * and builds the same kind of message as verifyArcForm.
     */
    public MsgDto verifyVoucher1(DynamicObject billObj) {
        MsgDto msgDto = new MsgDto();
        List<MsgDto> verDtos = new ArrayList<>();
        DynamicObject org = billObj.getDynamicObject("eafc_org");
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type");
        String collectDime = billObj.getString("eafc_collect_dimension");
        DynamicObjectCollection archiveEnt = billObj.getDynamicObjectCollection("eafc_archive_info_ent");
        Map<String, List<DynamicObject>> collectMap = archiveEnt.stream().collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate("eafc_account_year"), "yyyy") + "-" + item.getString("eafc_account_month")));
        Set<String> periodSet = collectMap.keySet();
        for (String period : periodSet) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<Map<String, Object>> entryMapList = new ArrayList<>();
            List<DynamicObject> entrys = collectMap.get(period);
            String[] split = period.split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + "月";
            for (DynamicObject entry : entrys) {
                Map<String, Object> entryVerMap = new HashMap<>();
                String noStart = entry.getString("eafc_voucher_no_start");
                String noEnd = entry.getString("eafc_voucher_no_end");
                String voucherWord = entry.getString("eafc_voucher_word");
                Date accountYear = entry.getDate("eafc_account_year");
                String accountMonth = entry.getString("eafc_account_month");
                Date[] yearRange = VolumeUtil.getDateYearStartAndEnd(accountYear);
                QFilter commonArcFilter = new QFilter("eafc_org", "=", org.getPkValue())
                        .and("eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_archive_info_ent.eafc_account_year", ">=", yearRange[0])
                        .and("eafc_archive_info_ent.eafc_account_year", "<=", yearRange[1])
                        .and("eafc_archive_info_ent.eafc_account_month", "=", accountMonth)
                        .and("eafc_archive_info_ent.eafc_voucher_word", "=", voucherWord);
                DynamicObjectCollection existArchiveInfos = null;

                if ("1".equals(collectDime)) {
                    // For a range entry, the four filters cover an existing range that starts
                    // inside and runs past the entry, one that starts before and ends inside it,
                    // one that contains it, and one that lies inside it.
                    QFilter arcDateFilter1 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noEnd)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", ">=", noEnd);
                    QFilter arcDateFilter2 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", "<=", noEnd);
                    QFilter arcDateFilter3 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", ">=", noEnd);
                    QFilter arcDateFilter4 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", "<=", noEnd);
                    QFilter arcFilter1 = new QFilter("eafc_collect_dimension", "=", "1");
                    arcFilter1.and(arcDateFilter1.or(arcDateFilter2).or(arcDateFilter3).or(arcDateFilter4));
                    // An existing single-number batch matches when its start number lies between
                    // the entry's start and end.
                    QFilter arcFilter2 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noEnd)
                            .and("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_collect_dimension", "=", "2");
                    // Copied so that each entry's range conditions do not add to the shared base
                    // filter built for it.
                    QFilter arcFilter = commonArcFilter.copy();
                    arcFilter.and(arcFilter1.or(arcFilter2));

                    existArchiveInfos = QueryServiceHelper.query("eafc_archive_info", "billno,eafc_batch_no,eafc_archive_info_ent.eafc_account_year,eafc_archive_info_ent.eafc_account_month,eafc_archive_info_ent.eafc_voucher_no_start,eafc_archive_info_ent.eafc_voucher_no_end",
                            arcFilter.toArray());
                } else {
                    QFilter arcFilter1 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", "<=", noStart)
                            .and("eafc_collect_dimension", "=", "1");
                    QFilter arcFilter2 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "=", noStart)
                            .and("eafc_collect_dimension", "=", "2");
                    QFilter arcFilter = commonArcFilter.copy();
                    arcFilter.and(arcFilter1.or(arcFilter2));

                    existArchiveInfos = QueryServiceHelper.query("eafc_archive_info", "billno,eafc_batch_no,eafc_archive_info_ent.eafc_account_year,eafc_archive_info_ent.eafc_account_month,eafc_archive_info_ent.eafc_voucher_no_start,eafc_archive_info_ent.eafc_voucher_no_end",
                            arcFilter.toArray());
                }
                // Each entry with a match records its batch numbers, voucher word and number range
                // for the period's message below.
                if (existArchiveInfos.size() > 0) {
                    entryVerMap.put("flag", false);
                    List<Object> list = existArchiveInfos.stream().map(dynamicObject -> dynamicObject.get("eafc_batch_no") + ",").collect(Collectors.toList());
                    String joinBatch = StringUtil.join(list);
                    entryVerMap.put("batch", joinBatch);
                    entryVerMap.put("voucher_word", voucherWord);
                    entryVerMap.put("no_start", noStart);
                    entryVerMap.put("no_end", noEnd);
                    entryMapList.add(entryVerMap);
                }
            }
            StringBuilder colSb = new StringBuilder();
            if (entryMapList.size() > 0) {
                colSb.append(",会计年度 ").append(accountYearStr).append(",会计月 ").append(accountMonthStr);
                for (int i = 0; i < entryMapList.size(); i++) {
                    verDto.setFlag(false);
                    Map<String, Object> entryMap = entryMapList.get(i);
                    colSb.append("批次号:").append(entryMap.get("batch")).append(" 中存在相同凭证字:\"").append(entryMap.get("voucher_word")).append("\" 和凭证号范围,");
                    if ("1".equals(collectDime)) {
                        colSb.append(" 凭证号(").append(entryMap.get("no_start")).append(" -").append(entryMap.get("no_end")).append(")");
                    } else {
                        colSb.append(" 凭证号").append(entryMap.get("no_start"));
                    }
                    colSb.append(" 凭证号范围不能重复,请修改!");
                }
                verDto.setMsg(colSb.toString());
                verDtos.add(verDto);
            }

        }
        // The parts for all periods are joined, each followed by a comma, behind the same fixed
        // prefix that verifyArcForm uses.
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append("相同业务组织,账簿类型,会计年度,会计月份,不允许重复,以下批次号重复,").append(joinEntry);
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }

        if (msgDto.isFlag()) {

        }
        msgDto.setFlag(false);
        return msgDto;
    }
}
