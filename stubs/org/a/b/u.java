package org.a.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: connection metrics. Only its name is used.
 */
public class u {
}
