// Stand-in for the platform: the platform's checked exception.
package matrix.util;

public class MatrixException extends Exception {
    private static final long serialVersionUID = 1L;

    public MatrixException(String message) { super(message); }

    public MatrixException(Throwable cause) { super(cause == null ? null : cause.getMessage(), cause); }
}
