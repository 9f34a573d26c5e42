/*
 * Maps integer wave sample type codes 0 to 6, EcgI through Co2, onto enum constants; valueOf(int)
 * scans a cached array and throws IllegalArgumentException for any other code.
 */
package schiller.sdk.defigard.touch7;

public enum WaveSampleType {
    EcgI(0),
    EcgII(1),
    EcgIII(2),
    EcgDefi(3),
    Ibp(4),
    Spo2(5),
    Co2(6);


    public final int value;
    private WaveSampleType(int value) {
        this.value = value;
    }

    private static final WaveSampleType[] values = WaveSampleType.values();

    public static WaveSampleType valueOf(int value) throws IllegalArgumentException {
        for (WaveSampleType v : values) {
            if (v.value == value) {
                return v;
            }
        }
        throw new IllegalArgumentException(
                "Failed to convert integer value to enum WaveSampleType");
    }
}
