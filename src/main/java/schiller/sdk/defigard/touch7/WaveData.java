package schiller.sdk.defigard.touch7;

import java.util.Collections;
import java.util.Map;

/**
 * Contains wave data for one time point and the sample values for all received
 * waves in this exact time point
 */
public class WaveData {
    public int waveFormatId;
    public int sampleNumber;
    public int sampleCount;
    public Map<WaveSampleType, WaveSamples> samples;

    public WaveData(int waveFormatId, int sampleNumber, int sampleCount,
            Map<WaveSampleType, WaveSamples> samples) {
        this.waveFormatId = waveFormatId;
        this.sampleNumber = sampleNumber;
        this.sampleCount = sampleCount;
        // This is a read-only view over the caller's map, so the caller's later changes show
        // through. A null map throws.
        this.samples = Collections.unmodifiableMap(samples);
    }

    public WaveSamples getSamples(WaveSampleType sampleType) {
        // Returns null for a type with no entry.
        return samples.get(sampleType);
    }
}
