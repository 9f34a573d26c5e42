package schiller.sdk.defigard.touch7;

import schiller.sdk.defigard.Common;

/**
 * Defines the status of a single trend value. Uses bit field for flags.
 * 
 */
public class TrendStatus {
    /**
     * Value is OK
     */
    public static final int OK = 0x01;

    /**
     * Invalid data
     */
    public static final int INVALID_DATA = 0x02;

    /**
     * Sensor is off
     */
    public static final int SENSOR_OFF = 0x04;

    /**
     * Signal is off
     */
    public static final int SIGNAL_OFF = 0x08;

    /**
     * Signal is weak
     */
    public static final int SIGNAL_WEAK = 0x010;

    /**
     * Value is generated from previous measurement
     */
    public static final int FROM_PREV_MEASUREMENT = 0x040;

    //It's OK to use OR-representation of the properties to define a valid value
    private static final int VALID_BITS_MASK = INVALID_DATA | OK | SENSOR_OFF | SIGNAL_OFF | SIGNAL_WEAK | FROM_PREV_MEASUREMENT;

    /**
     * Several flags may be set together: 0x41 is OK plus FROM_PREV_MEASUREMENT.
     */
    public final int value;
    /**
     * Check if the specified status flag is set
     * 
     * @param flag Any of the available flags above
     * @return true if the flag is set, false otherwise
     */
    public boolean is(int flag) {
        // A combined flag returns true when any one of its bits is set, not all of them.
        return (flag & value) != 0;
    }

    public boolean is(TrendStatus status) {
        return is(status.value);
    }

    public TrendStatus(int value) {
        // Bits outside the mask, such as 0x20 or 0x80, are only logged; the value is kept as
        // given.
        if ((value & ~VALID_BITS_MASK) != 0) {
            Common.log.warn("Unknown bits set for TrendStatus value");
        }
        this.value = value;
    }
}
