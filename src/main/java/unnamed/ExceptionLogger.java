/*
 * Appends the exception message to the caller's builder, which is changed in place, and logs the
 * result at error level.
 */
package unnamed;

import com.tencent.mm.opensdk.utils.Log;

public abstract class ExceptionLogger {

    /** 错误日志 */
    public static void logError(Exception e, StringBuilder sb, String logTag) {
        sb.append(e.getMessage());
        Log.e(logTag, sb.toString());
    }
}
