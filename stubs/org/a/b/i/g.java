package org.a.b.i;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: client parameters. Only its name is used.
 */
public class g {
}
