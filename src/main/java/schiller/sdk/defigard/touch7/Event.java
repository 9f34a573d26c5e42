package schiller.sdk.defigard.touch7;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Holds one recorded event. Setters store the given references as-is, so later changes made by the
 * caller show through.
 */
public class Event {
    private List<EventContentElement> _contentElements = null;
    private EventDefinition _eventDefinition;
    private Calendar _eventTime;
    private byte[] _payload;
    private int _tag;

    /**
     * Get the content element with the provided name.
     * @param name Name of the content element.
     * @return Content element, or null if no content element with that name exists.
     */
    public EventContentElement getContentElement(String name) {
        // With no list set, no element can match, so null is returned.
        if (_contentElements != null) {
            for (EventContentElement contentElement : _contentElements) {
                // The match is exact and case-sensitive. If names repeat, the first element with
                // the name wins.
                if (contentElement.name.compareTo(name) == 0) {
                    return contentElement;
                }
            }
        }

        return null;
    }

    /**
     * Event content elements
     * @return List of event content elements
     */
    public List<EventContentElement> getContentElements() {
        // This is a read-only view of the stored list, not a copy, so changes made through the
        // list passed to setContentElements stay visible. With no list set, it is empty.
        return _contentElements == null ? Collections.emptyList() : Collections.unmodifiableList(_contentElements);
    }

    /**
     * Event definition of this Event
     * @return Event definition of this Event
     */
    public EventDefinition getEventDefinition() {
        return _eventDefinition;
    }

    /**
     * Time when the event was recorded
     *
     * @return Event recording time
     */
    public Calendar getEventTime() {
        return _eventTime;
    }

    /**
     * Raw event payload
     *
     * @return Event payload
     */
    public byte[] getPayload() {
        return _payload;
    }

    /**
     * Size of the event payload
     *
     * @return Event payload size
     */
    public int getPayloadSize() {
        // A payload that was never set counts as size 0.
        return _payload == null ? 0 : _payload.length;
    }

    /**
     * Event tag
     *
     * @return Event tag
     */
    public int getTag() {
        return _tag;
    }

    public void setContentElements(List<EventContentElement> elements) {
        _contentElements = elements;
    }

    public void setEventDefinition(EventDefinition eventDefinition) {
        _eventDefinition = eventDefinition;
    }

    public void setEventTime(Calendar eventTime) {
        _eventTime = eventTime;
    }

    public void setPayload(byte[] payload) {
        _payload = payload;
    }

    public void setTag(int tag) {
        _tag = tag;
    }
}
