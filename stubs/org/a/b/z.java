package org.a.b;

import java.net.InetAddress;

/**
 * Stand-in for the outside HTTP client library, which cannot be had: a connection's local and remote addresses, as android.a.b.b implements it.
 */
public interface z {
    InetAddress b();

    int c();

    InetAddress d();

    int e();
}
