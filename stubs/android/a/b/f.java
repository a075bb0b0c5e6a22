package android.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a cached body. Only its name is used.
 */
public class f {
}
