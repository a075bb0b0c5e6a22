/*
 * Subclass of d that holds an o and a b. Its constructor passes nulls to d's constructor and then
 * throws.
 */
package android.a.b;

import android.content.Context;

import java.io.File;

import org.a.b.y;

public class i extends d {
    protected o c;
    protected b d;

    i() {
        super((Context) null, (y) null, (l) null);
        throw new RuntimeException("Stub!");
    }

    public static void a(File fileOrDirectory) {
        throw new RuntimeException("Stub!");
    }
}
