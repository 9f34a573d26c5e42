package schiller.sdk.defigard.touch7;

/**
 * Immutable description of one named content field and the data type its value is encoded with.
 */
public class EventContentDefinition {
    /**
     * Description of the event content
     */
    public final String description;

    /**
     * Data type of the event content
     */
    public final EventPayloadDataType dataType;

    /**
     * Name of the event content
     */
    public final String name;

    public EventContentDefinition(String name, String description, EventPayloadDataType dataType) {
        this.name = name;
        this.description = description;
        this.dataType = dataType;
    }
}
