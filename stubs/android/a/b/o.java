package android.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a cache policy. Only its name is used.
 */
public class o {
}
