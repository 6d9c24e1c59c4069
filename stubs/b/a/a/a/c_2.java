// Stand-in for the crash-reporting framework that the code names by its obfuscated name b.a.a.a.c_2
// (starts the crash-reporting kits): starts nothing.
package b.a.a.a;

import android.content.Context;

public final class c_2 {
    private c_2() {
    }

    public static void a(Context context, Object... kits) {
    }
}
