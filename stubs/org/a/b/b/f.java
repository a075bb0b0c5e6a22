package org.a.b.b;

import org.a.b.ab;
import org.a.b.ae;
import org.a.b.y;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: the client, as android.a.b.a_2 implements it.
 */
public interface f {
    <T> T a(org.a.b.b.b.k request, m<? extends T> responseHandler);

    <T> T a(org.a.b.b.b.k request, m<? extends T> responseHandler, org.a.b.j.h context);

    <T> T a(y target, ab request, m<? extends T> responseHandler);

    <T> T a(y target, ab request, m<? extends T> responseHandler, org.a.b.j.h context);

    ae a(org.a.b.b.b.k request);

    ae a(org.a.b.b.b.k request, org.a.b.j.h context);

    ae a(y target, ab request);

    ae a(y target, ab request, org.a.b.j.h context);

    org.a.b.i.g b();

    org.a.b.c.c_2 c();
}
