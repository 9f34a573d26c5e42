/*
 * Names the two codes, 0 and 1, that say whether a frame header carries frame-length data;
 * valueOf(int) turns a decoded code back into its constant by linear search.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_header_data {
    EPCR_FI_HD_NOTPROVIDED(0),  /**< Data about frame length are not provided*/
    EPCR_FI_HD_PROVIDED(1);     /**< Data about frame length is provided*/

    private final static E_epcr_frame_info_header_data values[] = values();
    public final int value;

    E_epcr_frame_info_header_data(int value) {
        this.value = value;
    }

    /**
     * Only 0 and 1 are accepted; any other code throws IllegalArgumentException, so a caller must
     * pass in the isolated flag value rather than a whole header byte.
     */
    public static E_epcr_frame_info_header_data valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_header_data e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_header_data");
    }
}
