package org.a.b.b;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a response handler producing a T. Only its name is used.
 */
public interface m<T> {
}
