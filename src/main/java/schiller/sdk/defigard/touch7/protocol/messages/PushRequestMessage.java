package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;

import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_payload_type;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * Message providing requirements for pushing messages, from or to the server.
 */
public final class PushRequestMessage extends DefigardMessage {
	private MessageId _messageToPush;
	private boolean _startPush;
	private int _pushPeriod;

	/**
	 * Leaves the push fields at their defaults: null, false and 0.
	 */
	public PushRequestMessage(FrameHeader frameHeader, byte[] frameData) {
		super(frameHeader, frameData);
	}

	/**
	 * Create the message, indicating the ID of the message to be pushed. If necessary, include extra elements to the
	 * payload, specific depending on the type of push message ID.
	 * @param startPush Start (true) or stop (false) the push of messages
	 * @param messageToPush Kind of message requested for push
	 * @throws IOException
	 */
	public PushRequestMessage(boolean startPush, MessageId messageToPush) throws IOException {
		super(MessageId.PushRequest);
		_messageToPush = messageToPush;
		_startPush = startPush;
		_pushPeriod = 0;

		// The payload is built first, because initHeader sets the payload type and total length
		// only when a payload exists.
		initPayload();
		initHeader();
	}

	/**
	 * Initialize the message's header.
	 * @throws IOException
	 */
	private void initHeader() throws IOException {
		DataWriter headerWriter = new DataWriter();
		headerWriter.write(_messageToPush.value);
		headerWriter.write((byte) (_startPush ? 2 : 4));// push action: 2 to start, 4 to stop
		// Always 0 from the sending constructor.
		headerWriter.write(_pushPeriod);
		header.headerData = headerWriter.getData();
		header.headerDataLength = header.headerData.length;
		header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
		// Without a payload, the payload type and total length keep their defaults.
		if (payload != null && payload.length > 0) {
			header.frameInfo.payloadType = E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE;
			header.totalLength = payload.length;
		}
	}

	/**
	 * Complete the payload with specific elements depending on the type of push message ID.
	 * @throws IOException
	 */
	private void initPayload() throws IOException {
		// Only starting a WaveData push carries parameters; stopping, and any other message, send
		// an empty payload.
		if (_startPush) {
			switch (_messageToPush) {
			case WaveData:
				// Wave data push parameters
				DataWriter payloadWriter = new DataWriter();

				// Three 16-bit zeros followed by three 32-bit values, all big-endian, for 18 bytes
				// in total.
				payloadWriter.writeBe((short) 0);
				payloadWriter.writeBe((short) 0);
				payloadWriter.writeBe((short) 0);
				payloadWriter.writeBe(268435472);
				payloadWriter.writeBe(64);
				payloadWriter.writeBe(64);

				payload = payloadWriter.getData();
				break;

			default:
				break;
			}
		}
	}

	public MessageId getMessageToPush() {
		return _messageToPush;
	}

	public int getPushPeriod() {
		return _pushPeriod;
	}

	public boolean isStartPush() {
		return _startPush;
	}
}
