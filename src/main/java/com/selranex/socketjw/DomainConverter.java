package com.selranex.socketjw;

/**
 * Domain name conversion.
 */
public final class DomainConverter {
	/**
	 * The RDP route of one local bind address ("0"|"1" + address + port text, see
	 * WebSocketServerHandler.handleRdpRequest): the target {host, int[]{port}} that connections to
	 * that address go to.
	 */
	private final String bindAddress;
	private volatile Object[] target;

	public DomainConverter(String bindAddress, Object[] target) {
		this.bindAddress = bindAddress;
		this.target = target;
	}

	/** Points the route at a new target. */
	public void update(Object[] target) {
		this.target = target;
	}

	/** Whether a name is missing: null or "". */
	public static boolean isEmpty(String name) {
		return name == null || name.length() == 0;
	}

	/**
	 * The Punycode (RFC 3492) form of one label, without the "xn--" prefix: its basic code points,
	 * a '-' when there are any, then the encoded others. "abc" gives "abc-", "bücher" gives
	 * "bcher-kva".
	 */
	public static String encode(String label) {
		final int base = 36, tMin = 1, tMax = 26, initialBias = 72, initialN = 128;
		int[] cps = label.codePoints().toArray();
		StringBuilder out = new StringBuilder();
		for (int cp : cps) {
			if (cp < 128) {
				out.append((char) cp);
			}
		}
		int b = out.length();
		int h = b;
		if (b > 0) {
			out.append('-');
		}
		int n = initialN, delta = 0, bias = initialBias;
		while (h < cps.length) {
			int m = Integer.MAX_VALUE;
			for (int cp : cps) {
				if (cp >= n && cp < m) {
					m = cp;
				}
			}
			delta += (m - n) * (h + 1);
			n = m;
			for (int cp : cps) {
				if (cp < n) {
					delta++;
				}
				if (cp == n) {
					int q = delta;
					for (int k = base;; k += base) {
						int t = k <= bias ? tMin : (k >= bias + tMax ? tMax : k - bias);
						if (q < t) {
							break;
						}
						out.append(digit(t + (q - t) % (base - t)));
						q = (q - t) / (base - t);
					}
					out.append(digit(q));
					bias = adapt(delta, h + 1, h == b);
					delta = 0;
					h++;
				}
			}
			delta++;
			n++;
		}
		return out.toString();
	}

	private static char digit(int d) {
		return (char) (d < 26 ? 'a' + d : '0' + d - 26);
	}

	private static int adapt(int delta, int numPoints, boolean first) {
		delta = first ? delta / 700 : delta / 2;
		delta += delta / numPoints;
		int k = 0;
		while (delta > ((36 - 1) * 26) / 2) {
			delta /= 36 - 1;
			k += 36;
		}
		return k + (36 - 1 + 1) * delta / (delta + 38);
	}
}
