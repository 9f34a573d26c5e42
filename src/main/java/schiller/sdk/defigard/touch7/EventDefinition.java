package schiller.sdk.defigard.touch7;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one event type: its tag, name and description, and the content fields of its payload
 * in the order they are encoded.
 */
public class EventDefinition {
    /**
     * Event tag
     */
    public final int tag;

    /**
     * Name of the event
     */
    public final String name;

    /**
     * Description of the event
     */
    public final String description;

    /**
     * Content definitions of the event payload, in payload order
     */
    public final List<EventContentDefinition> contentDefinitions = new ArrayList<>();

    public EventDefinition(int tag, String name, String description) {
        this.tag = tag;
        this.name = name;
        this.description = description;
    }
}
