/*
 * Summary bean for one inspection batch as shown in a list: batch number, stage, archive counts,
 * inspection type, time and inspector, held in private fields with plain accessors and no logic.
 */
package kd.eafc.collect.model.inspect;

import java.util.Date;

public class InspectListInfo {

    /**
     * 批次检测号
     * */
    private String inspectBatchNo;

    /**
    * 检测环节
     * 1 申请 2 接收 3 整理 4 保存 5 利用
    * */
    private int inspectLink;

    /**
    * 检测档案数量
    * */
    private int inspectNum;

    /**
    * 检测通过档案数量
    * */
    private int inspectPass;

    /**
     * 检测失败档案数量
     * */
    private int inspectFail;

    /**
    * 检测类型
     * 1、人工检测；2、自动检测
    * */
    private String inspectType;


    /**
    * 检测时间
    * */
    private Date inspectTime;

    /**
     * 检测人
     * */
    private String inspector;

    public String getInspectBatchNo() {
        return inspectBatchNo;
    }

    public void setInspectBatchNo(String inspectBatchNo) {
        this.inspectBatchNo = inspectBatchNo;
    }

    public int getInspectLink() {
        return inspectLink;
    }

    public void setInspectLink(int inspectLink) {
        this.inspectLink = inspectLink;
    }

    /**
     * The total, passed and failed counts are set independently; nothing here keeps inspectPass
     * plus inspectFail equal to inspectNum, so callers must keep them consistent. All three
     * default to 0.
     */
    public int getInspectNum() {
        return inspectNum;
    }

    public void setInspectNum(int inspectNum) {
        this.inspectNum = inspectNum;
    }

    public int getInspectPass() {
        return inspectPass;
    }

    public void setInspectPass(int inspectPass) {
        this.inspectPass = inspectPass;
    }

    public int getInspectFail() {
        return inspectFail;
    }

    public void setInspectFail(int inspectFail) {
        this.inspectFail = inspectFail;
    }

    /**
     * Unlike inspectLink, which is an int code, the inspection type is held as a String code, so
     * compare it with "1" or "2" rather than with numbers.
     */
    public String getInspectType() {
        return inspectType;
    }

    public void setInspectType(String inspectType) {
        this.inspectType = inspectType;
    }

    public Date getInspectTime() {
        return inspectTime;
    }

    public void setInspectTime(Date inspectTime) {
        this.inspectTime = inspectTime;
    }

    public String getInspector() {
        return inspector;
    }

    public void setInspector(String inspector) {
        this.inspector = inspector;
    }
}
