package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * Abstract class for messages related to an intervention, containing the intervention's ID in header.
 */
public abstract class GetInterventionMessage extends DefigardMessage {
	/**
	 * Intervention ID provided by the message.
	 */
	protected String _interventionId;

	/**
	 * Create a message related to a specific intervention.
	 * @param interventionId Intervention ID
	 */
	public GetInterventionMessage(String interventionId, MessageId id) {
		// The 32-byte intervention ID goes into the header, and the frame is flagged as carrying
		// header data.
		super(id);
		_interventionId = interventionId;

		header.headerData = Intervention.convertIdToByteArray(_interventionId);
		header.headerDataLength = header.headerData.length;
		header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
	}

	/**
	 * Create the message out of an incoming communication.
	 * @param frameHeader Frame header
	 * @param frameData Frame data
	 * @throws InvalidMessageException
	 */
	public GetInterventionMessage(FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException {
		super(frameHeader, frameData);
		try {
			// The header is decoded first so that subclasses can use the intervention ID while
			// decoding the payload.
			decodeHeader();
			decodePayload();
		} catch (IOException ex) {
			throw new InvalidMessageException(ex.getMessage(), ex.getCause());
		}
	}

	/**
	 * Decode the frame header's data.
	 * @throws IOException
	 */
	protected void decodeHeader() throws IOException {
		// Without header data the ID stays null.
		if (header.headerData != null) {
			DataReader headerReader = new DataReader(header.headerData);
			byte[] rawId = headerReader.readBuffer(32);
			_interventionId = new String(rawId, StandardCharsets.UTF_8);
			_interventionId = StringUtils.trimEnd(_interventionId, '\0');
		}
	}

	/**
	 * Decode the frame payload.
	 * @throws IOException
	 * @throws InvalidMessageException
	 */
	protected abstract void decodePayload() throws IOException, InvalidMessageException;

	/**
	 * @return Intervention ID.
	 */
	public String interventionId() {
		return _interventionId;
	}
}
