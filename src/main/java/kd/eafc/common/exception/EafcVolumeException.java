/*
 * Checked exception for volume operations that are not allowed; its message is shown to the user.
 * AutoVolumeHelper throws it when a volume save fails and logs it for each group.
 */
package kd.eafc.common.exception;

/**
 * 组卷、拆卷等案卷操作不允许时抛出，消息直接提示给用户
 */
public class EafcVolumeException extends Exception {

    private static final long serialVersionUID = 1L;

    public EafcVolumeException(String message) {
        super(message);
    }

    public EafcVolumeException(String message, Throwable cause) {
        super(message, cause);
    }
}
