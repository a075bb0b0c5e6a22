package org.a.b.b.b;

import java.net.URI;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a GET request.
 */
public class d implements k {
    private final URI uri;

    public d(URI uri) {
        this.uri = uri;
    }

    @Override
    public URI a() {
        return uri;
    }
}
