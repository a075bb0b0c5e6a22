/*
 * Implements l with two Context-based constructors, one of which also takes an int threshold. The
 * lookup and check methods from l, plus b(), c() and a(k, boolean), are synchronized on the
 * instance. Factory-style methods build an m from strings, an optional android.a.a.a_2 status, a
 * header map, an f body, an InputStream and an int. Every body throws RuntimeException, so the
 * lock is released as the exception propagates.
 */
package android.a.b;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

import org.a.b.y;

public class n implements l {
    public n(Context context) {
        throw new RuntimeException("Stub!");
    }

    public n(Context context, int compactionThreshold) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public synchronized k a() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public synchronized k a(y key) {
        throw new RuntimeException("Stub!");
    }

    /**
     * This overload and b(...) take a status argument; the a(...) variant that follows omits it.
     */
    public m a(String expiration, android.a.a.a_2 status, String etag, Map<String, String> origResponseHeaders, f body, InputStream vary, int in) {
        throw new RuntimeException("Stub!");
    }

    public m a(String expiration, String etag, Map<String, String> origResponseHeaders, f body, InputStream vary, int in) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Unlike a(k, boolean) and the other l methods, a(k) is not synchronized.
     */
    @Override
    public void a(k entry) {
        throw new RuntimeException("Stub!");
    }

    protected synchronized void a(k entry, boolean append) {
        throw new RuntimeException("Stub!");
    }

    public m b(String expiration, android.a.a.a_2 status, String etag, Map<String, String> origResponseHeaders, f body, InputStream vary, int in) {
        throw new RuntimeException("Stub!");
    }

    public synchronized void b() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public synchronized boolean b(y key) {
        throw new RuntimeException("Stub!");
    }

    public synchronized void c() {
        throw new RuntimeException("Stub!");
    }

    public y d() {
        throw new RuntimeException("Stub!");
    }

    public void e() {
        throw new RuntimeException("Stub!");
    }

    public void f() {
        throw new RuntimeException("Stub!");
    }

    public void g() {
        throw new RuntimeException("Stub!");
    }
}
