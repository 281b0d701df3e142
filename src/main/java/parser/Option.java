/*
 * Holds one command-line option's match text, value flag, usage texts, and what the last parse
 * found.
 */
package parser;

public class Option {

	String match;
	boolean hasValue;
	String nameValue;
	String description;
	boolean present = false;
	String value = null;
	
	public Option(String match, boolean hv, String nv, String desc) {
		this.match = match;
		hasValue = hv;
		nameValue = nv;
		description = desc;
	}

}
