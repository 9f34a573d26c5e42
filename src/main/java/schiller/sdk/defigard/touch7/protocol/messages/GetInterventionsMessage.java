/*
 * Lists the interventions held on the device. The request carries no data; the reply payload is a
 * run of fixed-size records, each decoded into an Intervention and appended to a list in payload
 * order.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * Get the list of interventions on the Defigard.
 */
public final class GetInterventionsMessage extends DefigardMessage {
	private List<Intervention> _interventions;

	public GetInterventionsMessage() {
		super(MessageId.GetInterventions);
		_interventions = new ArrayList<Intervention>();
	}

	public GetInterventionsMessage(FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException {
		super(frameHeader, frameData);
		_interventions = new ArrayList<Intervention>();
		try {
			decodePayload();
		} catch (IOException ex) {
			throw new InvalidMessageException(ex.getMessage(), ex.getCause());
		}
	}

	/**
	 * Each record is a 32-byte NUL-padded UTF-8 id, a 16-bit duration and a date-time; the loop
	 * stops when the reader has nothing left, so an empty payload yields an empty list. A record
	 * whose date-time cannot be read aborts the whole decode.
	 */
	private void decodePayload() throws IOException, InvalidMessageException {
		DataReader payloadReader = new DataReader(payload);

		while (payloadReader.available() > 0) {
			String id = null;
			int duration = 0;
			Calendar recordingTime = null;

			byte[] rawValue = payloadReader.readBuffer(32);
			id = new String(rawValue, StandardCharsets.UTF_8);

			duration = payloadReader.readUInt16();

			recordingTime = payloadReader.readDateTime();
			if (recordingTime == null) {
				throw new InvalidMessageException("Failed to read date and time from header");
			}

			id = StringUtils.trimEnd(id, '\0');
			_interventions.add(new Intervention(id, duration, recordingTime));
		}
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect this message.
	 */
	public List<Intervention> getInterventions() {
		return _interventions;
	}
}
