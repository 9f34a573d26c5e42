/*
 * Names the two header-extension codes: 0 for no extension block and 1 for a one-byte binary
 * extension block; valueOf(int) finds the constant whose code matches the decoded value.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_header_ext {
    EPCR_FI_HE_0(0),  /**< Zero block of extensions*/
    EPCR_FI_HE_1(1);  /**< One byte block is appended with extension in binary format*/

    private final static E_epcr_frame_info_header_ext values[] = values();
    public final int value;

    E_epcr_frame_info_header_ext(int value) {
        this.value = value;
    }

    /**
     * The search covers both constants in declaration order; a code other than 0 or 1 ends in
     * IllegalArgumentException instead of a null result.
     */
    public static E_epcr_frame_info_header_ext valueOf(int intValue) throws IllegalArgumentException {
        for (E_epcr_frame_info_header_ext e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_header_ext");
    }
}
