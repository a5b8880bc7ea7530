package com.selranex.socketjw;

/**
 * The pipeline of a client's channel, with what the gateway knows of that client.
 */
public class ClientPipeline extends FlowControlPipeline {

	/** True when the client's connection is TLS that the gateway ended upstream. */
	public boolean sslEnabled = false;

	/**
	 * The client's and the accepting socket's address, which the "SJW" routing tag hands to the
	 * inner web server as clientHost,clientPort,serverHost,serverPort followed by routeSuffix.
	 */
	public String clientHost = "";
	public int clientPort = 0;
	public String serverHost = "";
	public int serverPort = 0;
	public String routeSuffix = "";

	/** True when requests of this client may carry the "SJW" routing tag. */
	public boolean ipBalanceEnabled = false;

	/** The path prefix, local address and local port that the gateway's own URLs use. */
	public String pathPrefix = null;
	public String localAddress = "";
	public String localPortText = "";

	/** A mapped connection's registration: route host, route key and when it was stamped. */
	public long routeStamp = 0;
	public String routeKey = null;
	public String routeHost = null;
}
