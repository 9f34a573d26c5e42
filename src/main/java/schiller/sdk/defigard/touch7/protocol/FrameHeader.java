/*
 * Mutable header of one frame. Flags in frameInfo say which optional parts are present, and the
 * other fields hold their values, chunk position and lengths, and checksums. DefigardMessage fills
 * it with defaults or keeps its own copy through clone.
 */
package schiller.sdk.defigard.touch7.protocol;

import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_rep_stat;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

public class FrameHeader
{

    /**
     * Created eagerly, so a new header never has a null frameInfo. DefigardMessage's default setup
     * relies on this when it writes its flags.
     */
    public FrameInfo frameInfo                                = new FrameInfo();
    public int       headerDataLength;

    public short     instanceId;
    public short     phindex;

// Communication Protocol Message Identifier
    public MessageId messageId                                = null;
// Request ID
    public int       requestId;
 // Response Status
    public E_epcr_frame_rep_stat responseStatus               = E_epcr_frame_rep_stat.EPCR_F_RS_SUCCESS;


    public long      chunkOffset;
    public int       chunkLength;
    public long      totalLength;

    public byte[]    headerData                                = null;
    public int       headerChecksum;

    public int calcChecksum;
    public int headerLength;
    public short magicStart;

    /**
     * Copies frameInfo and headerData, the only mutable members, so the copy shares no state with
     * this header. Enums and primitives are copied by value.
     */
    protected FrameHeader clone()
    {
        FrameHeader result = new FrameHeader();
        result.magicStart = this.magicStart;
        result.frameInfo = frameInfo.clone();
        result.headerDataLength = headerDataLength;
        result.instanceId = instanceId;
        result.phindex = phindex;
        result.messageId = messageId;
        result.requestId = requestId;
        result.responseStatus = responseStatus;
        result.chunkOffset = chunkOffset;
        result.chunkLength = chunkLength;
        result.totalLength = totalLength;
        result.headerData = headerData != null ? headerData.clone() : null;
        result.headerChecksum = headerChecksum;
        result.calcChecksum = calcChecksum;
        result.headerLength = headerLength;
        return result;
    }


}
