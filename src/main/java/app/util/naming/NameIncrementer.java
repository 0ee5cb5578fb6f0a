/*
 * Produces the next name in a numbered series by bumping either a three-character extension or the
 * last run of digits in the name. Digits carry like an odometer. When every digit was 9, a leading
 * 1 is added, so the number gains a digit instead of wrapping to zero. Null means the name has no
 * part this code can increment.
 */
package app.util.naming;

public class NameIncrementer {
    public static String increment(String filename, final boolean addExtension) {
        if (addExtension) {
            int length = filename.length();
            // Requires a dot exactly four characters from the end with something before it.
            // "file.r07" qualifies, but ".r07" and "file.txt1" return null.
            if (length <= 4 || filename.charAt(length - 4) != '.') {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(filename, 0, length - 3);
            // Only the last two extension characters are tested. "a.r07" becomes "a.r08", "a.txt"
            // becomes "a.r00", and "a.999" carries past all three digits to "a.1000".
            if (isDigit(filename.charAt(length - 2))
                    && isDigit(filename.charAt(length - 1))) {
                char[] extension = new char[3];
                filename.getChars(length - 3, length, extension, 0);
                for (int j = 2; ; j--) {
                    if (j < 0) {
                        sb.append('1');
                        break;
                    }
                    if (++extension[j] != (char) ('0' + 10)) {
                        break;
                    }
                    extension[j] = '0';
                }
                sb.append(extension);
            } else {
                sb.append("r00");
            }
            return sb.toString();
        } else {
            int filenameLength = filename.length();

            // First, find the last continuous run of digits in the filename.
            int numberEnd = filenameLength - 1;
            // Scans back past trailing non-digits. numberEnd ends one past the last digit, or 0
            // when there are no digits.
            while (numberEnd >= 0 && !isDigit(filename.charAt(numberEnd))) {
                numberEnd--;
            }
            numberEnd += 1;

            int digitEnd = numberEnd - 1;
            // Scans back over the digit run itself, stopping on the character before it. For
            // example, "img12.png" gives digitStart 3 and numberEnd 5.
            while (digitEnd >= 0 && isDigit(filename.charAt(digitEnd))) {
                digitEnd--;
            }

            // No digits, or the digit run starts the name: give up.
            if (digitEnd < 0) {
                return null;
            }


            int digitStart = digitEnd + 1;
            StringBuilder sb = new StringBuilder(filenameLength);
            sb.append(filename, 0, digitStart);

            int digitLength = numberEnd - digitStart;
            {
                // Continuing that example, "12" becomes "13" and the name becomes "img13.png",
                // while "img99.png" carries into a new leading 1 and becomes "img100.png".
                char[] extension = new char[digitLength];
                filename.getChars(digitStart, numberEnd, extension, 0);
                // Now increment the digits portion
                for (int j = digitLength - 1; ; j--) {
                    if (j < 0) {
                        sb.append('1');
                        break;
                    }
                    if (++extension[j] != (char) ('0' + 10)) {
                        break;
                    }
                    extension[j] = '0';
                }
                sb.append(extension);
            }
            // Now append any trailing non-digit portion.
            sb.append(filename, numberEnd, filenameLength);
            return sb.toString();
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
