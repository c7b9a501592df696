/*
 * Replacement for the part of AndroidX core that the app calls (no registry reached here serves
 * AndroidX): the platform's own calls, which exist on every API level the app supports.
 */
package androidx.core.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
