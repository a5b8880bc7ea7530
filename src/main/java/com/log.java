/*
 * Counts how often each language or keyboard code appears in weblog.txt and compares each count
 * with the last figure recorded for it in langlog.txt. The result is a sorted report of
 * "code=count" lines, marked with "(+n)" where the count grew, plus a total. The report is passed
 * to ChannelUtil.writeFile for langlog.txt.
 */
package com;

import com.selranex.socketjw.ChannelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class log {

	private ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<String, Integer>();
	
	public static void main(String[] args) {
		log l = new log();
		String weblog = ChannelUtil.readFile("weblog.txt");
		String langlog = ChannelUtil.readFile("langlog.txt");
		String[] lines = weblog.split("\r\n");
		int pos;
		String entry;
		StringBuffer b = new StringBuffer(1000);
		// 18 is the length of "Use auto keyboard " and 32 the length of "Browser language was not
		// found: ", so the offset lands just past the marker.
		int itemOffset = 18;
		int totalUsers = 0;
		int totalNewUsers = 0;
		int count;
		entry = "";
		Integer d;
		for (int i = 0; i < lines.length; i++) {
			pos = lines[i].indexOf("Use auto keyboard ");
			int posTmp = lines[i].indexOf("Browser language was not found: ");
			// When a line has both markers, the language marker wins.
			if (posTmp >= 0) {
				itemOffset = 32;
				pos = posTmp;
			}
			else
				itemOffset = 18;
			if (pos >= 0) {
				// The code is the text after the marker up to the next space, e.g. "Use auto
				// keyboard de-DE x" gives "de-DE".
				entry = lines[i].substring(pos + itemOffset);
				pos = entry.indexOf(" ");
				if (pos >= 0)
					entry = entry.substring(0, pos);
				if (!l.counts.containsKey(entry)) {
					l.counts.put(entry, 1);
				}
				else {
					d = l.counts.get(entry);
					count = d.intValue();
					count++;
					l.counts.put(entry, count);
				}
			}
		}
		Set<String> keys = l.counts.keySet();
		List<String> sortedKeys = new ArrayList<String>(keys);
		Collections.sort(sortedKeys);
		String newUserValue = "";
		for (String key : sortedKeys) {
			count = l.counts.get(key).intValue();
			totalUsers += count;
			b.append(key + "=" + count);
			// Check if any users are new
			pos = langlog.lastIndexOf(key + "=");
			if (pos >= 0) {
				pos = pos + key.length() + 1;
				int posEOL = langlog.indexOf("\r\n", pos);
				if (posEOL >= 0) {
					String existingValueStr = langlog.substring(pos, posEOL);
					int posSpace = existingValueStr.indexOf(" (");
					// A recorded value such as "10 (+3)" is cut to "10"; a value that is not a
					// number makes Integer.valueOf throw and ends the run.
					if (posSpace >= 0)
						existingValueStr = existingValueStr.substring(0, posSpace);
					int existingValue = Integer.valueOf(existingValueStr).intValue();
					// Example: count 12 against a recorded 10 appends " (+2)" and adds 2 to
					// totalNewUsers; a drop adds nothing.
					if (existingValue < count) {
						newUserValue = " (+" + (count - existingValue) + ")";
						b.append(newUserValue);
						totalNewUsers += count - existingValue;
					}
				}
			}
			b.append("\r\n");
		}
		b.append("Total users = " + totalUsers);
		if (totalNewUsers > 0)
			b.append(" (+" + totalNewUsers + ")");
		b.append("\r\n");
		ChannelUtil.writeFile("langlog.txt", b.toString(), true);
	}

}
