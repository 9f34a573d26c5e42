/*
 * Codes 0 and 1 say whether a frame provides a physical session index; valueOf(int) looks up the
 * constant that carries a given decoded code.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_phindex {
    EPCR_FI_PHIDX_NOTPROVIDED(0),  /**< Physical Session Index is not provided */
    EPCR_FI_PHIDX_PROVIDED(1);     /**< Physical Session Index is provided */

    private final static E_epcr_frame_info_phindex values[] = values();
    public final int value;

    E_epcr_frame_info_phindex(int value) {
        this.value = value;
    }

    /**
     * Returns the first constant whose code equals the argument; since only 0 and 1 exist,
     * valueOf(3) or any other code throws IllegalArgumentException.
     */
    public static E_epcr_frame_info_phindex valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_phindex e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_phindex");
    }
}
