/*
 * Declares a final class that implements org.a.b.b.f. Its overloads take a request, optionally a
 * target y, a response handler and an org.a.b.j.h context. Static helpers take a cache directory
 * string, a ContentResolver, a response v, raw bytes or an ab request. Every constructor and
 * method body throws RuntimeException on entry, so no call returns a value or touches the static
 * field a. Callers can compile against these signatures, but any call fails at run time.
 */
package android.a.b;

import android.content.ContentResolver;
import android.content.Context;

import java.io.InputStream;

import org.a.b.ab;
import org.a.b.ae;
import org.a.b.c.c_2;
import org.a.b.v;
import org.a.b.y;

public final class a_2 implements org.a.b.b.f {
    /**
     * No method in this class reads or writes this field, because every body throws before
     * reaching any field access.
     */
    public static long a;

    /**
     * The constructor is package-private, so outside code has only the static a(String) factories
     * for an instance, and those throw as well.
     */
    a_2() {
        throw new RuntimeException("Stub!");
    }

    public static long a(ContentResolver cr) {
        throw new RuntimeException("Stub!");
    }

    public static a_2 a(String cacheDir) {
        throw new RuntimeException("Stub!");
    }

    public static a_2 a(String cacheDir, Context context) {
        throw new RuntimeException("Stub!");
    }

    public static InputStream a(v response) {
        throw new RuntimeException("Stub!");
    }

    public static org.a.b.e.a_2 a(byte[] data, ContentResolver resolver) {
        throw new RuntimeException("Stub!");
    }

    public static void a(ab httpRequest) {
        throw new RuntimeException("Stub!");
    }

    public static long b(String cacheDir) {
        throw new RuntimeException("Stub!");
    }

    /**
     * These overloads return the T that the handler type yields. The four variants differ only in
     * whether a target y and a context h are passed.
     */
    @Override
    public <T> T a(org.a.b.b.b.k request, org.a.b.b.m<? extends T> responseHandler) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public <T> T a(org.a.b.b.b.k request, org.a.b.b.m<? extends T> responseHandler, org.a.b.j.h context) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public <T> T a(y target, ab request, org.a.b.b.m<? extends T> responseHandler) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public <T> T a(y target, ab request, org.a.b.b.m<? extends T> responseHandler, org.a.b.j.h context) {
        throw new RuntimeException("Stub!");
    }

    /**
     * These four overloads return an ae directly instead of going through a handler, with the same
     * target and context variants.
     */
    @Override
    public ae a(org.a.b.b.b.k request) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public ae a(org.a.b.b.b.k request, org.a.b.j.h context) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public ae a(y target, ab request) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public ae a(y target, ab request, org.a.b.j.h context) {
        throw new RuntimeException("Stub!");
    }

    public void a() {
        throw new RuntimeException("Stub!");
    }

    public void a(String key, int value) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public org.a.b.i.g b() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public c_2 c() {
        throw new RuntimeException("Stub!");
    }

    public void d() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Exceptions thrown from finalize are ignored by the JVM finalizer, so this throw has no
     * effect when the collector calls it.
     */
    @Override
    protected void finalize() {
        throw new RuntimeException("Stub!");
    }
}
