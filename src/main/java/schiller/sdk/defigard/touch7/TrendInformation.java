package schiller.sdk.defigard.touch7;

/**
 * Provides human readable information about a trend format
 */
public class TrendInformation {
    /**
     * The trend's unique ID
     */
    public final int id;


    /**
     * The trend name
     */
    public final String name;

    /**
     * The trend unit
     */
    public final String unit;

    /**
     * Creates a TrendInformation object with a single specified trend ID, name and unit
     */
    public TrendInformation(int trendId, String trendName, String unit) {
        // id should equal its key in TREND_INFOS; name and unit are copied into matching
        // TrendFormats.
        name = trendName;
        id = trendId;
        this.unit = unit;
    }
}
