/*
 * Declares a status query for archive records: it takes a list of request items and returns a list
 * of status results.
 */
package kd.eafc.collect.service;

import java.util.List;

import kd.eafc.collect.openapi.v2.data.ArchiveRecordDataResult;
import kd.eafc.collect.openapi.v2.model.ArchiveReqItemModel;

/**
 * 档案信息收集
 *
 **/
public interface ArchiveRecordService {

    List<ArchiveRecordDataResult> getArchiveStatus(List<ArchiveReqItemModel> reqItems);
}
