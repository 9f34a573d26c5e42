package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_message_type {
    EPCR_FI_MT_REQUEST(0),  /**< Type of the service message: "request"*/
    EPCR_FI_MT_RESPONSE(1), /**< Type of the service message: "response"*/
    EPCR_FI_MT_ONEWAY(2),  /**< Type of the service message: "one-way notification"*/
    /**
     * PUSH has no doc comment; its code 3 is the highest accepted here.
     */
    EPCR_FI_MT_PUSH(3);

    private final static E_epcr_frame_info_message_type values[] = values();
    public final int value;

    E_epcr_frame_info_message_type(int value) {
        this.value = value;
    }

    /**
     * Codes above 3 or below 0 throw IllegalArgumentException.
     */
    public static E_epcr_frame_info_message_type valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_message_type e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_message_type");
    }
}
