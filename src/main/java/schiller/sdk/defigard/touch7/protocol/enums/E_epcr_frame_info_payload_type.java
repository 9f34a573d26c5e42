package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_payload_type {
    EPCR_FI_PT_NO(0),           /**< No payload is provided*/
    EPCR_FI_PT_SINGLE(1),       /**< Payload is fit in one frame*/
    EPCR_FI_PT_FIRST(2),        /**< First part of payload*/
    EPCR_FI_PT_MIDDLE(3),       /**< Middle part of payload*/
    EPCR_FI_PT_LAST(4),         /**< Last part of payload*/
    EPCR_FI_PT_ABORT_GAP(5),    /**< Abort Payload Gap indicates that some data chunks are missing*/
    /**
     * Code 6 is skipped, so SIZE_DEP is 7 while its ordinal is 6; keep value and ordinal apart.
     */
    EPCR_FI_PT_SIZE_DEP(7);     /**< Chunks size is not set*/

    private final static E_epcr_frame_info_payload_type values[] = values();
    public final int value;

    E_epcr_frame_info_payload_type(int value) {
        this.value = value;
    }

    /**
     * Lookup compares value, not ordinal; code 6 and anything above 7 throw.
     */
    public static E_epcr_frame_info_payload_type valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_payload_type e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_payload_type");
    }
}
