// Stand-in for the host platform's ORM design error (e.g. reading a property an entity does not declare).
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;

    public ORMDesignException(String code, String message) {
        super(message);
        this.code = code;
    }

    public ORMDesignException(String message) {
        this("ORMDesignException", message);
    }

    public String getCode() {
        return code;
    }
}
