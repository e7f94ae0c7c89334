/*
 * Turns text into a flat array of long durations built from per-character timing tables. encode
 * makes two passes over the text: the first counts slots and the second fills them. Both passes
 * must apply the same whitespace and separator rules, or the copy overruns the array or leaves
 * gaps.
 */
package co.uk.torratra.alarm.free.morse;

public class MorseCode {
	
	/**
	 * Indexed by the letter's offset from 'A'; getSymbolTimings ignores case.
	 */
	private static final long[][] letterTimings = { { 250, 250, 750 }, { 750, 250, 250, 250, 250, 250, 250 },
		{ 750, 250, 250, 250, 750, 250, 250 }, { 750, 250, 250, 250, 250 }, { 250 }, { 250, 250, 250, 250, 750, 250, 250 },
		{ 750, 250, 750, 250, 250 }, { 250, 250, 250, 250, 250, 250, 250 }, { 250, 250, 250 },
		{ 250, 250, 750, 250, 750, 250, 750 }, { 750, 250, 250, 250, 750 }, { 250, 250, 750, 250, 250, 250, 250 }, { 750, 250, 750 },
		{ 750, 250, 250 }, { 750, 250, 750, 250, 750 }, { 250, 250, 750, 250, 750, 250, 250 },
		{ 750, 250, 750, 250, 250, 250, 750 }, { 250, 250, 750, 250, 250 }, { 250, 250, 250, 250, 250 }, { 750 },
		{ 250, 250, 250, 250, 750 }, { 250, 250, 250, 250, 250, 250, 750 }, { 250, 250, 750, 250, 750 },
		{ 750, 250, 250, 250, 250, 250, 750 }, { 750, 250, 250, 250, 750, 250, 750 },
		{ 750, 250, 750, 250, 250, 250, 250 } };
	
	/**
	 * Indexed by digit value.
	 */
	private static final long[][] digitTimings = { { 750, 250, 750, 250, 750, 250, 750, 250, 750 },
		{ 250, 250, 750, 250, 750, 250, 750, 250, 750 }, { 250, 250, 250, 250, 750, 250, 750, 250, 750 },
		{ 250, 250, 250, 250, 250, 250, 750, 250, 750 }, { 250, 250, 250, 250, 250, 250, 250, 250, 750 },
		{ 250, 250, 250, 250, 250, 250, 250, 250, 250 }, { 750, 250, 250, 250, 250, 250, 250, 250, 250 },
		{ 750, 250, 750, 250, 250, 250, 250, 250, 250 }, { 750, 250, 750, 250, 750, 250, 250, 250, 250 },
		{ 750, 250, 750, 250, 750, 250, 750, 250, 250 } };
	
	private static final long[] spaceTiming = { 250 };
	
	/**
	 * Any other non-whitespace character, including punctuation and non-ASCII letters, maps to the
	 * single-entry spaceTiming.
	 */
	static long[] getSymbolTimings(char c) {
		if ((c >= 'A') && (c <= 'Z')) {
			return letterTimings[c - 'A'];
		} else if ((c >= 'a') && (c <= 'z')) {
			return letterTimings[c - 'a'];
		} else {
			if ((c >= '0') && (c <= '9')) {
				return digitTimings[c - '0'];
			} else {
				return spaceTiming;
			}
		}
	}
	
	public static long[] encode(String text) {
		
		int length = text.length();
		// Starting as true drops leading whitespace, and each run of whitespace counts only once.
		boolean lastWhite = true;
		// Example "ab": 1, plus 3 for a, plus 1 separator, plus 7 for b, gives 12. The array then
		// has 13 slots, entries fill slots 1 to 11, and slot 12 stays 0.
		int totalLength = 1;
		
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			
			if (Character.isWhitespace(c)) {
				if (!lastWhite) {
					totalLength++;
					lastWhite = true;
				}
			} else {
				if (!lastWhite)
				{
					totalLength++;
				}
				totalLength += getSymbolTimings(c).length;
				lastWhite = false;
			}
		}
		long timings[] = new long[totalLength + 1];
		lastWhite = true;
		
		// Slot 0 is always 0, ahead of the first symbol.
		timings[0] = 0L;
		int timingIndex = 1;
		
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			
			if (Character.isWhitespace(c)) {
				if (!lastWhite) {
					// One 1750 entry per whitespace run that follows a symbol, including a
					// trailing run.
					timings[timingIndex] = 1750L;
					timingIndex++;
					lastWhite = true;
				}
			} else {
				if (!lastWhite)
				{
					// A 750 entry separates consecutive non-whitespace characters within a word.
					timings[timingIndex] = 750L;
					timingIndex++;
				}
				
				long[] seq = getSymbolTimings(c);
				
				System.arraycopy(seq, 0, timings, timingIndex, seq.length);
				timingIndex += seq.length;
				
				lastWhite = false;
			}
		}
		return timings;
	}
}
