package schiller.sdk.defigard.touch7;

/**
 * Single wave sample value for a single wave format
 */
public class WaveSample {
    public WaveSample(int value) {
        sampleValue = value;
        // Status always starts as Ok; the field can be changed afterwards.
        sampleStatus = WaveSampleStatus.Ok;
    }

    public int sampleValue;
    public WaveSampleStatus sampleStatus;
}
