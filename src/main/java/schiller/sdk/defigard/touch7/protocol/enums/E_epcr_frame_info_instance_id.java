/*
 * Codes 0 and 1 say whether a frame carries an instance ID; valueOf(int) resolves a decoded code
 * to its constant by comparing it against each cached value.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_instance_id {
    EPCR_FI_IID_NOTPROVIDED(0),  /**< Instance ID is not provided*/
    EPCR_FI_IID_PROVIDED(1);     /**< Instance ID is provided*/

    private final static E_epcr_frame_info_instance_id values[] = values();
    public final int value;

    E_epcr_frame_info_instance_id(int value) {
        this.value = value;
    }

    /**
     * Rejects every code except 0 and 1 with IllegalArgumentException; for example, valueOf(2)
     * throws, so the decoded flag must already be reduced to one bit.
     */
    public static E_epcr_frame_info_instance_id valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_instance_id e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_instance_id");
    }
}
