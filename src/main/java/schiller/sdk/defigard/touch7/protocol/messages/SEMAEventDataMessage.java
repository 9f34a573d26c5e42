/*
 * Builds the SEMA event data message in two directions: an outgoing request whose header data
 * holds the intervention id bytes, a date-time slot written from null and a zero, and an incoming
 * message whose header data is decoded into an intervention id and a reference time. Event records
 * in a payload are decoded separately by the static decodePayload. Whether the message counts as
 * pushed depends only on the stored intervention id being empty. The decode path sets it to empty
 * when header data is 12 bytes or shorter.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.EventPayloadDataType;
import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.EventData;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * Corresponds to MSG_EPCR_SEMA_EVENT_DATA.
 */
public final class SEMAEventDataMessage extends DefigardMessage {
	public SEMAEventDataMessage(String interventionId) throws IOException {
		super(MessageId.SEMAEventData);

		_interventionId = interventionId;

		DataWriter dataWriter = new DataWriter();
		// The id bytes must come first, because decodeHeader reads the first 32 bytes of header
		// data as the id.
		dataWriter.write(Intervention.convertIdToByteArray(_interventionId));
		dataWriter.writeDateTime(null);
		//further header data
		dataWriter.write(0);

		// headerDataLength is kept equal to the array length, and the frame info flag marks header
		// data as provided.
		super.header.headerData = dataWriter.getData();
		super.header.headerDataLength = super.header.headerData.length;
		super.header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
	}

	/**
	 * Construct and initialize.
	 */
	public SEMAEventDataMessage(FrameHeader header, byte[] payload) throws InvalidMessageException {
		super(header, payload);

		// decode header
		try {
			decodeHeader();
		} catch (IOException e) {
			// Only the IOException's message and cause are carried over; the IOException itself is
			// not attached.
			throw new InvalidMessageException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Decodes a payload to a collection of event data.
	 * 
	 * @param payload The payload.
	 * @param singleEvent Indicates if payload contains only one event.
	 * @return The decoded events.
	 * @throws IOException In case of an internal error.
	 */
	public static Collection<EventData> decodePayload(byte[] payload, boolean singleEvent) throws IOException {
		// Each record is a uint16 type, a uint16 length, a one-byte payload data type, a uint32
		// time and then length minus 4 data bytes. For example, a length of 10 gives 6 data bytes
		// after the time.
		List<EventData> events = new ArrayList<EventData>();

		short eventType;
		int eventDataLength;
		EventPayloadDataType eventPayloadDataType;
		int eventDataTime;
		byte[] eventData;

		DataReader dataReader = new DataReader(payload);

		while (dataReader.available() > 0) {
			// The cast to short turns types above 32767 into negative numbers.
			eventType = (short) dataReader.readUInt16();
			eventDataLength = dataReader.readUInt16();
			eventPayloadDataType = EventPayloadDataType.valueOf(dataReader.readByte());
			// Times above Integer.MAX_VALUE wrap to negative values after the cast.
			eventDataTime = (int) dataReader.readUInt32();

			eventData = dataReader.readBuffer(eventDataLength - 4);

			events.add(new EventData(eventType, eventPayloadDataType, eventDataTime, eventData));

			// With singleEvent set, only the first record is decoded and any bytes after it are
			// ignored.
			if (singleEvent) {
				break;
			}
		}

		// Callers get a read-only view of the list.
		return Collections.unmodifiableCollection(events);
	}

	/**
	 * Gets the intervention ID.
	 */
	public String getInterventionId() {
		return _interventionId;
	}

	/**
	 * Gets the time reference.
	 * 
	 * @return Calendar or null when unavailable.
	 */
	public Calendar getTimeReference() {
		return _timeReference;
	}

	/**
	 * Checks if message is pushed.
	 */
	@Override
	public boolean isPushed() {
		// True when the constructor was given an empty id, or when decodeHeader found no full
		// header.
		return (_interventionId.length() == 0);
	}

	private void decodeHeader() throws IOException, InvalidMessageException {
		// Only header data longer than 12 bytes is read, in this order: a 32-byte id, a date-time,
		// a uint32 and the reference date-time.
		if (super.header.headerDataLength > 12) {
			String interventionId;
			Calendar timeReference;

			DataReader dataReader = new DataReader(super.header.headerData);
			byte[] rawId = dataReader.readBuffer(32);

			interventionId = new String(rawId, StandardCharsets.UTF_8);
			// Trailing NUL padding in the 32-byte field is stripped from the id.
			interventionId = StringUtils.trimEnd(interventionId, '\0');

			// header data time
			dataReader.readDateTime();

			// further tags
			dataReader.readUInt32();

			// reference time
			timeReference = dataReader.readDateTime();
			// A missing reference time makes the whole message invalid, and no fields are
			// assigned.
			if (timeReference == null) {
				throw new InvalidMessageException("Failed to read date and time from header");
			}

			_interventionId = interventionId;
			_timeReference = timeReference;
		} else {
			// With a short header, the reference time is the local clock at decode time and the id
			// is empty.
			_timeReference = Calendar.getInstance();
			_interventionId = "";
		}
	}

	private String _interventionId;
	private Calendar _timeReference;
}
