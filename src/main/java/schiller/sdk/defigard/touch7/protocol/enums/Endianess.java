/*
 * Code 0 stands for big-endian and 1 for little-endian byte order; valueOf(int) converts a decoded
 * code to its constant.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum Endianess {
    EndianBig(0),
    EndianLittle(1);

    private final static Endianess values[] = values();
    public final int value;

    Endianess(int value) {
        this.value = value;
    }

    /**
     * Any code other than 0 or 1 throws IllegalArgumentException instead of falling back to a
     * default order.
     */
    public static Endianess valueOf(int intValue) throws IllegalArgumentException {
        for(Endianess e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum Endianess");
    }
}
