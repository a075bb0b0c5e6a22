package org.a.b.b.b;

import java.net.URI;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a request to a URI.
 */
public interface k {
    URI a();
}
