/*
 * Replacement for AndroidX core's FileProvider.getUriForFile (no registry reached here serves
 * AndroidX): the file's path under a content URI of the given authority.
 */
package androidx.core.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Uses the raw absolute path. AndroidX instead maps configured roots and throws for files
        // outside them.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }
}
