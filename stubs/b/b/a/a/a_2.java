// Stand-in for Kotlin's String.startsWith under its shrunk name: hands on to kotlin-stdlib.
package b.b.a.a;

import kotlin.text.StringsKt;

public final class a_2 {
    // mask: Kotlin's default-argument bits; bit 1 set means ignoreCase takes its default, false
    public static boolean D(String s, String prefix, boolean ignoreCase, int mask) {
        return StringsKt.startsWith(s, prefix, (mask & 2) == 0 && ignoreCase);
    }
}
