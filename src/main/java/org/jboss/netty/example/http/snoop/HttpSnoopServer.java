package org.jboss.netty.example.http.snoop;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class HttpSnoopServer {

    /**
     * Set only by startServer; before it runs, they stay empty and zero.
     */
    public static String host = "";
    public static int boundPort = 0;
    private int port;

    /**
     * Starts the handler server on the loopback address 127.0.0.2 at the given port.
     */
    public static void startServer(final int port) {
        String localHost = "";
        final ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));

        // Set up the event pipeline factory.
        bootstrap.setPipelineFactory(new HttpSnoopPipelineFactory());

        final byte[] ipv4Addr = new byte[]{127, 0, 0, 2};

        for (int i = 0; i < 4; i++) {
            // Masking with 0xFF turns each signed byte into 0 to 255. The loop gives "127.0.0.2.",
            // and the next line drops the trailing dot.
            localHost += (ipv4Addr[i] & 0xFF) + ".";
        }
        localHost = localHost.substring(0, localHost.length() - 1);
        boundPort = port;
        host = localHost;
        InetAddress anyLocal = null;

        try{
            anyLocal = InetAddress.getByAddress(ipv4Addr);
        } catch(Exception localAddrEx){
        }
        // If the address lookup had failed, anyLocal would be null, and InetSocketAddress would
        // then use the wildcard address.
        bootstrap.bind(new InetSocketAddress(anyLocal, port));
        System.out.println("Handler Server at " + localHost + ':' + port + " started!");
    }

    public static void main(final String[] args) {
        int port;
        if (args.length > 0) {
            // A non-numeric argument throws NumberFormatException out of main.
            port = Integer.parseInt(args[0]);
        } else {
            port = 8080;
        }
        final HttpSnoopServer httpS = new HttpSnoopServer(port);

        // Configure the server.
        final ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));

        // Set up the event pipeline factory.
        bootstrap.setPipelineFactory(new HttpSnoopPipelineFactory());

        // The port-only InetSocketAddress binds the wildcard address, so this server listens on
        // all interfaces, unlike startServer.
        bootstrap.bind(new InetSocketAddress(httpS.port));

    }

    private HttpSnoopServer(final int port) {
        this.port = port;
    }
}
