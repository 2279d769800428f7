// Stand-in for the platform: transactions on the stand-in database and the anonymous context.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {

    public interface Callable {
        Object call(Context context) throws MatrixException;
    }

    /**
     * The update flag is ignored and every call takes the same whole-database snapshot, whereas
     * the platform opens a read-only transaction when it is false.
     */
    public static void startTransaction(Context context, boolean update) throws FrameworkException {
        context.startTransaction();
    }

    public static void commitTransaction(Context context) throws FrameworkException {
        context.commitTransaction();
    }

    public static void abortTransaction(Context context) {
        context.abortTransaction();
    }

    public static Object runInAnonymousContext(Callable callable) throws MatrixException {
        return callable.call(new Context("anonymous", ""));
    }
}
