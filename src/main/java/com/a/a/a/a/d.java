/*
 * Extends org.a.b.e.a_2 with an array of e parts, an optional org.a.b.i.g params object and a
 * constant key string a. Every constructor and method throws RuntimeException. Writing to an
 * OutputStream, reading the length from d() and getting a stream from e() never produce data.
 */
package com.a.a.a.a;

import java.io.InputStream;
import java.io.OutputStream;

import org.a.b.o;

public class d extends org.a.b.e.a_2 {
    public static final String a = "http.method.multipart.boundary";
    /**
     * The field is set to null once the superclass constructor returns. Each constructor body then
     * throws before it can store the parts array.
     */
    protected e[] b = null;

    public d(e[] parts) {
        throw new RuntimeException("Stub!");
    }

    public d(e[] parts, org.a.b.i.g params) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void a(OutputStream out) {
        throw new RuntimeException("Stub!");
    }

    protected byte[] a() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean b() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public o c() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public long d() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public InputStream e() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean f() {
        throw new RuntimeException("Stub!");
    }
}
