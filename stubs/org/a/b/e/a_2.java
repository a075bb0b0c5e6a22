package org.a.b.e;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.a.b.o;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a message body; e() gives its content.
 */
public abstract class a_2 {
    public abstract void a(OutputStream out) throws IOException;

    public abstract boolean b();

    public abstract o c();

    public abstract long d();

    public abstract InputStream e() throws IOException;

    public abstract boolean f();
}
