package org.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a response; b() is its body.
 */
public class ae {
    private final org.a.b.e.a_2 body;

    public ae(org.a.b.e.a_2 body) {
        this.body = body;
    }

    public org.a.b.e.a_2 b() {
        return body;
    }
}
