package schiller.sdk.defigard;

/**
 * ECG data formats.
 *
 */
public enum EcgFormat {

    /** ECG data are transferred as PDF file. */
    PDF(0),
    /** ECG data are transferred in SEMA3. */
    SEMA3(1),
    /** ECG data are transferred in HL7. */
    HL7(2);

    /**
     * Integer value of enumeration.
     */
    public final int value;

    /**
     * values() returns a new array on each call, so one copy is cached for lookups.
     */
    private static final EcgFormat[] values = values();

    private EcgFormat(final int value) {
        this.value = value;
    }

    /**
     * Converts integer to ECG format.
     *
     * <p>Raises an illegal argument exception if integer cannot be converted.</p>
     *
     * @param intValue Integer to convert into ECG format.
     * @return ECG format enumeration.
     * @throws IllegalArgumentException If input cannot be converted into ECG format.
     */
    public static EcgFormat valueOf(final int intValue) throws IllegalArgumentException {
        // Matches the protocol value, not the ordinal.
        for (EcgFormat member : values) {
            if (member.value == intValue) {
                return member;
            }
        }

        // Any integer without a member throws instead of returning null.
        throw new IllegalArgumentException("Failed to convert integer value to enum TagId");
    }
}
