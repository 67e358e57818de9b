// Stand-in for the host platform's operation result (success pk ids in input order, error/validation messages).
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }

    /** Every error and validation message, in the order they were raised. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", errors=" + allErrorInfo + "}";
    }
}
