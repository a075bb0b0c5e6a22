package android.a.a;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a status line. Only its name is used.
 */
public class a_2 {
}
