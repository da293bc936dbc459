// Stand-in for Kotlin's Regex (kotlin.text.Regex) under its shrunk name: hands on to kotlin-stdlib.
package d.i;

import kotlin.text.Regex;

import java.util.regex.Pattern;

public final class d_2 {
    private final Regex regex;
    public final Pattern b;

    public d_2(String pattern) {
        this.regex = new Regex(pattern);
        this.b = this.regex.toPattern();
    }

    // matches: true when the whole input matches
    public boolean a(CharSequence input) {
        return this.regex.matches(input);
    }
}
