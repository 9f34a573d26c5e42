package schiller.sdk.defigard;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common resources of this SDK.
 *
 */
public final class Common {

    /**
     * The log instance which the application additionally could hook into.
     */
    public static final Logger log = LogManager.getLogger("DefigardSDK");

}
