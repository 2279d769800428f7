// Stand-in for the platform: the exception of the platform's application framework.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
    private static final long serialVersionUID = 1L;

    public FrameworkException(String message) { super(message); }

    public FrameworkException(Throwable cause) { super(cause); }
}
