/*
 * Tears down a ClientSession after disconnect. It stops the session's handler (closeDecoder for an
 * Rdesktop handler, shutdown otherwise), removes the session from its pending print entry and its
 * sessionIds mapping, and marks it disconnected.
 */
package com.selranex.socketjw;

import solvotix.tsweb.juergenwagner.Rdesktop;

final class DisconnectTask implements Runnable {
	private ClientSession session = null;

	DisconnectTask(final ClientSession session) {
		this.session = session;
	}

	@Override
	public final void run() {
		if (this.session.getHandler() != null && this.session.isConnected()) {
			if (this.session.getHandler() instanceof Rdesktop) {
				Rdesktop handler = (Rdesktop) this.session.getHandler();
				
				handler.closeDecoder(handler.display.rdpChannel, "DisconMessageTh 1 exit!");
			} else {
				this.session.getHandler().shutdown();
			}
		}
		
		String id = null;
		
		// pendingEntries is keyed by the session's id, so only sessions with an id in sessionIds
		// are looked up there.
		if ((id = WebSocketServerHandler.sessionIds.get(this.session)) != null) { //update print entry
			PrintJob entry = null;
			
			if ((entry = WebSocketServerHandler.pendingEntries.get(id)) != null) {
				entry.removeClient(this.session);
			}

			WebSocketServerHandler.sessionIds.remove(this.session);
		}
		
		this.session.setConnected(false);
		
		this.session = null;
	}
}
