package schiller.sdk.defigard;

public final class StringUtils {
    public static String toHexString(byte value) {
        // A negative byte is formatted as its unsigned value, so -1 gives "ff".
        return String.format("%02x", value);
    }

    public static String toHexString(int value) {
        // There is no zero padding, so 10 gives "a".
        return Integer.toHexString(value);
    }

    public static String toHexString(long value) {
        return Long.toHexString(value);
    }

    public static String toHexString(short value) {
        // High byte, then low byte, so 0x1234 gives "1234".
        return String.format("%02x", (byte) (value >> 8))
            + String.format("%02x", (byte) value);
    }

    public static String toHexString(byte[] buffer) {
        // Two characters per byte, so {1, -1} gives "01ff".
        StringBuilder builder = new StringBuilder(buffer.length * 2);
        for (byte aByte : buffer) {
            builder.append(toHexString(aByte));
        }
        return builder.toString();
    }

    /**
     * Removes all consecutive trim characters from the end of the given string.
     *
     * @param text The text to remove trim characters from.
     * @param trimChar The character used for trimming.
     * @return The given string without all trim characters from the end.
     */
    public static String trimEnd(final String text, final char trimChar) {
        String result = text;

        // A null or empty input is returned unchanged.
        if ((result != null) && (result.length() > 0)) {
            int indexFirstNonSpaceCharFromEnd = text.length() - 1;

            for (; indexFirstNonSpaceCharFromEnd >= 0;
                 indexFirstNonSpaceCharFromEnd--) {
                if (text.charAt(indexFirstNonSpaceCharFromEnd) != trimChar) {
                    break;
                }
            }

            // If every character is the trim character the index reaches -1 and the result is
            // empty. For example, "ab--" with '-' gives "ab".
            result = text.substring(0, indexFirstNonSpaceCharFromEnd + 1);
        }

        return result;
    }
}
