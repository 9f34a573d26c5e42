package schiller.sdk.defigard.touch7;

/**
 * Immutable decoded content value. The runtime type of value follows dataDataType and is not
 * checked here.
 */
public class EventContentElement {

    /**
     * Data type of the event content element
     */
    public final EventPayloadDataType dataDataType;

    /**
     * Name of the event content element
     */
    public final String name;

    /**
     * Value of the event content element
     */
    public final Object value;

    public EventContentElement(String name, EventPayloadDataType dataType, Object value) {
        this.name = name;
        this.dataDataType = dataType;
        this.value = value;
    }
}
