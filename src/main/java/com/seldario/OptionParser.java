package com.seldario;

/**
 * Parses options in the way of GNU getopt. Short options follow an option string such as "ab:c::":
 * a letter followed by ':' takes an argument, by '::' an optional one that must be attached
 * ("-cvalue"). Long options ("--name", "--name=value") are given as Option objects, whose
 * argument mode is 0 (none), 1 (required) or 2 (optional, only after '='). Arguments that are not
 * options are skipped; "--" ends the options.
 */
public final class OptionParser {
	/** The program name used in error messages. */
	private String progname;

	private String[] argv;

	private String optstring;

	private Option[] longOptions;

	/** The index of the next element of argv to read. */
	private int optind = 0;

	/** The short options still to read from the current element, as in "-bc". */
	private String nextChar = "";

	/** The argument of the last option, or null. */
	private String optarg;

	public OptionParser(String progname, String[] argv, String optstring, Option[] longOptions) {
		this.progname = progname;
		this.argv = argv;
		this.optstring = optstring;
		this.longOptions = longOptions;
	}

	/** The argument of the option last returned by nextOption, or null if it has none. */
	public String getArgument() {
		return optarg;
	}

	/**
	 * Returns the next option character, the index field of a long option, '?' for an unknown
	 * option or a missing argument (a message goes to System.err), or -1 when no options are left.
	 */
	public int nextOption() {
		optarg = null;
		if (nextChar.length() == 0) {
			while (optind < argv.length && (argv[optind].length() < 2 || argv[optind].charAt(0) != '-')) {
				optind++;
			}
			if (optind >= argv.length) {
				return -1;
			}
			String arg = argv[optind++];
			if (arg.equals("--")) {
				optind = argv.length;
				return -1;
			}
			if (arg.startsWith("--")) {
				return nextLongOption(arg.substring(2));
			}
			nextChar = arg.substring(1);
		}
		char c = nextChar.charAt(0);
		nextChar = nextChar.substring(1);
		int pos = optstring.indexOf(c);
		if (pos < 0 || c == ':') {
			error("invalid option -- '" + c + "'");
			return '?';
		}
		if (optstring.startsWith(":", pos + 1)) {
			if (nextChar.length() > 0) {
				optarg = nextChar;
				nextChar = "";
			} else if (!optstring.startsWith("::", pos + 1)) {
				if (optind >= argv.length) {
					error("option requires an argument -- '" + c + "'");
					return '?';
				}
				optarg = argv[optind++];
			}
		}
		return c;
	}

	private int nextLongOption(String arg) {
		int eq = arg.indexOf('=');
		String name = (eq >= 0) ? arg.substring(0, eq) : arg;
		for (int i = 0; i < longOptions.length; i++) {
			Option o = longOptions[i];
			if (!o.name.equals(name)) {
				continue;
			}
			if (eq >= 0) {
				if (o.argumentMode == 0) {
					error("option '--" + name + "' doesn't allow an argument");
					return '?';
				}
				optarg = arg.substring(eq + 1);
			} else if (o.argumentMode == 1) {
				if (optind >= argv.length) {
					error("option '--" + name + "' requires an argument");
					return '?';
				}
				optarg = argv[optind++];
			}
			return o.index;
		}
		error("unrecognized option '--" + name + "'");
		return '?';
	}

	private void error(String message) {
		System.err.println(progname + ": " + message);
	}
}
