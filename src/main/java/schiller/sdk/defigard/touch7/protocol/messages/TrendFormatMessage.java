/*
 * Decodes a received trend format payload: a uint16 count followed by three arrays of that length
 * holding ids (uint16), scales (int16) and units (uint16). These are then paired by index into
 * TrendFormat entries. For example, a count of 2 takes 2 + 3×2×2 = 14 bytes. The no-argument
 * constructor creates an outgoing request with no payload.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import schiller.sdk.defigard.touch7.TrendFormat;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * MSG_EPCR_TREND_FORMAT
 */
public final class TrendFormatMessage extends DefigardMessage {
	/**
	 * Construct and initialize.
	 */
	public TrendFormatMessage() {
		// No header data or payload is set for the outgoing request.
		super(MessageId.TrendFormat);
	}

	/**
	 * Construct and initialize.
	 */
	public TrendFormatMessage(FrameHeader header, byte[] payload) throws InvalidMessageException {
		super(header, payload);

		// decode payload
		try {
			decodePayload();
		} catch (IOException e) {
			throw new InvalidMessageException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Gets the trend formats.
	 */
	public Collection<TrendFormat> getTrendFormats() {
		// The backing list stays private; callers get a read-only view.
		return Collections.unmodifiableCollection(_trendFormats);
	}

	/**
	 * Gets the number of supported trends.
	 */
	public int getNumTrends() {
		return _trendFormats.size();
	}

	private void decodePayload() throws IOException {
		int numTrends;
		int[] ids;
		int[] scales;
		int[] units;

		DataReader dataReader = new DataReader(super.payload);
		// A count of 0 yields an empty list, and nothing more is read.
		numTrends = dataReader.readUInt16();

		ids = new int[numTrends];
		scales = new int[numTrends];
		units = new int[numTrends];

		// The arrays are grouped by field rather than by trend, so every id is read before any
		// scale.
		for (int i = 0; i < numTrends; i++) {
			ids[i] = dataReader.readUInt16();
		}

		for (int i = 0; i < numTrends; i++) {
			scales[i] = dataReader.readInt16();
		}

		for (int i = 0; i < numTrends; i++) {
			units[i] = dataReader.readUInt16();
		}

		for (int i = 0; i < numTrends; i++) {
			_trendFormats.add(new TrendFormat(ids[i], scales[i], units[i]));
		}
	}

	private final List<TrendFormat> _trendFormats = new ArrayList<TrendFormat>();
}
