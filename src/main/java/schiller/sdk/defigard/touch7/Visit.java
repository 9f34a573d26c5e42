package schiller.sdk.defigard.touch7;

/**
 * Contains information about a vist
 */
public class Visit {
    /**
     * Unique visit ID
     */
    public String id; 
}
