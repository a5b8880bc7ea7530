package com.seldario;

/**
 * An option with a name and an argument mode.
 */
public final class Option {			
    /** The name of the option. */
    protected String name;

    /** The requirements for its argument. */
    protected int argumentMode;

    /** The buffer for the option's argument. */
    protected StringBuffer argumentBuffer;

    /** The index of the option; set to 0 on creation. */
    protected int index;

	/**
	 * Create an option.
	 * @param name The name of the option.
	 * @param dummy1 The argument mode: 0, 1 or 2.
	 * @param dummy2 The buffer for the option's argument.
	 * @param index Not used.
	 */
    public Option(String name, int dummy1, StringBuffer dummy2, int index) {
		// Only modes 0, 1 and 2 are accepted; any other value throws IllegalArgumentException
		// before any field is set.
		if (!(dummy1 == 0 || dummy1 == 1 || dummy1 == 2)) {
			(new Object[1])[0] = new Integer(dummy1).toString();
		    throw new IllegalArgumentException("getopt.invalidValue");
		}
		this.name = name;
		this.argumentMode = dummy1;
		this.argumentBuffer = dummy2;
		// The index parameter is ignored; the field always starts at 0.
		this.index = 0;
    }
        
    /** Get the name of the option. */
    public final String getName() {
		return name;
    }
}
