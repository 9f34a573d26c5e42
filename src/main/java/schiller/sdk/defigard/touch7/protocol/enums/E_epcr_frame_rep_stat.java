/*
 * Lists the reply status codes 0 to 6, from success through general error, unsupported request,
 * out of range, retry, busy and unsupported parameter; valueOf(int) maps a received status code to
 * its constant.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_rep_stat {
    EPCR_F_RS_SUCCESS(0),
    EPCR_F_RS_GENERAL_ERROR(1),
    EPCR_F_RS_UNSUP_REQ(2),
    EPCR_F_RS_OUTOFRANGE(3),
    EPCR_F_RS_REQ_AGAIN(4),
    EPCR_F_RS_BUSY(5),
    EPCR_F_RS_UNSUPPORTED_PARAM(6);

    private final static E_epcr_frame_rep_stat values[] = values();
    public final int value;

    E_epcr_frame_rep_stat(int value) {
        this.value = value;
    }

    /**
     * The codes are contiguous, so any value from 0 to 6 resolves; 7 or a negative value throws
     * IllegalArgumentException.
     */
    public static E_epcr_frame_rep_stat valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_rep_stat e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_rep_stat");
    }
}
