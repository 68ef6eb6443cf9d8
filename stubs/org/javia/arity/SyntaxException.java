// Stand-in for Arity's SyntaxException (calculator math library, not served).
package org.javia.arity;

public class SyntaxException extends Exception {
	public SyntaxException(String message) {
		super(message);
	}
}
