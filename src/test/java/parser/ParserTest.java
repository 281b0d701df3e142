/*
 * Tests spider's option parser: parse pulls options out of the argument list wherever they appear
 * and returns the rest, and getUsage builds an aligned help text.
 */
package parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserTest {

	@Test
	public void parseTakesOptionsAnywhereAndForgetsThePreviousParse() throws ParserException {
		Parser parser = new Parser();
		Option depth = parser.addOption("-d", true, "<n>", "depth");
		Option flag = parser.addOption("-f", false, null, "flag");
		// -d takes the next argument "3" as its value, so only "a" and "b" are returned.
		assertArrayEquals(new String[] {"a", "b"}, parser.parse(new String[] {"a", "-d", "3", "b", "-f"}));
		assertEquals("3", parser.getValue(depth));
		assertTrue(parser.hasOption(flag));
		// A second parse must clear presence and values left by the first one.
		assertArrayEquals(new String[] {"c"}, parser.parse(new String[] {"c"}));
		assertFalse(parser.hasOption(depth));
		assertNull(parser.getValue(depth));
		assertFalse(parser.hasOption(flag));
	}

	@Test
	public void usagePadsShortOptionsAndWrapsLongOnes() {
		Parser parser = new Parser();
		parser.addOption("-d", true, "<n>", "depth");
		parser.addOption("-averylongoption", false, null, "long");
		// The option column is 12 characters wide: "-d <n>" is 6, so 6 spaces follow;
		// "-averylongoption" is wider, so its description moves to the next line, indented by 12
		// spaces.
		assertEquals(" [-d <n>] [-averylongoption] <url>\r\n" +
			"\r\n-d <n>      depth" +
			"\r\n-averylongoption\r\n            long", parser.getUsage("<url>"));
	}
}
