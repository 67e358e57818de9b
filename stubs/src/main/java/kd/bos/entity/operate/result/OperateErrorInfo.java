// Stand-in for the host platform's operation error message.
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;

    private String message;
    private String title;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, ErrorLevel level, String title, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.title = title;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
