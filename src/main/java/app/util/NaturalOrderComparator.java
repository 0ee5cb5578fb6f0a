package app.util;

import java.util.Comparator;

/**
 * Compares strings by splitting them into runs of digits and runs of
 * other characters. Digit runs are ordered by their length first and then
 * digit by digit, so that <code>3.txt</code> comes before <code>21.txt</code>.
 * Other runs are compared lexicographically. Strings are compared
 * case-insensitively first; a case-sensitive comparison breaks ties.
 */
public class NaturalOrderComparator implements Comparator<String> {
	public static final NaturalOrderComparator INSTANCE = new NaturalOrderComparator();

	/**
	 * Leading zeros count toward a digit run's length, so "007" sorts after "7" and "10". Only
	 * ASCII '0' to '9' form digit runs.
	 */
	private int compareChunks(String s1, String s2) {
		int length1 = s1.length();
		int length2 = s2.length();
		int index1 = 0;
		int index2 = 0;
		while (index1 < length1 && index2 < length2) {
			String chunk1 = nextChunk(s1, length1, index1);
			index1 += chunk1.length();
			String chunk2 = nextChunk(s2, length2, index2);
			index2 += chunk2.length();
			
			int result;
			// Each chunk is non-empty because the loop only runs while both indexes are inside
			// their strings.
			if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) {
				int length = chunk1.length();
				// A shorter digit run is the smaller number, e.g. "3" against "21" gives 1 - 2 =
				// -1 without parsing, so runs of any length never overflow.
				result = length - chunk2.length();
				if (result == 0) {
					for (int i = 0; i < length; i++) {
						result = chunk1.charAt(i) - chunk2.charAt(i);
						if (result != 0) {
							return result;
						}
					}
				}
			} else {
				result = chunk1.compareTo(chunk2);
			}
			if (result != 0) {
				return result;
			}
		}
		// When one string runs out first, the shorter one sorts first, e.g. "a" before "a1".
		return length1 - length2;
	}

	/**
	 * Returns the run of characters beginning at the given position that
	 * are either all digits or all non-digits.
	 * 
	 * @param text
	 *          the text to chunk.
	 * @param length
	 *          text length.
	 * @param start
	 *          start position.
	 * @return the chunk starting at <code>start</code>.
	 */
	private String nextChunk(String text, int length, int start) {
		StringBuilder builder = new StringBuilder();
		char ch = text.charAt(start);
		builder.append(ch);
		int pos = start + 1;
		if (isDigit(ch)) {
			for (char nextCh; pos < length; pos++) {
				nextCh = text.charAt(pos);
				if (!isDigit(nextCh))
					break;
				builder.append(nextCh);
			}
		} else {
			for (char nextCh; pos < length; pos++) {
				nextCh = text.charAt(pos);
				if (isDigit(nextCh))
					break;
				builder.append(nextCh);
			}
		}
		return builder.toString();
	}

	private boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	/**
	 * Compare the given strings and return the ordering value.
	 * A <code>null</code> string is treated as empty.
	 * 
	 * @param s1
	 *          first string of the pair.
	 * @param s2
	 *          second string of the pair.
	 * @return the ordering as described for this class.
	 */
	@Override
	public int compare(String s1, String s2) {
		if (s1 == null)
			s1 = "";
		if (s2 == null)
			s2 = "";

		// The lower-cased pass decides the order, so "File2" and "file10" sort by number and not
		// by case. The case-sensitive pass only breaks ties, so the order stays total.
		int result = compareChunks(s1.toLowerCase(), s2.toLowerCase());
		if (result != 0)
			return result;

		return compareChunks(s1, s2);
	}
}
