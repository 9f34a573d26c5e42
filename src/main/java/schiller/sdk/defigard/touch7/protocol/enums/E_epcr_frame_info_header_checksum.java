package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_header_checksum {
    EPCR_FI_HC_NO(0),       /**< No header checksum is provided*/
    EPCR_FI_HC_CRC16(1),    /**< CRC16 is provided over the frame*/
    EPCR_FI_HC_CRC32(2);    /**< CRC32 is provided over the frame*/

    /**
     * Cached once because values() builds a new array on every call.
     */
    private final static E_epcr_frame_info_header_checksum values[] = values();
    public final int value;

    E_epcr_frame_info_header_checksum(int value) {
        this.value = value;
    }

    /**
     * Any code outside 0 to 2 throws rather than defaulting to no checksum.
     */
    public static E_epcr_frame_info_header_checksum valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_header_checksum e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_header_checksum");
    }
}
