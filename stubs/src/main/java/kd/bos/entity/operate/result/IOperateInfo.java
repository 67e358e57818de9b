// Stand-in for the host platform's operation message (one error or validation message of an operation).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getMessage();

    String getTitle();

    ErrorLevel getLevel();

    Object getPkValue();
}
