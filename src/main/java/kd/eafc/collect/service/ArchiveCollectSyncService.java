package kd.eafc.collect.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;

/**
 * @Description 档案同步服务接口
 */
public interface ArchiveCollectSyncService {

    /**
     * 保存凭证接口服务
     * @param voucherDTO 凭证信息对象传输
     * @return 结果信息
     */
    MsgDto saveVoucher(List<ArchiveVoucherDTO> voucherDTO);

    /**
     * 凭证归档，创建档案信息，
     * @param appDynamic           档案集成归档对象
     */
    void createVolumeInfo(DynamicObject appDynamic);

    /**
     * 数电凭证查验
     */
    MsgDto verifyVoucher(DynamicObject appDynamic);
}
