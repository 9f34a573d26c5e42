package schiller.sdk.defigard.touch7;

/**
 * Represents a single trend value from a trend table
 */
public class TrendValue {
    /**
     * The device value
     */
    public final int value;
    
    /**
     * The trend value status
     */
    public final TrendStatus status;

    /**
     * Unknown status bits are only logged by TrendStatus and kept.
     */
    public TrendValue(int value, int status) throws IllegalArgumentException {
    	this.value = value;
    	this.status = new TrendStatus(status);
    }
    
    /**
     * The status object is stored as passed.
     */
    public TrendValue(int value, TrendStatus status) {
    	this.value = value;
    	this.status = status;
    }
}
