package schiller.sdk.defigard.touch7;

/**
 * Represents a single trend value for a single time point. The scaled value is calculated from
 * the raw device value using the TrendFormat information, i.e.
 * "value = deviceValue * (format.scaleFactor * 10^format.scaleExponent)"
 */
public class TrendRecord {
    /**
     * value = scaleFactor * deviceValue * 10^scaleExponent, e.g. 2 * 50 * 10^-1 = 10.0.
     */
    public int deviceValue; // raw value as received from the device
    public double value; // scaled value
    public TrendStatus status;
    public int trendId;
    public String trendName;
    public String unit;
}
