/*
 * Codes 0 and 1 say whether a frame carries a request ID; valueOf(int) turns a decoded flag value
 * back into its constant.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_request_id {
    EPCR_FI_RID_NOTPROVIDED(0),  /**< Request ID is not provided*/
    EPCR_FI_RID_PROVIDED(1);     /**< Request ID is provided*/

    private final static E_epcr_frame_info_request_id values[] = values();
    public final int value;

    E_epcr_frame_info_request_id(int value) {
        this.value = value;
    }

    /**
     * A code outside 0 and 1 is not mapped to a default; it throws IllegalArgumentException, which
     * callers decoding frames need to handle.
     */
    public static E_epcr_frame_info_request_id valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_request_id e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_request_id");
    }
}
