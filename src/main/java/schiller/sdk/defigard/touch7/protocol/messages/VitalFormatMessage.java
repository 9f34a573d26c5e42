/*
 * Decodes a received vital format payload: a uint16 count, then all ids (uint16), all scales
 * (int16) and all units (uint16) in separate runs. These are paired by index into TrendFormat
 * entries. trendFormats() returns the backing list itself, so changes made through it also change
 * numTrends(). The no-argument constructor creates an outgoing request with no payload.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import schiller.sdk.defigard.touch7.TrendFormat;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * MSG_EPCR_VITAL_FORMAT
 */
public class VitalFormatMessage extends DefigardMessage {
	public VitalFormatMessage() {
		super(MessageId.VitalFormat);
	}

	public VitalFormatMessage(FrameHeader header, byte[] payload) throws InvalidMessageException {
		super(header, payload);

		try {
			decodePayload();
		} catch (IOException e) {
			throw new InvalidMessageException(e.getMessage(), e.getCause());
		}
	}

	public List<TrendFormat> trendFormats() {
		return _trendFormats;
	}

	public int numTrends() {
		return _trendFormats.size();
	}

	private void decodePayload() throws IOException {
		DataReader dataReader = new DataReader(super.payload);
		// A count of 0 leaves the list empty and reads nothing further.
		int trendNumber = dataReader.readUInt16();

		int[] trendIds = new int[trendNumber];
		short[] trendScales = new short[trendNumber];
		int[] trendUnits = new int[trendNumber];

		// The three runs must be read in this order, because each run starts where the previous
		// one ends.
		for (int i = 0; i < trendNumber; i++) {
			trendIds[i] = dataReader.readUInt16();
		}
		for (int i = 0; i < trendNumber; i++) {
			trendScales[i] = dataReader.readInt16();
		}
		for (int i = 0; i < trendNumber; i++) {
			trendUnits[i] = dataReader.readUInt16();
		}

		for (int i = 0; i < trendNumber; i++) {
			_trendFormats.add(new TrendFormat(trendIds[i], trendScales[i], trendUnits[i]));
		}
	}

	private List<TrendFormat> _trendFormats = new ArrayList<TrendFormat>();
}
