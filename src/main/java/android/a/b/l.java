/*
 * Package-private contract for looking up, storing and checking k entries by y key.
 */
package android.a.b;

import org.a.b.y;

interface l {
    k a();

    k a(y key);

    void a(k entry);

    boolean b(y key);
}
