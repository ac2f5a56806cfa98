// Stand-in for the support library's ContextCompat, which no registry here serves with this
// member: the call that ActivityPlay makes, handed on to the platform's own Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
