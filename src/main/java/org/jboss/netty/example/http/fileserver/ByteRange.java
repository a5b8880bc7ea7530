/*
 * Holds a start and an end position, each -1 until assigned.
 */
package org.jboss.netty.example.http.fileserver;

public final class ByteRange {

	long start = -1;
	long end = -1;

}
