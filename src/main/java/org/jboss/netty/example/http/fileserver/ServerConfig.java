/*
 * Mutable holder for a port, host and enabled flag, defaulting to port 81, empty host and
 * disabled.
 */
package org.jboss.netty.example.http.fileserver;

public final class ServerConfig {

    public int port = 81;
    public String host = "";
    public boolean enabled = false;

}
