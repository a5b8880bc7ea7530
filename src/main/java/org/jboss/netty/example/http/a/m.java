package org.jboss.netty.example.http.a;

public final class m {

	/**
	 * Both bounds start at -1 until they are assigned.
	 */
	long start = -1;
	long end = -1;

}
