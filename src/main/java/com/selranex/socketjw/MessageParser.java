package com.selranex.socketjw;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits what the browser sends. One WebSocket frame or polling post may carry several messages,
 * one per line; a message is a command followed by its arguments, separated by spaces.
 */
public final class MessageParser {

	private MessageParser() {
	}

	/** The messages of a frame or post: its non-empty lines, without the line ends. */
	public static String[] splitMessages(String raw) {
		List<String> list = new ArrayList<String>();
		if (raw != null) {
			for (String line : ChannelUtil.split(raw, '\n')) {
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				if (line.length() > 0) {
					list.add(line);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/** The fields of one message: its words. There is always at least one field (maybe ""). */
	public static String[] parseFields(String message) {
		List<String> list = new ArrayList<String>();
		if (message != null) {
			for (String word : ChannelUtil.split(message, ' ')) {
				if (word.length() > 0) {
					list.add(word);
				}
			}
		}
		if (list.isEmpty()) {
			list.add("");
		}
		return list.toArray(new String[list.size()]);
	}
}
