/*
 * Checked exception that carries only a message, raised when an archive file download or save
 * fails.
 */
package kd.eafc.common.exception;

/**
 * 档案文件处理（下载、保存）失败
 */
public class EafcFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public EafcFileException(String message) {
        super(message);
    }
}
