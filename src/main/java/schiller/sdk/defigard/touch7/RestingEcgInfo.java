package schiller.sdk.defigard.touch7;

import java.util.Calendar;

/**
 * Immutable record of one resting ECG, tied to an intervention by its ID string.
 */
public class RestingEcgInfo {
    private final String _interventionId;
    private final Calendar _recordingTime;
    private final String _info;

    public RestingEcgInfo(String interventionId, Calendar recordingTime, String info) {
        _interventionId = interventionId;
        _recordingTime = recordingTime;
        _info = info;
    }

    /**
     * Resting ECG info
     *
     * @return Resting ECG info
     */
    public String getInfo() {
        return _info;
    }

    /**
     * ID of the related intervention
     *
     * @return Related intervention ID
     */
    public String getInterventionId() {
        return _interventionId;
    }

    /**
     * Resting ECG recording time
     *
     * @return Recording time
     */
    public Calendar getRecordingTime() {
        return _recordingTime;
    }

    @Override
    public String toString() {
        // The format is "<interventionId> / <recordingTime> - <info>".
        return _interventionId + " / " + _recordingTime.toString() + " - " + _info;
    }
}
