package org.a.b.b;

import java.io.IOException;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a protocol error. Only its name is used.
 */
public class c_2 extends IOException {
}
