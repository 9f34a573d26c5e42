/*
 * Lists the resting ECGs stored for one intervention. The request puts the intervention id into
 * the header data; the reply payload is a run of fixed-size records, each turned into a
 * RestingEcgInfo and appended in payload order.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.RestingEcgInfo;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * Get the list of resting ECGs for a specific intervention.
 */
public final class GetStoredEcgsMessage extends DefigardMessage {
	/**
	 * Created in both constructors, so it is never null; the getter hands out this same list.
	 */
	private final List<RestingEcgInfo> _restingEcgs;
	private String _interventionId;

	public GetStoredEcgsMessage(String interventionId) {
		super(MessageId.GetStoredEcgs);
		_restingEcgs = new ArrayList<RestingEcgInfo>();

		_interventionId = interventionId;

		header.headerData = Intervention.convertIdToByteArray(_interventionId);
		header.headerDataLength = header.headerData.length;
		header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
	}

	public GetStoredEcgsMessage(FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException {
		super(frameHeader, frameData);
		_restingEcgs = new ArrayList<RestingEcgInfo>();
		try {
			decodePayload();
		} catch (IOException ex) {
			throw new InvalidMessageException(ex.getMessage(), ex.getCause());
		}
	}

	/**
	 * Each record is a 32-byte id, a date-time and a 128-byte info text, both strings NUL-padded
	 * UTF-8. All three parts are read before the date-time is checked, and a null date-time aborts
	 * the decode.
	 */
	private void decodePayload() throws InvalidMessageException, IOException {
		DataReader payloadReader = new DataReader(payload);

		while (payloadReader.available() > 0) {
			String info = null;
			Calendar recordingTime = null;

			byte[] rawId = payloadReader.readBuffer(32);
			recordingTime = payloadReader.readDateTime();
			byte[] rawInfo = payloadReader.readBuffer(128);

			if (recordingTime == null) {
				throw new InvalidMessageException("Failed to read date and time from header");
			}

			// The id field is overwritten by each record, so afterwards it holds the id of the
			// last record; on a decoded reply with an empty payload it stays null.
			_interventionId = new String(rawId, StandardCharsets.UTF_8);
			_interventionId = StringUtils.trimEnd(_interventionId, '\0');
			info = new String(rawInfo, StandardCharsets.UTF_8);
			info = StringUtils.trimEnd(info, '\0');

			_restingEcgs.add(new RestingEcgInfo(_interventionId, recordingTime, info));
		}
	}

	public String getInterventionId() {
		return _interventionId;
	}

	public List<RestingEcgInfo> getRestingEcgs() {
		return _restingEcgs;
	}
}
