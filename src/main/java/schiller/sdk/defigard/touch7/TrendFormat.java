package schiller.sdk.defigard.touch7;

/**
 * Defines the format of one trend value. Multiple formats may be uploaded to a Touch device, and a
 * collection of TrendData objects will then be returned for each trend table record.
 * 
 */
public class TrendFormat {
    /**
     * The Touch7 Defigard protocol ID for the trend.
     */
    public final int trendId;

    /**
     * The scale exponent of the trend. Values are multiplied with 10^scaleExponent.
     */
    public int scaleExponent;

    /**
     * The scale factor, as it was configured in the monitor.
     */
    public int scaleFactor;

    /**
     * The trend name, if registered, else this will be null.
     */
    public String trendName;

    /**
     * The unit string. Only available for registered trend values.
     */
    public String unit;

    /**
     * Constructor
     * 
     * @param trendId The unique trend ID
     * @param scaleExponent Values are multiplied with 10^scaleExponent
     * @param scaleFactor Scale factor (e.g. 10) is multiplied with generated trend/vital value
     */
    public TrendFormat(int trendId, int scaleExponent, int scaleFactor) {
        // scaleExponent, trendName and unit stay mutable because setTrendFormats and
        // setVitalFormats overwrite them for known IDs. Example: factor 1, exponent -1 and raw 975
        // give 97.5.
        this.trendId = trendId;
        this.scaleExponent = scaleExponent;
        this.scaleFactor = scaleFactor;
    }
}
