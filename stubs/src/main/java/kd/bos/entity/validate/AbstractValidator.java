// Stand-in for the host platform's operation validator base (messages added here make their rows fail).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private String operateKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<ExtendedDataEntity> errorEntities = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation pipeline before validate(). */
    public void initialize(String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorEntities.add(dataEntity);
        errors.add(new OperateErrorInfo(dataEntity == null ? null : dataEntity.getBillPkId(), ErrorLevel.Error, null, message));
    }

    /** The rows messages were added for, parallel to getErrors(). */
    public List<ExtendedDataEntity> getErrorEntities() {
        return errorEntities;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
