package schiller.sdk.defigard.touch7;

import java.util.Collection;
import java.util.Collections;

/**
 * Wave samples of a single wave sample type.
 * 
 */
public class WaveSamples {
    /**
     * Creates a wave samples object for a single wave sample type.
     */
    public WaveSamples(WaveSampleType sampleType, Collection<WaveSample> samples) {
        // Null always raises AssertionError, whether or not assertions are enabled.
        if (samples == null) {
            // Should never happen
            throw new AssertionError();
        }

        // This is a read-only view, so changes to the caller's collection still show through.
        // sampleType is not checked.
        this.samples = Collections.unmodifiableCollection(samples);
        this.sampleType = sampleType;
    }

    public final Collection<WaveSample> samples;

    public final WaveSampleType sampleType;

    public int getSampleCount() {
        return samples.size();
    }
}
