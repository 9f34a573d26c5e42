/*
 * Builds the vital data message in two directions. An outgoing message has header data made of the
 * intervention id bytes, a date-time slot, a zero, an interval of 20000 and a tag count. An
 * incoming message with 12-byte header data is pushed and gets the local clock as its data time.
 * Otherwise, header data flagged as provided is decoded for the id, interval and start time. The
 * static decodePayload turns the payload into id and status pairs.
 */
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
 * MSG_EPCR_VITAL_DATA
 */
public class VitalDataMessage extends DefigardMessage {
	public VitalDataMessage(String interventionId) throws IOException
	{
		// Delegates with a tag count of zero.
		this(interventionId, 0);
	}

	public VitalDataMessage(String interventionId, int numberOfTags) throws IOException {
		super(MessageId.VitalData);

		_interventionId = interventionId;

		DataWriter dataWriter = new DataWriter();
		dataWriter.write(Intervention.convertIdToByteArray(interventionId));
		dataWriter.writeDateTime(null);
		// further header data
		dataWriter.write(0);
		// interval
		dataWriter.write(20000);
		// number of tags
		dataWriter.write(numberOfTags);

		super.header.headerData = dataWriter.getData();
		super.header.headerDataLength = super.header.headerData.length;
		super.header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
	}

	public VitalDataMessage(FrameHeader header, byte[] payload) throws InvalidMessageException {
		super(header, payload);

		// With null header data, _isPushed stays false, and decodeHeader then depends only on the
		// frame info flag.
		if (super.header.headerData != null) {
			_isPushed = super.header.headerData.length == 12;
			if (_isPushed) {
				// decodeHeader returns early for pushed messages, so this local time is the only
				// data time they get.
				_dataTime = Calendar.getInstance();
			}
		}

		// decode header if there is decodable header
		try {
			decodeHeader();
		} catch (IOException e) {
			throw new InvalidMessageException(e.getMessage(), e.getCause());
		}
	}

	public Calendar dataTime() {
		return _dataTime;
	}

	public int interval() {
		return _interval;
	}

	public String interventionId() {
		return _interventionId;
	}

	@Override
	public boolean isPushed() {
		return _isPushed;
	}

	/**
	 * Each value takes 5 bytes, an int32 id and a status byte. For example, 10 bytes yield two
	 * TrendValues.
	 */
	public static List<TrendValue> decodePayload(byte[] payload, boolean isPushed) throws IOException {
		List<TrendValue> trendValues = new ArrayList<TrendValue>();
		DataReader dataReader = new DataReader(payload);

		while (dataReader.available() > 0) {
			while (dataReader.available() > 0) {
				int id = dataReader.readInt32();
				byte status = (byte) dataReader.readByte();
				trendValues.add(new TrendValue(id, new TrendStatus(status)));
			}
		}

		return trendValues;
	}

	private void decodeHeader() throws IOException {
		if (_isPushed) {
			return;
		}

		// all header data are package numbers, except of interventionId that is passed as string
		if (super.header.frameInfo.headerData == E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED) {
			DataReader dataReader = new DataReader(super.header.headerData);

			byte[] rawId = dataReader.readBuffer(32);
			// In this layout the uint32 interval directly follows the 32-byte id, and the start
			// date-time comes after it.
			int interval = (int) dataReader.readUInt32();
			String interventionId = new String(rawId, StandardCharsets.UTF_8);
			interventionId = StringUtils.trimEnd(interventionId, '\0');

			Calendar dataPushStartTime = dataReader.readDateTime();
			// A missing start time is only logged, so a non-pushed message keeps a null data time
			// instead of failing.
			if (dataPushStartTime == null) {
				Common.log.error("VitalDataMessage header record time is null!");
			} else {
				_dataTime = dataPushStartTime;
			}

			_interval = interval;
			_interventionId = interventionId;
		}
	}

	private boolean _isPushed;
	private Calendar _dataTime;
	private int _interval;
	private String _interventionId;

}
