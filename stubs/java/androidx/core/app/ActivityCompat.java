/*
 * Replacement for AndroidX core's ActivityCompat (no registry reached here serves AndroidX): the
 * app calls only what it inherits from ContextCompat.
 */
package androidx.core.app;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
