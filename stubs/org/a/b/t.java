package org.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: an open connection, as android.a.b.b implements it.
 */
public interface t {
    void a(int timeout);

    boolean a();

    void d_();

    int f();

    void h();

    boolean k();

    u l();
}
