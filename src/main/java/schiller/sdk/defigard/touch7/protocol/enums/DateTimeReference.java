/*
 * Maps date-time reference codes (0x00 and 0x02) to constants; valueOf(int) searches them linearly
 * and throws IllegalArgumentException for any other code, including 0x01.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum DateTimeReference {
    UTC(0x00),
    DEVICE_TIME(0x02);

    /**
     * Cached once, because values() returns a fresh array on every call.
     */
    private final static DateTimeReference values[] = values();
    public final int value;

    DateTimeReference(int value) {
        this.value = value;
    }

    public static DateTimeReference valueOf(int intValue) throws IllegalArgumentException {
        for(DateTimeReference e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum DateTimeReference");
    }
}
