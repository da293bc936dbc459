// Stand-in for Kotlin's string functions (kotlin.text.StringsKt) under their shrunk names:
// hands on to kotlin-stdlib. The last int of e and f is Kotlin's default-argument mask: bit 1
// set means startIndex takes its default, bit 2 that ignoreCase does.
package d.i;

import kotlin.text.StringsKt;

public final class k {
    // indexOf
    public static int e(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(s, other, (mask & 2) == 0 ? startIndex : 0, (mask & 4) == 0 && ignoreCase);
    }

    // lastIndexOf, searched back from the last index by default
    public static int f(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.lastIndexOf(s, other, (mask & 2) == 0 ? startIndex : StringsKt.getLastIndex(s), (mask & 4) == 0 && ignoreCase);
    }

    // indexOf
    public static int b(CharSequence s, String other, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOf(s, other, startIndex, ignoreCase);
    }

    // trim
    public static CharSequence h(String s) {
        return StringsKt.trim((CharSequence) s);
    }
}
