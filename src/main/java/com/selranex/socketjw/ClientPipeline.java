package com.selranex.socketjw;

/**
 * The pipeline of a client's channel, with what the gateway knows of that client.
 */
public class ClientPipeline extends FlowControlPipeline {

	/** True when the client's connection is TLS that the gateway ended upstream. */
	public boolean sslEnabled = false;
}
