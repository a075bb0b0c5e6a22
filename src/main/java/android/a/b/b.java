/*
 * Declares a class that implements both t and z. Its methods take a Socket with org.a.b.i.g
 * params, an ab request, a w response, or a g stream that yields a j_2 or v result. Each
 * constructor and method throws RuntimeException when called, so none of the accessors returning
 * an InetAddress, an int, a boolean or a u ever return.
 */
package android.a.b;

import java.net.InetAddress;
import java.net.Socket;

import org.a.b.ab;
import org.a.b.j_2;
import org.a.b.t;
import org.a.b.u;
import org.a.b.v;
import org.a.b.w;
import org.a.b.z;

public class b implements t, z {
    public b() {
        throw new RuntimeException("Stub!");
    }

    public j_2 a(g iStream) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void a(int iTimeout) {
        throw new RuntimeException("Stub!");
    }

    /**
     * This method receives the socket and params, but the body throws first, so neither value is
     * kept for the InetAddress or port-style getters.
     */
    public void a(Socket socket, org.a.b.i.g iParams) {
        throw new RuntimeException("Stub!");
    }

    public void a(ab request) {
        throw new RuntimeException("Stub!");
    }

    public void a(w response) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean a() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public InetAddress b() {
        throw new RuntimeException("Stub!");
    }

    public v b(g is) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public int c() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public InetAddress d() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void d_() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public int e() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public int f() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void h() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Protected, so subclasses may override it. The inherited version throws like every other
     * member.
     */
    protected void i() {
        throw new RuntimeException("Stub!");
    }

    public void j() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean k() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public u l() {
        throw new RuntimeException("Stub!");
    }

    /**
     * toString also throws, so string concatenation or logging that includes an instance fails
     * with the same exception.
     */
    @Override
    public String toString() {
        throw new RuntimeException("Stub!");
    }
}
