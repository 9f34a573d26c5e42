/*
 * Holds an event id, payload type, timestamp and payload bytes; the constructor keeps the caller's
 * array reference.
 */
package schiller.sdk.defigard.touch7.protocol;

import schiller.sdk.defigard.touch7.EventPayloadDataType;

public final class EventData
{
    public short id;
    public EventPayloadDataType type;
    public byte[] payload;
    public int timestamp;
    public EventData(short id, EventPayloadDataType type, int timestamp, byte[] payload)
    {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.payload = payload;
    }

}
