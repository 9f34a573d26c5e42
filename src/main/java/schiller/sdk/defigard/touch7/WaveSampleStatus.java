/*
 * Maps integer wave sample status codes 0 to 4 onto enum constants; valueOf(int) converts a code
 * and toString returns each constant's name.
 */
package schiller.sdk.defigard.touch7;

public enum WaveSampleStatus {
    Ok(0),
    InvalidData(1),
    SensorOff(2),
    SignalOff(3),
    SignalWeak(4);


    public final int value;
    private WaveSampleStatus(int value) {
        this.value = value;
    }

    /**
     * values() returns a new array on each call, so it is cached once here for the linear scan in
     * valueOf(int).
     */
    private static final WaveSampleStatus[] values = WaveSampleStatus.values();

    public static WaveSampleStatus valueOf(int value) throws IllegalArgumentException {
        for (WaveSampleStatus v : values) {
            if (v.value == value) {
                return v;
            }
        }
        // Any code outside 0 to 4, such as 5, ends here rather than returning null.
        throw new IllegalArgumentException(
                "Failed to convert integer value to enum WaveSampleStatus");
    }

    @Override
    public String toString() {
        switch (this) {
            case Ok:
                return "Ok";
            case InvalidData:
                return "InvalidData";
            case SensorOff:
                return "SensorOff";
            case SignalOff:
                return "SignalOff";
            case SignalWeak:
                return "SignalWeak";
            default:
                return "Unknown";
        }
    }
}
