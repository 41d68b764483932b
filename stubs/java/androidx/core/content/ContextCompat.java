// Stand-in for androidx.core (not served by Maven Central): hands on to the platform's call.
package androidx.core.content;

import android.content.Context;

public class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }
}
