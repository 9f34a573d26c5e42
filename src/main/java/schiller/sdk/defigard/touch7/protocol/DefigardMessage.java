/*
 * Abstract base for a protocol message, made of a frame header and raw payload bytes. One
 * constructor wraps a header and payload that already exist and keeps its own copies of both. The
 * other builds a default request header for a MessageId and leaves the payload unset. The
 * payload-type checks read frameInfo.payloadType to tell a single-frame payload from a first,
 * middle or last chunk. isPushed returns false here; subclasses can override it.
 */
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
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_trailer_type;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_rep_stat;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

public abstract class DefigardMessage
{
    protected FrameHeader header;
    protected byte[] payload;

    public DefigardMessage(FrameHeader header, byte[] payload)
    {
        // The copies mean later changes to the caller's header or array do not reach this message.
        // A null header throws here; a null payload stays null.
        this.header = header.clone();
        this.payload = payload == null ? null : payload.clone();
    }

    /**
     * Payload stays null, so hasPayload is false unless a subclass assigns one.
     */
    public DefigardMessage(MessageId messageId)
    {
        InitFrameHeader(messageId);
    }

    /**
     * Default request header: no instance id, physical index, request id, header data, trailer or
     * payload; a 16-bit message id; a CRC16 header checksum. All numeric fields start at zero. It
     * relies on FrameHeader creating its frameInfo.
     */
    private void InitFrameHeader(MessageId messageId)
    {
        header = new FrameHeader();
        header.frameInfo.headerExtension = E_epcr_frame_info_header_ext.EPCR_FI_HE_0;
        header.frameInfo.messageType = E_epcr_frame_info_message_type.EPCR_FI_MT_REQUEST;
        header.frameInfo.instanceId = E_epcr_frame_info_instance_id.EPCR_FI_IID_NOTPROVIDED;
        header.frameInfo.phindex = E_epcr_frame_info_phindex.EPCR_FI_PHIDX_NOTPROVIDED;
        header.frameInfo.messageId = E_epcr_frame_info_message_id.EPCR_FI_MID_U16;
        header.frameInfo.trailerType = E_epcr_frame_info_trailer_type.EPCR_FI_TT_NOTRAILER;
        header.frameInfo.payloadType = E_epcr_frame_info_payload_type.EPCR_FI_PT_NO;
        header.frameInfo.requestId = E_epcr_frame_info_request_id.EPCR_FI_RID_NOTPROVIDED;
        header.frameInfo.headerChecksum = E_epcr_frame_info_header_checksum.EPCR_FI_HC_CRC16;
        header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_NOTPROVIDED;
        header.headerDataLength = 0;
        header.instanceId = 0;
        header.phindex = 0;
        header.messageId = messageId;
        header.requestId = 0;
        header.responseStatus = E_epcr_frame_rep_stat.EPCR_F_RS_SUCCESS;
        header.chunkOffset = 0;
        header.chunkLength = 0;
        header.totalLength = 0;
        header.headerChecksum = 0;
        header.calcChecksum = 0;

    }

    /**
     * Returns the live header, not a copy, so changes to it alter this message.
     */
    public FrameHeader getHeader()
    {
        return header;
    }

    public MessageId getMessageId()
    {
        return header.messageId;
    }

    /**
     * Returns the internal array itself, which may be null.
     */
    public byte[] getPayload()
    {
        return payload;
    }

    /**
     * A null payload and a zero-length payload both count as no payload.
     */
    public boolean hasPayload()
    {
        return payload != null && payload.length > 0;
    }

    /**
     * SINGLE and NO payload types are not chunked; only FIRST, MIDDLE and LAST are.
     */
    public boolean isChunkedPayload()
    {
        return (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST
                || header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_MIDDLE
                || header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST);

    }

    public boolean isFirstPayload()
    {
        return header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST;

    }

    public boolean isLastPayload()
    {
        return header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST;
    }

    public boolean isMiddlePayload()
    {
        return header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_MIDDLE;
    }

    public boolean isPushed()
    {
        return false;
    }

    public boolean isSinglePayload()
    {
        return header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE;
    }
}
