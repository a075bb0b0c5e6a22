package android.a.b;

import android.content.Context;

import org.a.b.y;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: the caching client that android.a.b.i extends. Only its constructor is used.
 */
public class d {
    d(Context context, y host, l cache) {
    }
}
