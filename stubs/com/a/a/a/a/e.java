package com.a.a.a.a;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a multipart part. Only its name is used.
 */
public class e {
}
