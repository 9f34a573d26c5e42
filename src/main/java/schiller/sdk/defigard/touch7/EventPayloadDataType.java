package schiller.sdk.defigard.touch7;

public enum EventPayloadDataType {
    /**
     * 1 Signed byte value
     */
    Int8(3),
    /**
     * 16 bit 2's complement value, lsb first
     */
    Int16(5),
    /**
     * 32 bit 2's complement value, lsb first
     */
    Int32(9),
    /**
     * 7-bit ASCII string, padded with 0x00
     */
    String(0x12),
    /**
     * 7-bit ASCII string list, separated by 0x00 and terminated with 0x00 0x00
     */
    StringList(0x13),
    /**
     * 0..n 16 bit 2's complement value, lsb first separated by ';'
     */
    Int16Array(0x17),
    /**
     * 0..n 32-bit unsigned integer values (lsb first), values separated by ';'
     */
    UInt32Array(0x19),
    /**
     * Tag specific format
     */
    TagSpecific(0x62),
    /**
     * 0..n tag specific formats separated by ;
     */
    TagSpecificArray(0x63),
    /**
     * Date in ISO format with a '-' separator (e.g. "2019-03-27"), unlike other string values, no
     * null-termination
     */
    StringDate(0x0709),
    /**
     * Time in ISO format with a ':' separator (e.g. "14:03:23"), unlike other string values, no
     * null-termination
     */
    StringTime(0x070A);

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final EventPayloadDataType[] values = values();

    /**
     * Wire code of the type. Each constant has a distinct code, which valueOf(int) relies on.
     */
    public final int value;

    EventPayloadDataType(int value) {
        this.value = value;
    }

    /**
     * Get event payload data type enum from integer value
     *
     * @param value Integer value
     * @return Event payload data type
     * @throws IllegalArgumentException Value cannot be converted to event payload data type
     */
    public static EventPayloadDataType valueOf(int value) throws IllegalArgumentException {
        // Codes are sparse, so lookup scans by code rather than using the ordinal; e.g. 0x0709
        // yields StringDate.
        for (EventPayloadDataType eventPayloadDataType : values) {
            if (eventPayloadDataType.value == value) {
                return eventPayloadDataType;
            }
        }

        // Any code not listed, including 0, fails here instead of returning null.
        throw new IllegalArgumentException("Failed to convert integer value to enum " +
                                                   "EventPayloadDataType");
    }
}
