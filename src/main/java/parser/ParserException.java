/*
 * Checked exception that parse throws when a value-taking option ends the argument list.
 */
package parser;

public class ParserException extends Exception {
	
	public ParserException(String description) {
		super(description);
	}
	
}
