package org.a.b.f.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.a.b.ae;
import org.a.b.b.b.k;
import org.a.b.o;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: the default client. a(request) performs the GET with HttpURLConnection and hands on
 * the body's stream.
 */
public class h {
    public ae a(k request) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) request.a().toURL().openConnection();
        final InputStream content = connection.getInputStream();
        return new ae(new org.a.b.e.a_2() {
            @Override
            public void a(OutputStream out) throws IOException {
                content.transferTo(out);
            }

            @Override
            public boolean b() {
                return false;
            }

            @Override
            public o c() {
                return null;
            }

            @Override
            public long d() {
                return connection.getContentLengthLong();
            }

            @Override
            public InputStream e() {
                return content;
            }

            @Override
            public boolean f() {
                return true;
            }
        });
    }
}
