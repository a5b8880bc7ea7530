/*
 * Keeps channel handlers in insertion order and looks them up by channel type; findHandler returns
 * the first handler whose matches accepts the type.
 */
package solvotix.tsweb.juergenwagner.handlers;

import java.util.ArrayList;
import java.util.Iterator;

public final class HandlerList {
	
	ArrayList handlers = new ArrayList();
	/**
	 * Incremented on each non-null add; getFirst and getSecond check it before indexing, so an
	 * empty or one-element list yields null.
	 */
	private int count = 0;
	
	public HandlerList() {
	}
	
	public final void addHandler(ChannelHandler handler) {
		if (handler != null) 
			{
			handlers.add(handler);
			count++;
			}
	}
	
	/**
	 * @param channelType
	 * @return return first found handler
	 */
	public final ChannelHandler findHandler (int channelType) {
		for (Iterator it = handlers.iterator(); it.hasNext(); ) {
			ChannelHandler ch;
			if ((ch=(ChannelHandler) it.next()) != null && ch.matches(channelType)) {
				return ch;
			}
		}
		return null;
	}
	
	public final ChannelHandler getFirst () {
		if(count>0){
			return (ChannelHandler) handlers.get(0);
		}
		return null;
	}
	
	public final ChannelHandler getSecond () {
		if(count>1){
			return (ChannelHandler) handlers.get(1);
		}
		return null;
	}
	
}
