// Stand-in for Arity's Symbols (calculator math library, not served): evaluates + - * / ^, the signs
// − × ÷ √ π, parentheses (closed at the end if left open), implied products, sin cos tan (radians),
// ln, lg (base 10), sqrt, e and pi.
package org.javia.arity;

public class Symbols {
	private static final String[] NAMES = { "sqrt", "sin", "cos", "tan", "ln", "lg", "pi", "e" };

	private String text;
	private int pos;

	public synchronized double eval(String expression) throws SyntaxException {
		text = expression;
		pos = 0;
		double value = parseSum();
		peek();
		if (pos < text.length()) {
			throw new SyntaxException("unexpected '" + text.charAt(pos) + "'");
		}
		return value;
	}

	private double parseSum() throws SyntaxException {
		double value = parseProduct();
		while (true) {
			char c = peek();
			if (c == '+') {
				pos++;
				value += parseProduct();
			} else if (c == '-' || c == '\u2212') {
				pos++;
				value -= parseProduct();
			} else {
				return value;
			}
		}
	}

	private double parseProduct() throws SyntaxException {
		double value = parseSigned();
		while (true) {
			char c = peek();
			if (c == '*' || c == '\u00d7') {
				pos++;
				value *= parseSigned();
			} else if (c == '/' || c == '\u00f7') {
				pos++;
				value /= parseSigned();
			} else if (startsOperand(c)) {
				value *= parsePower();
			} else {
				return value;
			}
		}
	}

	private double parseSigned() throws SyntaxException {
		char c = peek();
		if (c == '-' || c == '\u2212') {
			pos++;
			return -parseSigned();
		}
		if (c == '+') {
			pos++;
			return parseSigned();
		}
		return parsePower();
	}

	private double parsePower() throws SyntaxException {
		double base = parsePrimary();
		if (peek() == '^') {
			pos++;
			return Math.pow(base, parseSigned());
		}
		return base;
	}

	private double parsePrimary() throws SyntaxException {
		char c = peek();
		if (c == '(') {
			pos++;
			double value = parseSum();
			// An unclosed parenthesis is closed by the end of the input.
			if (peek() == ')') {
				pos++;
			} else if (pos < text.length()) {
				throw new SyntaxException("missing ')'");
			}
			return value;
		}
		if (c == '\u221a') {
			pos++;
			return Math.sqrt(parsePower());
		}
		if (c == '\u03c0') {
			pos++;
			return Math.PI;
		}
		if (Character.isDigit(c) || c == '.') {
			return parseNumber();
		}
		// Names are tried in order as prefixes, so exp(1) is read as the constant e followed by x
		// and fails with "unexpected 'x'", whereas Arity itself defines exp.
		for (String name : NAMES) {
			if (text.startsWith(name, pos)) {
				pos += name.length();
				return apply(name);
			}
		}
		throw new SyntaxException(pos < text.length() ? "unexpected '" + c + "'" : "unexpected end");
	}

	private double apply(String name) throws SyntaxException {
		if (name.equals("pi")) {
			return Math.PI;
		}
		if (name.equals("e")) {
			return Math.E;
		}
		double arg = parsePower();
		switch (name) {
		case "sqrt": return Math.sqrt(arg);
		case "sin": return Math.sin(arg);
		case "cos": return Math.cos(arg);
		case "tan": return Math.tan(arg);
		case "ln": return Math.log(arg);
		default: return Math.log10(arg);
		}
	}

	private double parseNumber() throws SyntaxException {
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			pos++;
		}
		// An exponent needs digits after the e (and its sign); a lone e is the constant.
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int p = pos + 1;
			if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-' || text.charAt(p) == '\u2212')) {
				p++;
			}
			if (p < text.length() && Character.isDigit(text.charAt(p))) {
				while (p < text.length() && Character.isDigit(text.charAt(p))) {
					p++;
				}
				pos = p;
			}
		}
		try {
			return Double.parseDouble(text.substring(start, pos).replace('\u2212', '-'));
		} catch (NumberFormatException e) {
			throw new SyntaxException("bad number " + text.substring(start, pos));
		}
	}

	private boolean startsOperand(char c) {
		return c == '(' || c == '\u221a' || c == '\u03c0' || Character.isDigit(c) || c == '.' || Character.isLetter(c);
	}

	private char peek() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length() ? text.charAt(pos) : '\0';
	}
}
