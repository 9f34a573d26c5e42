/*
 * Splits a byte stream from a device into protocol frames, decodes them into typed messages, and
 * encodes outgoing messages into frames. Incoming bytes build up in a growable buffer through
 * addData, which resynchronizes on the two magic bytes, asks calcFrameSize whether a whole frame
 * is present, and raises a packet event for each complete frame. The constructor subscribes
 * handlePacketReceived to that event, so each frame is parsed by readFrameHeader and
 * deserializeFrame and, on success, republished as a message event. serialize runs the reverse
 * path through writeHeader, which must emit the optional header fields in the same order
 * readFrameHeader consumes them.
 */
package schiller.sdk.defigard.touch7.protocol;

import java.io.IOException;
import java.util.EventObject;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.EventBase;
import schiller.sdk.defigard.SimpleEvent;
import schiller.sdk.defigard.StringUtils;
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
import schiller.sdk.defigard.touch7.protocol.messages.GetCurrentTimeMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetDeviceInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetInterventionsMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetPatientInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetRestingEcgMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetStoredEcgsMessage;
import schiller.sdk.defigard.touch7.protocol.messages.GetVisitInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.HelloMessage;
import schiller.sdk.defigard.touch7.protocol.messages.InvalidMessageException;
import schiller.sdk.defigard.touch7.protocol.messages.PushRequestMessage;
import schiller.sdk.defigard.touch7.protocol.messages.SEMAEventDataMessage;
import schiller.sdk.defigard.touch7.protocol.messages.SetPatientInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.SetVisitInformationMessage;
import schiller.sdk.defigard.touch7.protocol.messages.TrendDataMessage;
import schiller.sdk.defigard.touch7.protocol.messages.TrendFormatMessage;
import schiller.sdk.defigard.touch7.protocol.messages.VitalDataMessage;
import schiller.sdk.defigard.touch7.protocol.messages.VitalFormatMessage;
import schiller.sdk.defigard.touch7.protocol.messages.WaveDataMessage;

public final class ProtocolHandler
{
    /**
     * Initial capacity of the receive buffer and the step by which addData grows it; nothing in
     * this class shrinks the buffer again.
     */
    private static final int PACKET_BUFFER_CHUNK_SIZE = 1024;
    private static final int SIZE_UINT16 = 2;
    private static final int SIZE_UINT32 = 4;
    private static final int SIZE_UINT64 = 8;
    /**
     * Frame start marker; written big-endian it appears on the wire as MAGIC1 followed by MAGIC2,
     * the byte pair addData and calcFrameSize scan for.
     */
    private static final short MAGIC_FRAME_START = (short)0xBAA8;
    private static final byte MAGIC1 = (byte)0xBA;
    private static final byte MAGIC2 = (byte)0xA8;
    
    /**
     * Number of valid received bytes at the front of _packetBuffer; bytes past this index are left
     * over from earlier frames and carry no meaning.
     */
    private int _bytesInBuffer;
    private byte[] _packetBuffer;
    private SimpleEvent<PacketReceivedEventArgs> _eventPacketReceived = new SimpleEvent<PacketReceivedEventArgs>();
    private SimpleEvent<MessageReceivedEventArgs> _eventMessageReceived = new SimpleEvent<MessageReceivedEventArgs>();

    public ProtocolHandler()
    {
        // Subscribing the handler to its own packet event makes every frame extracted by addData
        // flow on into deserialization and the message event without any extra call.
        _eventPacketReceived.addListener(args -> handlePacketReceived(args));
        _packetBuffer = new byte[PACKET_BUFFER_CHUNK_SIZE];
        _bytesInBuffer = 0;
    }

    /**
     * Returns the full frame size as header plus payload plus trailer. Returns 0 when it can't
     * tell yet (no magic at the start, or the header isn't fully received), and -1 when a header
     * field within the received bytes is invalid, the length fields are negative or the sum
     * exceeds int range. Example: a single-payload response with a
     * U16 message id has a 14-byte header (2+4+2+2+4); with 100 payload bytes and a CRC16 trailer
     * the frame is 14+100+2=116.
     */
    private int calcFrameSize()
    {
        byte[] data = _packetBuffer;

        //check if enough data from packet header is available to decode rest of header for determining exact size of frame headers
        if (data.length < (SIZE_UINT16 + SIZE_UINT32))
        {
            return 0;
        }

        // Magic: check to make sure we see the start of a frame
        if ((data[0] != MAGIC1) || (data[1] != MAGIC2))
        {
            return 0;
        }

        // The reader spans the whole buffer array, so parsing can run past _bytesInBuffer into
        // leftover bytes; the checks against _bytesInBuffer below decide whether the parsed values
        // can be used.
        DataReader dataReader = new DataReader(_packetBuffer);
        FrameHeader header = readFrameHeader(dataReader);
        if (header == null)
        {
            // The read failed on bytes already received, so the header is invalid; past them, it
            // is just incomplete.
            return (data.length - dataReader.available() < _bytesInBuffer) ? -1 : 0;
        }

        //the length fields are only meaningful once the complete header has been received
        if (header.headerLength > _bytesInBuffer)
        {
            return 0;
        }

        long payloadLength;
        // Chunked frames (first, middle, last) carry the size of this piece in chunkLength, while
        // a single-payload frame carries its payload size in totalLength.
        switch (header.frameInfo.payloadType)
        {
            case EPCR_FI_PT_FIRST:
            case EPCR_FI_PT_MIDDLE:
            case EPCR_FI_PT_LAST:
                payloadLength = header.chunkLength;
                break;
            default:
                payloadLength = header.totalLength;
                break;
        }

        // The int length fields come from unsigned 32-bit reads cast to int, so a field of 2^31 or
        // more shows up negative here and marks the frame as unusable.
        if ((payloadLength < 0) || (header.headerDataLength < 0))
        {
            return -1;
        }

        long size = header.headerLength;
        size += payloadLength;

        // Trailer size after the payload: 2 bytes for CRC16, 4 for the CRC32, magic-value and
        // data-provided kinds, and 0 for any other trailer type.
        long crcSize = 0;
        switch (header.frameInfo.trailerType)
        {
            case EPCR_FI_TT_CRC16:
                crcSize = SIZE_UINT16; //2
                break;
            case EPCR_FI_TT_CRC32:
            case EPCR_FI_TT_MAGICVALUE:
            case EPCR_FI_TT_DATAPROVIDED:
                crcSize = SIZE_UINT32;
                break;
            default:
                break;
        }

        size += crcSize;
        // Summing in long lets an oversized total be caught here instead of wrapping to a small or
        // negative int.
        if (size > Integer.MAX_VALUE)
        {
            return -1;
        }
        return (int)size;
    }

    /**
     * Parses one complete frame into the message class that matches its message id. It returns
     * null for a null frame, an unreadable header, a non-success response status, an unknown id,
     * or a payload whose constructor throws one of the caught exceptions, and logs each case.
     */
    private DefigardMessage deserializeFrame(byte[] frame)
    {
        if (frame == null)
        {
            return null;
        }

        DataReader dataReader = new DataReader(frame);

        //read message header
        FrameHeader header = readFrameHeader(dataReader);
        if (header == null)
        {
            Common.log.error("Protocol packet does not start/end with marker bytes.");
            return null;
        }

        //check for errors in result status
        if (header.responseStatus != E_epcr_frame_rep_stat.EPCR_F_RS_SUCCESS)
        {
            Common.log.warn("Error received from device: " + header.responseStatus);
            return null;
        }

        DefigardMessage message = null;
        try
        {
            //read message payload
            int payloadLen = (int)((header.chunkLength > 0) ? header.chunkLength : header.totalLength);
            byte[] data = dataReader.readBuffer(payloadLen);

            // Each message class gets the parsed header and its raw payload bytes and does its own
            // decoding.
            switch (header.messageId)
            {
                case Hello:
                    message = new HelloMessage(header, data);
                    break;
                case GetDeviceInformation:
                    message = new GetDeviceInformationMessage(header, data);
                    break;
                case TrendFormat:
                    message = new TrendFormatMessage(header, data);
                    break;
                case TrendData:
                    message = new TrendDataMessage(header, data);
                    break;
                case VitalFormat:
                    message = new VitalFormatMessage(header, data);
                    break;
                case VitalData:
                    message = new VitalDataMessage(header, data);
                    break;
                case GetCurrentTime:
                    message = new GetCurrentTimeMessage(header, data);
                    break;
                case GetInterventions:
                    message = new GetInterventionsMessage(header, data);
                    break;
                case GetStoredEcgs:
                    message = new GetStoredEcgsMessage(header, data);
                    break;
                case WaveData:
                    message = new WaveDataMessage(header, data);
                    break;
                case SEMAEventData:
                    message = new SEMAEventDataMessage(header, data);
                    break;
                case GetRestingEcg:
                    message = new GetRestingEcgMessage(header, data);
                    break;
		case PushRequest:
                    message = new PushRequestMessage(header, data);
		    break;
                case GetPatientInformation:
                    message = new GetPatientInformationMessage(header, data);
                    break;
                case SetPatientInformation:
                    message = new SetPatientInformationMessage(header, data);
                    break;
                case GetVisitInformation:
                    message = new GetVisitInformationMessage(header, data);
                    break;
                case SetVisitInformation:
                    message = new SetVisitInformationMessage(header, data);
                    break;
                default:
                    // An unknown id leaves message null, so the whole frame is dumped in the error
                    // log below.
                    Common.log.warn("Unknown message " + header.messageId);
                    break;
            }

        }
        catch (InvalidMessageException|IOException e)
        {
            Common.log.error("Caught exception while message deserialization: " + e.getMessage());
        }

        // Reached both for unknown ids and for caught exceptions; the frame is logged in hex for
        // diagnosis.
        if (null == message)
        {
            Common.log.error("Failed to deserialize message: MessageId: 0x" + StringUtils.toHexString(header.messageId.value) + " ProtocolFrame: 0x" + StringUtils.toHexString(frame));
        }

        return message;
    }

    private void raiseMessageReceived(DefigardMessage message)
    {
        _eventMessageReceived.notify(new MessageReceivedEventArgs(this, message));
    }

    private void raisePacketReceived(byte[] data)
    {
        // Listeners include handlePacketReceived, which the constructor registers.
        _eventPacketReceived.notify(new PacketReceivedEventArgs(this, data));
    }

    /**
     * Decodes the magic and the 32-bit frame-info word, then reads the optional fields that the
     * flag bits announce, in wire order, and sums their sizes into headerLength. It returns null
     * when the magic does not match or when any read throws, which includes running out of bytes.
     * calcFrameSize uses the reader's position after a null return to tell a truncated header from
     * a bad one.
     */
    private FrameHeader readFrameHeader(DataReader dataReader)
    {
        long headerLen;
        FrameHeader header = new FrameHeader();
        try
        {
            header.magicStart = (short) dataReader.readUInt16Be();
            if (header.magicStart != MAGIC_FRAME_START)
            {
                return null;
            }
            /*
             * Read frame info flags
             */
            int frameInfo = (int) dataReader.readUInt32Be();
            /*
             * .headerExtension (bit 0)
             */
            header.frameInfo.headerExtension = E_epcr_frame_info_header_ext.valueOf((frameInfo & 0x00000001) >> 0);
            /*
             * .messageType (bit 1-3)
             */
            header.frameInfo.messageType = E_epcr_frame_info_message_type.valueOf((frameInfo & 0x0000000E) >> 1);
            /*
             * .instanceId (bit 4)
             */
            header.frameInfo.instanceId = E_epcr_frame_info_instance_id.valueOf((frameInfo & 0x00000010) >> 4);
            /*
             * .phindex (bit 5)
             */
            header.frameInfo.phindex = E_epcr_frame_info_phindex.valueOf((frameInfo & 0x00000020) >> 5);
            /*
             * .messageId (bit 6-9)
             */
            header.frameInfo.messageId = E_epcr_frame_info_message_id.valueOf((frameInfo & 0x000003C0) >> 6);
            /*
             * .trailerType (bit 10-12)
             */
            header.frameInfo.trailerType = E_epcr_frame_info_trailer_type.valueOf((frameInfo & 0x00001C00) >> 10);
            /*
             * .payloadType (bit 13-15)
             */
            header.frameInfo.payloadType = E_epcr_frame_info_payload_type.valueOf((frameInfo & 0x0000E000) >> 13);
            /*
             * .requestId (bit 16)
             */
            header.frameInfo.requestId = E_epcr_frame_info_request_id.valueOf((frameInfo & 0x00010000) >> 16);
            /*
             * .headerChecksum (bit 17-18)
             */
            header.frameInfo.headerChecksum = E_epcr_frame_info_header_checksum.valueOf((frameInfo & 0x00060000) >> 17);
            /*
             * .headerData (bit 19)
             */
            header.frameInfo.headerData = E_epcr_frame_info_header_data.valueOf((frameInfo & 0x00080000) >> 19);
            // Running byte count of the header; each optional field adds its own size as it is
            // read.
            headerLen = 2 + 4;    /* magicStart + frameInfo */

            // The optional fields below must be read in exactly this order. writeHeader emits them
            // in the same order, and changing one side without the other shifts every later field.
            if (header.frameInfo.headerData == E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED)
            {
                headerLen += SIZE_UINT32;
                header.headerDataLength = (int) dataReader.readUInt32Be();
            }  

            if (header.frameInfo.instanceId == E_epcr_frame_info_instance_id.EPCR_FI_IID_PROVIDED)
            {
                headerLen += SIZE_UINT16;
                header.instanceId = (short) dataReader.readUInt16Be();
            } 

            if (header.frameInfo.phindex == E_epcr_frame_info_phindex.EPCR_FI_PHIDX_PROVIDED)
            {
                headerLen += SIZE_UINT16;
                header.phindex = (short) dataReader.readUInt16Be();
            } 

            // The frame-info width decides whether a 2-byte or a 4-byte id follows; for any other
            // width no id is read and header.messageId is not set here.
            switch (header.frameInfo.messageId)
            {
                case EPCR_FI_MID_U16:
                    {
                        headerLen += SIZE_UINT16;
                        header.messageId = MessageId.valueOf(dataReader.readUInt16Be());
                        break;
                    }
                case EPCR_FI_MID_U32:
                    {
                        headerLen += SIZE_UINT32;
                        header.messageId = MessageId.valueOf((int) dataReader.readUInt32Be());
                        break;
                    }
                default:
                    break;
            }

            if (header.frameInfo.requestId == E_epcr_frame_info_request_id.EPCR_FI_RID_PROVIDED)
            {
                headerLen += SIZE_UINT32;
                header.requestId = (int) dataReader.readUInt32Be();
            } 

            if (header.frameInfo.messageType == E_epcr_frame_info_message_type.EPCR_FI_MT_RESPONSE)
            {
                headerLen += SIZE_UINT16;
                header.responseStatus = E_epcr_frame_rep_stat.valueOf(dataReader.readUInt16Be());
            } 

            // Middle and last chunks carry a 64-bit chunkOffset, first chunks do not.
            if ((header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_MIDDLE) ||
                    (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST))
            {
                headerLen += SIZE_UINT64;
                header.chunkOffset = dataReader.readInt64Be();
            } 

            if ((header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST) ||
                    (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_MIDDLE) ||
                    (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST))
            {
                headerLen += SIZE_UINT32;
                header.chunkLength = (int) dataReader.readUInt32Be();
            }  

            // Single frames carry a 32-bit total length, while first and last chunks carry a
            // 64-bit one below.
            if (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE)
            {
                headerLen += SIZE_UINT32;
                header.totalLength = dataReader.readUInt32Be();
            } 

            if ((header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST) ||
                    (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST))
            {
                headerLen += SIZE_UINT64;
                header.totalLength = dataReader.readInt64Be();
            } 

            // headerDataLength is only set when the headerData flag is provided, and its bytes
            // follow all the length fields.
            if (header.headerDataLength > 0)
            {
                header.headerData = dataReader.readBuffer(header.headerDataLength);
                headerLen += header.headerDataLength;
            } 

            // The checksum width comes from bits 17-18, and the value read is stored in the
            // header.
            if (header.frameInfo.headerChecksum == E_epcr_frame_info_header_checksum.EPCR_FI_HC_CRC16)
            {
                headerLen += SIZE_UINT16;
                header.headerChecksum = dataReader.readUInt16Be();
            }
            else if (header.frameInfo.headerChecksum == E_epcr_frame_info_header_checksum.EPCR_FI_HC_CRC32)
            {
                headerLen += SIZE_UINT32;
                header.headerChecksum = (int) dataReader.readUInt32Be();
            } 

            // headerLength is what calcFrameSize compares with the received byte count and then
            // adds the payload and trailer sizes to.
            header.headerLength = (int) headerLen;
        }
        catch (Exception e)
        {
            Common.log.error("Caught exception while parsing message header: " + e.getMessage());
            return null;
        }

        return header;
    }

    /**
     * Writes the message's FrameHeader to dataWriter. It packs the frame-info bits from the
     * header's enums, then writes the optional fields in the order readFrameHeader expects, and
     * stores the byte count in header.headerLength. On the shown paths it either returns true or
     * throws.
     */
    private boolean writeHeader(DataWriter dataWriter, DefigardMessage defigardMessage) throws IOException
    {
        //Magic
        dataWriter.writeBe(MAGIC_FRAME_START);

        // frameinfo flags (bitfield total 4byte)
        FrameHeader header = defigardMessage.header;
        // Each enum value is shifted to the bit position readFrameHeader masks it from; for
        // example messageType 1 becomes 0x2 and payloadType 1 becomes 0x2000.
        int frameInfoFlags = 0;
        frameInfoFlags |= (header.frameInfo.headerExtension.value << 0);
        frameInfoFlags |= (header.frameInfo.messageType.value << 1);
        frameInfoFlags |= (header.frameInfo.instanceId.value << 4);
        frameInfoFlags |= (header.frameInfo.phindex.value << 5);
        frameInfoFlags |= (header.frameInfo.messageId.value << 6);
        frameInfoFlags |= (header.frameInfo.trailerType.value << 10);
        frameInfoFlags |= (header.frameInfo.payloadType.value << 13);
        frameInfoFlags |= (header.frameInfo.requestId.value << 16);
        frameInfoFlags |= (header.frameInfo.headerChecksum.value << 17);
        frameInfoFlags |= (header.frameInfo.headerData.value << 19);

        dataWriter.writeBe(frameInfoFlags);

        /* Calculate HeaderLength */
        int headerLen = 2 + 4; /* SIZE_U16 - magic number   SIZE_U32 - frameinfo     */
        
        /*
        * .headerData (bit 19)
         */
        if (header.frameInfo.headerData == E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED)
        {
            headerLen += SIZE_UINT32;
            dataWriter.writeBe(header.headerDataLength);
        }

        /*
        * .instanceId (bit 4)
         */
        if (header.frameInfo.instanceId == E_epcr_frame_info_instance_id.EPCR_FI_IID_PROVIDED)
        {
            headerLen += SIZE_UINT16;
            dataWriter.writeBe(header.instanceId);
        }

        /*
        * .phindex (bit 5)
         */
        if (header.frameInfo.phindex == E_epcr_frame_info_phindex.EPCR_FI_PHIDX_PROVIDED)
        {
            headerLen += SIZE_UINT16;
            dataWriter.writeBe(header.phindex);
        }

        /*
        * .messageId (bit 6-9)
         */
        switch (header.frameInfo.messageId)
        {
            case EPCR_FI_MID_U16:
            {
                headerLen += SIZE_UINT16;
                dataWriter.writeBe((short)header.messageId.value);
                break;
            }
            case EPCR_FI_MID_U32:
            {
                headerLen += SIZE_UINT32;
                dataWriter.writeBe(header.messageId.value);
                break;
            }
            default:
                break;
        }

        /*
        * .requestId (bit 16)
         */
        if (header.frameInfo.requestId == E_epcr_frame_info_request_id.EPCR_FI_RID_PROVIDED)
        {
            headerLen += SIZE_UINT32;
            dataWriter.writeBe(header.requestId);
        }

        /*
        * .messageType (bit 1-3)
         */
        if (header.frameInfo.messageType == E_epcr_frame_info_message_type.EPCR_FI_MT_RESPONSE)
        {
            headerLen += SIZE_UINT16;
            dataWriter.writeBe((short)header.responseStatus.value);
        }

        /*
        * .payloadType (bit 13-15)
         */
        if ((header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_MIDDLE) ||
            (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST))
        {
            headerLen += SIZE_UINT64;
            dataWriter.writeBe(header.chunkOffset);
        }

        /*
        * .payloadType (bit 13-15)
         */
        if ((header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST) ||
            (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_MIDDLE) ||
            (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST))
        {
            headerLen += SIZE_UINT32;
            dataWriter.writeBe(header.chunkLength);
        }

        /*
        * .payloadType (bit 13-15)
         */
        if (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE)
        {
            headerLen += SIZE_UINT32;
            // A single-payload total is written as 4 bytes, matching the 32-bit read in
            // readFrameHeader.
            dataWriter.writeBe((int)header.totalLength);
        }

        /*
        * .payloadType (bit 13-15)
         */
        if ((header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST) ||
            (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST))
        {
            headerLen += SIZE_UINT64;
            dataWriter.writeBe(header.totalLength);
        }

        /*
         * .headerData (bit 19)
         */
        if (header.headerDataLength > 0)
        {
            // The raw bytes must match the headerDataLength written above, or the reader will
            // misplace the checksum that follows.
            dataWriter.write(header.headerData);
            headerLen += (short)header.headerDataLength;
        }
        
        /*
        * .headerChecksum (bit 17-18)
         */
        if (header.frameInfo.headerChecksum == E_epcr_frame_info_header_checksum.EPCR_FI_HC_CRC16)
        {
            headerLen += SIZE_UINT16;
            // The CRC16 covers every byte written to dataWriter so far; serialize passes a fresh
            // writer, so that is the magic through the header data.
            dataWriter.writeBe(Utils.CalcCRC16(dataWriter.getData()).shortValue());
        }
        else if (header.frameInfo.headerChecksum == E_epcr_frame_info_header_checksum.EPCR_FI_HC_CRC32)
        {
            // CRC32 header checksum is not implemented
            throw new AssertionError(); 
        }

        // Stored on the message's own header, so the caller can see the encoded header size
        // afterwards.
        header.headerLength = headerLen;
        return true;
    }

    /**
     * Appends received bytes and then pulls out every complete frame now buffered, raising a
     * packet event for each one. A partial frame stays buffered until later calls supply the rest,
     * and bytes in front of a frame start are discarded.
     */
    public void addData(byte[] inputDataRaw)
    {
        int addLen = inputDataRaw.length;

        //append received data to _packetBuffer, extend size if necessary
        while ((_bytesInBuffer + addLen) > _packetBuffer.length)
        {
            //prepare new array that is larger than _packetBuffer
            byte[] newBuffer = new byte[_packetBuffer.length + PACKET_BUFFER_CHUNK_SIZE];
            //copy existing data of _packetBuffer to new_buffer
            System.arraycopy(_packetBuffer, 0, newBuffer, 0, _bytesInBuffer);
            //assign new_buffer to _packetBuffer
            _packetBuffer = newBuffer;
        }

        //append new data to existing data in buffer
        System.arraycopy(inputDataRaw, 0, _packetBuffer, _bytesInBuffer, addLen);
        _bytesInBuffer += addLen;

        //offset of magic byte
        int magicOffset = 0;
        //size of peek arrays
        int frameSize = 0;

        // Each pass either returns to wait for more data, drops leading bytes and rescans, or
        // emits one frame.
        while (true)
        {
            //search for magic byte, starting at magicOffset
            while ((magicOffset < _bytesInBuffer) && (_packetBuffer[magicOffset] != MAGIC1))
            {
                magicOffset++;
            }
            //no magic byte found...
            if (magicOffset >= _bytesInBuffer)
            {
                //clear buffer
                _bytesInBuffer = 0;
                return;
            }
            //remove bytes that are not a magic byte at pos 0
            else if (magicOffset > 0)
            {
                //remove the bytes left of magic byte
                System.arraycopy(_packetBuffer, magicOffset, _packetBuffer, 0, _bytesInBuffer - magicOffset);
                _bytesInBuffer -= magicOffset;
                magicOffset = 0;
            } 

            // Six bytes are the magic plus the frame-info word, the least the header parse needs
            // before the optional fields.
            if (_bytesInBuffer < 6)
            {
                //wait for more data; >= 6 Bytes are necessary for magicCheck
                return;
            }

            // Magic: check to make sure we see the start of a frame
            if ((_packetBuffer[0] != MAGIC1) || (_packetBuffer[1] != MAGIC2)) 
            {
                // A 0xBA not followed by 0xA8 is stepped over, so the next scan starts after it
                // and the shift above removes it.
                magicOffset++;
            }

            //no frame start at pos. zero --> search the next magic byte behind it
            if (magicOffset > 0)
            {
                continue;
            }

            // A result of -1 drops only this marker byte and resynchronizes on the next 0xBA,
            // while a result of 0 keeps everything and waits.
            frameSize = calcFrameSize();
            if (frameSize < 0)
            {
                //frame length fields are out of range -> search the next magic byte behind it
                magicOffset++;
                continue;
            }
            // A frameSize of 0 means the header is still incomplete, so the bytes stay buffered
            // for the next call.
            if ((frameSize <= 0) || (_bytesInBuffer < frameSize))
            {
                //calculated frameSize is invalid or not enough data received -> end of processing 
                //data will be stored for further addData() request with new input data
                return;
            }

            // get the frame
            byte[] frame = new byte[frameSize];
            // magicOffset is 0 at this point, so the frame is copied from the buffer start.
            System.arraycopy(_packetBuffer, magicOffset, frame, 0, frameSize);

            // remove the data from our buffer.
            System.arraycopy(_packetBuffer, frameSize, _packetBuffer, 0, _packetBuffer.length - frameSize);
            _bytesInBuffer -= frameSize;

            // raise packet received
            raisePacketReceived(frame);
        }
    }

    /**
     * Subscribe here to receive decoded messages; frames that fail to decode are logged and never
     * reach this event.
     */
    public EventBase<MessageReceivedEventArgs> getEventMessageReceived()
    {
        return _eventMessageReceived;
    }

    /**
     * Carries raw frames before decoding; handlePacketReceived is already among its listeners.
     */
    public EventBase<PacketReceivedEventArgs> getEventPacketReceived()
    {
        return _eventPacketReceived;
    }

    /**
     * Called for each frame through the constructor's subscription; frames that deserializeFrame
     * rejects are logged and dropped.
     */
    public void handlePacketReceived(PacketReceivedEventArgs args)
    {
        Common.log.debug("Received packet from device: 0x" + StringUtils.toHexString(args.getPacketData()));
        DefigardMessage message = deserializeFrame(args.getPacketData());
        if (message == null)
        {
            Common.log.warn("Received unknown or invalid packet -> ignoring");
            return;
        }
        Common.log.debug("Raising message received for " + message.getMessageId());
        // notify the messageReceived event
        raiseMessageReceived(message);
    }

    /**
     * Encodes a message as a complete frame: the header, then, when the message has a payload, the
     * payload followed by a CRC16 trailer. It returns null if writeHeader reports failure.
     */
    public byte[] serialize(DefigardMessage message) throws IOException
    {
        DataWriter dataWriter = new DataWriter();

        /* Check if a CRC16 Checksum has to be generated / written */
        if (message.hasPayload())
        {
            // The trailer type must be set before writeHeader, because it is packed into the
            // frame-info word written first; this overwrites any trailer type the caller set.
            message.header.frameInfo.trailerType = E_epcr_frame_info_trailer_type.EPCR_FI_TT_CRC16;
        }

        if (writeHeader(dataWriter, message))
        {
            /*
            * Write message payload
            */
            if (message.hasPayload())
            {
                dataWriter.write(message.payload);
                // The CRC16 covers the payload only and is written big-endian as the 2-byte
                // trailer that calcFrameSize counts for this trailer type.
                dataWriter.writeBe(Utils.CalcCRC16(message.payload).shortValue());
            }
        }
        else
        {
            Common.log.error("Could not write DefigardMessage header");
            return null;
        }

        return dataWriter.getData();
    }
    /**
     * Carries one raw frame; the array reference is stored as given, so all listeners share the
     * same array.
     */
    public static class PacketReceivedEventArgs extends EventObject
    {
        private static final long serialVersionUID = 9054484720146994070L;
        private byte[] _packetData;

        public PacketReceivedEventArgs(Object source, byte[] packetData)
        {
            super(source);
            _packetData = packetData;
        }

        public byte[] getPacketData()
        {
            return _packetData;
        }
    }

    /**
     * Carries one decoded message, with the handler that decoded it as the event source.
     */
    public static class MessageReceivedEventArgs extends EventObject
    {
        private static final long serialVersionUID = -3713240839965001384L;
        private DefigardMessage _message;

        public MessageReceivedEventArgs(Object source, DefigardMessage message)
        {
            super(source);
            _message = message;
        }

        public final DefigardMessage getMessage()
        {
            return _message;
        }
    }
}
