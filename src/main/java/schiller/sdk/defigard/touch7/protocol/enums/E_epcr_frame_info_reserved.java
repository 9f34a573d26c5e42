/*
 * Holds the single reserved-bit code, 0; valueOf(int) accepts only that value and rejects anything
 * else.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_reserved {
    EPCR_FI_R(0);  /**< reserved bit*/

    private final static E_epcr_frame_info_reserved values[] = values();
    public final int value;

    E_epcr_frame_info_reserved(int value) {
        this.value = value;
    }

    /**
     * With one constant, valueOf(0) returns EPCR_FI_R and any nonzero code, such as 1, throws
     * IllegalArgumentException.
     */
    public static E_epcr_frame_info_reserved valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_reserved e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_reserved");
    }
}
