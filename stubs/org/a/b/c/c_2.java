package org.a.b.c;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a connection manager. Only its name is used.
 */
public class c_2 {
}
