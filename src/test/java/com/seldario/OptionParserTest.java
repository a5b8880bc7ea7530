package com.seldario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OptionParserTest {

	@Test
	public void parsesShortAndLongOptionsLikeGetopt() {
		Option[] longOptions = new Option[] { new Option("debug_key", 0, null, 0), new Option("size", 1, null, 0) };
		String[] args = { "-g", "1024x768;y", "-bc7", "page", "-x", "--debug_key", "--size=8x6", "--size", "9x7",
				"--nope", "-k", "v", "--", "-b" };
		OptionParser p = new OptionParser("properJavaRDP", args, "bc:f::g:k:", longOptions);

		assertEquals('g', p.nextOption());
		assertEquals("1024x768;y", p.getArgument());
		assertEquals('b', p.nextOption());
		assertNull(p.getArgument());
		assertEquals('c', p.nextOption());
		assertEquals("7", p.getArgument());
		assertEquals('?', p.nextOption()); // "page" is skipped, -x is unknown
		assertEquals(0, p.nextOption());
		assertEquals(0, p.nextOption());
		assertEquals("8x6", p.getArgument());
		assertEquals(0, p.nextOption());
		assertEquals("9x7", p.getArgument());
		assertEquals('?', p.nextOption()); // unknown long option
		assertEquals('k', p.nextOption());
		assertEquals("v", p.getArgument());
		assertEquals(-1, p.nextOption()); // "--" ends the options
	}
}
