package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.TrendStatus;
import schiller.sdk.defigard.touch7.TrendValue;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * MSG_EPCR_TREND_DATA
 */
public final class TrendDataMessage extends DefigardMessage {
	/**
	 * Same as the two-argument form with zero tags.
	 */
	public TrendDataMessage(String interventionId) throws IOException {
		super(MessageId.TrendData);

		encodeHeader(interventionId, 0);
	}

	public TrendDataMessage(String interventionId, int numberOfTags) throws IOException {
		super(MessageId.TrendData);

		encodeHeader(interventionId, numberOfTags);
	}

	/**
	 * Construct and initialize.
	 */
	public TrendDataMessage(FrameHeader header, byte[] payload) throws InvalidMessageException {
		super(header, payload);
		// Header data of exactly 12 bytes marks a pushed message. This must be set before
		// decodeHeader, which skips all reading for pushed messages.
		_isPushed = header.headerData.length == 12;

		// decode header
		try {
			decodeHeader();
		} catch (IOException e) {
			throw new InvalidMessageException(e.getMessage(), e.getCause());
		}

		// Pushed headers carry no start time, so the time of construction is used.
		if (_isPushed) {
			_dataTime = Calendar.getInstance();
		}
	}

	public Calendar getDataTime() {
		return _dataTime;
	}

	/**
	 * Gets the frequence in which trend data is pushed.
	 */
	public int getInterval() {
		return _interval;
	}

	/**
	 * Gets the id of the intervention for which the message contains data.
	 */
	public String getInterventionId() {
		return _interventionId;
	}

	/**
	 * Checks if the trend data message is pushed.
	 */
	@Override
	public boolean isPushed() {
		return _isPushed;
	}

	/**
	 * Sets if the message should be pushed.
	 * 
	 * @param value To enable pushing set it to true otherwise false.
	 */
	public void setPushed(boolean value) {
		_isPushed = value;
	}

	/**
	 * Decodes the message header data.
	 * 
	 * All the header data is package numbers, except of interventionId that is passed as string.
	 * 
	 * @throws IOException
	 */
	private void decodeHeader() throws InvalidMessageException, IOException {
		// The header holds a 32-byte NUL-padded id, a date-time, a uint32 interval, then the start
		// date-time.
		if (_isPushed) {
			return;
		}

		DataReader dataReader = new DataReader(super.header.headerData);
		String interventionId;
		byte[] rawId = dataReader.readBuffer(32);

		interventionId = new String(rawId, StandardCharsets.UTF_8);
		interventionId = StringUtils.trimEnd(interventionId, '\0');

		// The first date-time is read only to advance the reader to the interval.
		dataReader.readDateTime();
		long interval = dataReader.readUInt32();// interval

		Calendar dataPushStartTime = dataReader.readDateTime();
		if (dataPushStartTime == null) {
			throw new InvalidMessageException("Failed to read date and time from header");
		}

		// store the needed properties
		_interval = (int) interval;// interval
		_interventionId = interventionId;
		_dataTime = dataPushStartTime;// Time data pushing started
	}

	/**
	 * Decodes the message payload.
	 * 
	 * @return The trend values with their status.
	 */
	public static List<TrendValue> decodePayload(byte[] payload, boolean isPushed) throws IOException {
		List<TrendValue> trendValues = new ArrayList<TrendValue>();

		DataReader dataReader = new DataReader(payload);
		while (dataReader.available() > 0) {
			// A non-pushed payload must begin with the uint16 value 8192. On a mismatch, the
			// values decoded so far are returned.
			if (!isPushed) {
				// non-pushed data starts with a magic value
				if (dataReader.readUInt16() != 8192) {
					Common.log.error("Trend Data does not start with magic value");
					return trendValues;
				}
			}
			// Each record is 5 bytes, an int32 id then a status byte. This loop consumes
			// everything left, so the magic value is checked once. For example, 2 + 10 bytes give
			// two values.
			while (dataReader.available() > 0) {
				int id = dataReader.readInt32();
				byte status = (byte) dataReader.readByte();
				trendValues.add(new TrendValue(id, new TrendStatus(status)));
			}
		}

		return trendValues;
	}

	private void encodeHeader(String interventionId, int numberOfTags) throws IOException {
		_interventionId = interventionId;

		// The header written is the id bytes, a date-time from null, a further value of 0, the
		// interval 20000 and the number of tags.
		DataWriter dataWriter = new DataWriter();
		dataWriter.write(Intervention.convertIdToByteArray(_interventionId));
		dataWriter.writeDateTime(null);
		// further header data
		dataWriter.write(0);
		// Interval
		dataWriter.write(20000);
		// Number of tags
		dataWriter.write(numberOfTags);

		// save variables used to generate header
		super.header.headerData = dataWriter.getData();
		super.header.headerDataLength = super.header.headerData.length;
		super.header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
	}

	private boolean _isPushed;
	private Calendar _dataTime;
	private int _interval;
	private String _interventionId;
}
