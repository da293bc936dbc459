// Stand-in for AndroidX's NotificationCompatJellybean under its shrunk name: AndroidX keeps that class
// package-private, so it can't be called by its own name.
package a.g.b;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.List;

public final class j {
    // the non-null bundles by index, null when there are none
    public static SparseArray<Bundle> a(List<Bundle> bundles) {
        SparseArray<Bundle> array = null;
        for (int index = 0; index < bundles.size(); index++) {
            if (bundles.get(index) != null) {
                if (array == null) {
                    array = new SparseArray<>();
                }
                array.put(index, bundles.get(index));
            }
        }
        return array;
    }

    // the bundles as an array, null for null
    public static Bundle[] b(Bundle[] bundles) {
        return bundles == null ? null : bundles.clone();
    }
}
