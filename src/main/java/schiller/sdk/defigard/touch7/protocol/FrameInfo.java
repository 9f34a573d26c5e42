package schiller.sdk.defigard.touch7.protocol;

import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_checksum;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_ext;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_instance_id;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_message_id;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_message_type;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_payload_type;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_phindex;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_request_id;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_reserved;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_trailer_type;

/**
 * Flag set describing the frame header layout. Every field starts null on a new instance, and
 * DefigardMessage sets all of them except reserved.
 */
public class FrameInfo
{
// Extension of frame header
    public E_epcr_frame_info_header_ext headerExtension;

// Message type (request, event, response)
    public E_epcr_frame_info_message_type messageType;

// Defines whether an instance ID is available in the frame header.
    public E_epcr_frame_info_instance_id instanceId;

// Defines whether a physical index is available in the frame header.
    public E_epcr_frame_info_phindex phindex;

// Defines what type of message ID is available in the frame header.
    public E_epcr_frame_info_message_id messageId;

// Defines whether trailerData is available in the packet.
    public E_epcr_frame_info_trailer_type trailerType;

// Defines whether a payload is available in the message over multiple sections/packets.
    public E_epcr_frame_info_payload_type payloadType;

// Defines if a requestID is available in the frame header.
    public E_epcr_frame_info_request_id requestId;

// Checksum type to be used
    public E_epcr_frame_info_header_checksum headerChecksum;

// Defines if the HeaderData is available in the frame header
    public E_epcr_frame_info_header_data headerData;

// Reserviert fuer zukünftige Erweiterungen
    public E_epcr_frame_info_reserved reserved;

    /**
     * Copies each field reference into a new instance. Reassigning a field on the copy leaves the
     * original unchanged, which FrameHeader.clone relies on.
     */
    protected FrameInfo clone()
    {
        FrameInfo result = new FrameInfo();
        result.headerExtension = headerExtension;
        result.messageType = messageType;
        result.instanceId = instanceId;
        result.phindex = phindex;
        result.messageId = messageId;
        result.trailerType = trailerType;
        result.payloadType = payloadType;
        result.requestId = requestId;
        result.headerChecksum = headerChecksum;
        result.headerData = headerData;
        result.reserved = reserved;
        return result;
    }
}
