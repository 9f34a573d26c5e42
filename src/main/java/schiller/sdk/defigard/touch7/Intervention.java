package schiller.sdk.defigard.touch7;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class Intervention {
    public static final int ID_LENGTH = 32;

    private final String _id;
    private final int _index;
    private final Calendar _startTime;

    public Intervention(String id, int index, Calendar startTime) {
        _id = id;
        _index = index;
        _startTime = startTime;
    }

    /**
     * Convert an intervention ID String to an ASCII char-like byte[] array
     *
     * @param id Intervention ID
     * @return Intervention ID as a byte array
     */
    public static byte[] convertIdToByteArray(String id) {
        // Fixed 32-byte field whose unused trailing bytes stay 0x00; e.g. "AB12" gives 4 ASCII
        // bytes followed by 28 zeros.
        ByteBuffer buffer = ByteBuffer.allocate(ID_LENGTH);
        // Copies at most 32 bytes, so longer IDs are truncated.
        int numBytes = Math.min(buffer.remaining(), id.length());
        buffer.put(id.getBytes(StandardCharsets.US_ASCII), 0, numBytes);
        return buffer.array();
    }

    /**
     * Intervention ID
     *
     * @return Intervention ID
     */
    public String getId() {
        return _id;
    }

    /**
     * Intervention index
     *
     * @return Intervention Index
     */
    public int getIndex() {
        return _index;
    }

    /**
     * Start time of the intervention
     *
     * @return Intervention start time
     */
    public Calendar getStartTime() {
        return _startTime;
    }

    @Override
    public String toString() {
        // ID and start time are joined with no separator.
        return _id + _startTime.toString();
    }
}
