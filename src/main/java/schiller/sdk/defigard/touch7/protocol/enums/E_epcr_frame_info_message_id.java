/*
 * Codes 0 and 1 select whether a frame's message ID is a 16-bit or a 32-bit number; valueOf(int)
 * maps a decoded code back to its width constant.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_message_id {
    EPCR_FI_MID_U16(0), /**< Message ID is 16 bit number*/
    EPCR_FI_MID_U32(1); /**< Message ID is 32 bit number*/

    private final static E_epcr_frame_info_message_id values[] = values();
    public final int value;

    E_epcr_frame_info_message_id(int value) {
        this.value = value;
    }

    /**
     * Linear lookup over the cached constants; any code other than 0 or 1 throws
     * IllegalArgumentException, so no default width is ever chosen.
     */
    public static E_epcr_frame_info_message_id valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_message_id e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_message_id");
    }
}
