// Stand-in for Kotlin's regex match result under its shrunk name: a holds the java.util.regex Matcher.
package d.i;

import java.util.regex.Matcher;

public final class c_2 {
    public final Matcher a;

    public c_2(Matcher matcher, CharSequence input) {
        this.a = matcher;
    }
}
