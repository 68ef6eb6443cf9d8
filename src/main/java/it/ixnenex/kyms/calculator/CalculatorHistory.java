package it.ixnenex.kyms.calculator;

import java.util.ArrayList;

/**
 * Entered expressions, oldest first. The last entry is the one being typed; each entry keeps its
 * entered text and the text as edited while browsing.
 */
class CalculatorHistory {
	private static final int MAX_ENTRIES = 100;

	private final ArrayList<String[]> entries = new ArrayList<String[]>();
	private int position;

	CalculatorHistory() {
		entries.add(new String[] { "", "" });
	}

	String getCurrent() {
		return entries.get(position)[1];
	}

	/**
	 * Steps back one entry when there is one.
	 */
	boolean hasPrevious() {
		if (position > 0) {
			position--;
			return true;
		}
		return false;
	}

	/**
	 * Steps forward one entry when there is one.
	 */
	boolean hasNext() {
		if (position < entries.size() - 1) {
			position++;
			return true;
		}
		return false;
	}

	/**
	 * Drops the edits of the current entry, stores text before the typing entry unless it is empty
	 * or repeats the last stored one, and moves back to the typing entry.
	 */
	void addEntry(String text) {
		String[] current = entries.get(position);
		current[1] = current[0];
		if (entries.size() >= MAX_ENTRIES) {
			entries.remove(0);
		}
		if (text.length() > 0 && (entries.size() < 2 || !text.equals(entries.get(entries.size() - 2)[0]))) {
			entries.add(entries.size() - 1, new String[] { text, text });
		}
		position = entries.size() - 1;
	}

	void updateCurrent(String text) {
		entries.get(position)[1] = text;
	}
}
