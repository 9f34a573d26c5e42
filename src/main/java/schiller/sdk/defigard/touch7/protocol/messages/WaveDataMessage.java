/*
 * Decodes a received wave data frame. The header gives the request format, intervention and
 * recording indices, block format, sample number and maximum sample count per curve. The payload
 * is then split into seven curves in a fixed order: four ECG curves at the full count, then IBP,
 * SpO2 and CO2 at a quarter of it. Unsupported formats or short data are logged rather than
 * thrown, and getWaveData then returns null.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.WaveData;
import schiller.sdk.defigard.touch7.WaveSample;
import schiller.sdk.defigard.touch7.WaveSampleStatus;
import schiller.sdk.defigard.touch7.WaveSampleType;
import schiller.sdk.defigard.touch7.WaveSamples;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;

/**
 * MSG_EPCR_WAVE_DATA
 */
public final class WaveDataMessage extends DefigardMessage {
	/**
	 * Construct and initialize.
	 */
	public WaveDataMessage(FrameHeader header, byte[] payload) throws InvalidMessageException {
		super(header, payload);

		// decode
		try {
			// The header must be decoded first, because decodePayload checks the block format and
			// sample count read from it.
			decodeHeader();
			decodePayload();
		} catch (IOException e) {
			throw new InvalidMessageException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Gets the decoded wave curves.
	 */
	public WaveData getWaveData() {
		return _waveData;
	}

	/**
	 * Gets intervention index.
	 */
	public int getInterventionIndex() {
		return _interventionIndex;
	}

	/**
	 * Gets max number of samples per curve in samples.
	 */
	public long getMaxSampleCount() {
		return _maxSampleCount;
	}

	/**
	 * Gets recording index.
	 */
	public int getRecordingIndex() {
		return _recordingIndex;
	}

	/**
	 * Gets request format.
	 */
	public int getRequestFormat() {
		return _requestFormat;
	}

	/**
	 * Gets sample number.
	 */
	public long getSampleNumber() {
		return _sampleNumber;
	}

	/**
	 * Gets the wave block format.
	 */
	public long getWaveBlockFormat() {
		return _waveBlockFormat;
	}

	/**
	 * Checks if message is pushed or not.
	 */
	@Override
	public boolean isPushed() {
		// Every wave data message reports itself as pushed, whatever its header holds.
		return true;
	}

	/**
	 * Reads one curve as all of its int16 values, followed by all of their status bytes. On
	 * failure it returns false instead of throwing, so the caller can stop at the first bad curve.
	 */
	private static boolean decodeCurve(DataReader dataReader, long sampleCount, WaveSampleType type,
			Map<WaveSampleType, WaveSamples> curves) {
		try {
			// each sample consists of a 2 byte value and a 1 byte status
			if (sampleCount < 0 || sampleCount * 3 > dataReader.available()) {
				Common.log.error("Not enough WaveBlock data for " + type.value + ". Sample count: " + sampleCount);
				return false;
			}

			// The cast to int cannot overflow, because sampleCount is already bounded by the
			// available bytes.
			List<WaveSample> waveSamples = new ArrayList<WaveSample>((int) sampleCount);
			for (int i = 0; i < sampleCount; i++) {
				short rawValue = dataReader.readInt16();
				WaveSample sample = new WaveSample(rawValue);
				waveSamples.add(sample);
			}

			// Statuses follow the whole value run and are matched to values by index.
			for (int i = 0; i < sampleCount; i++) {
				byte rawStatus = (byte) dataReader.readByte();
				WaveSampleStatus sampleStatus = WaveSampleStatus.valueOf(rawStatus);
				waveSamples.get(i).sampleStatus = sampleStatus;
			}

			curves.put(type, new WaveSamples(type, waveSamples));
			return true;
		} catch (Exception e) {
			Common.log.error("Could not convert WaveBlock data for " + type.value + ". Error: " + e.getMessage());
		}

		return false;
	}

	private void decodeHeader() throws IOException {
		DataReader dataReader = new DataReader(super.header.headerData);

		// Header layout: three uint16 fields, then three uint32 fields, 18 bytes in total.
		_requestFormat = dataReader.readUInt16();
		_interventionIndex = dataReader.readUInt16();
		_recordingIndex = dataReader.readUInt16();
		_waveBlockFormat = dataReader.readUInt32();
		_sampleNumber = dataReader.readUInt32();
		_maxSampleCount = dataReader.readUInt32();
	}

	private void decodePayload() {
		// only wave block format 0x10000010 is supported
		if (_waveBlockFormat != 268435472L) {
			Common.log.error("Unsupported WaveBlockFormat. Ignoring message " + StringUtils.toHexString(_waveBlockFormat));
			return;
		}

		// Three curves use a quarter of the count, so the count must divide by 4. For example,
		// 1000 gives four curves of 1000 samples and three of 250, which need 14250 payload bytes.
		if (_maxSampleCount % 4 != 0) {
			Common.log.error("MaxSampleCount cannot be divided by 4. Ignoring message " + _maxSampleCount);
			return;
		}

		Map<WaveSampleType, WaveSamples> curves = new HashMap<WaveSampleType, WaveSamples>();

		DataReader dataReader = new DataReader(super.payload);
		// The && chain stops at the first failing curve, so later curves are not read and the
		// partial map is discarded.
		if (decodeCurve(dataReader, _maxSampleCount, WaveSampleType.EcgI, curves)
				&& decodeCurve(dataReader, _maxSampleCount, WaveSampleType.EcgII, curves)
				&& decodeCurve(dataReader, _maxSampleCount, WaveSampleType.EcgIII, curves)
				&& decodeCurve(dataReader, _maxSampleCount, WaveSampleType.EcgDefi, curves)
				&& decodeCurve(dataReader, _maxSampleCount / 4, WaveSampleType.Ibp, curves)
				&& decodeCurve(dataReader, _maxSampleCount / 4, WaveSampleType.Spo2, curves)
				&& decodeCurve(dataReader, _maxSampleCount / 4, WaveSampleType.Co2, curves)) {
			// Values above Integer.MAX_VALUE wrap to negative in these int casts.
			_waveData = new WaveData((int) _waveBlockFormat, (int) _sampleNumber, (int) _maxSampleCount, curves);
			return;
		}

		Common.log.error("Could not convert WaveBlock data.");
	}

	private WaveData _waveData;
	private int _interventionIndex;
	private long _maxSampleCount;
	private int _recordingIndex;
	private int _requestFormat;
	private long _sampleNumber;
	private long _waveBlockFormat;
}
