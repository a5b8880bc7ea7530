package com.selranex.socketjw;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The browser sessions (WebSocket and polling) that are watched for timeouts. A session is
 * registered when it is created and removed when it is closed and no remote session runs for it.
 */
public final class SessionManager {
	private final ConcurrentHashMap<ClientSession, Long> sessions = new ConcurrentHashMap<ClientSession, Long>();

	public void register(ConnectionBase session) {
		sessions.put(session, Long.valueOf(System.currentTimeMillis()));
	}

	public void removeSession(ClientSession session) {
		sessions.remove(session);
	}

	public boolean contains(ClientSession session) {
		return sessions.containsKey(session);
	}

	public List<ClientSession> getSessions() {
		return new ArrayList<ClientSession>(sessions.keySet());
	}

	public int size() {
		return sessions.size();
	}
}
