/*
 * Fetches one resting ECG file in chunks. The request constructor packs the intervention id, the
 * recording time and a format byte into the header data. Each reply frame becomes one message
 * whose payload type marks it as the first, a middle, the last or the single chunk, so a caller
 * joins chunks in order from the first to the last.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.util.Calendar;

import schiller.sdk.defigard.EcgFormat;
import schiller.sdk.defigard.touch7.Intervention;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_header_data;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_payload_type;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

/**
 * Get the contents of a resting ECG file from the Defigard.
 */
public final class GetRestingEcgMessage extends DefigardMessage {
	private byte[] _dataChunk;
	private boolean _isFirstChunk;
	private boolean _isLastChunk;
	private long _totalSize;

	private String _interventionId;
	private Calendar _recordingTime;
	private EcgFormat _format;

	public GetRestingEcgMessage(String interventionId, Calendar recordingTime, EcgFormat format) throws IOException {
		super(MessageId.GetRestingEcg);

		_interventionId = interventionId;
		_recordingTime = recordingTime;
		_format = format;

		DataWriter dataWriter = new DataWriter();
		dataWriter.write(Intervention.convertIdToByteArray(_interventionId));
		dataWriter.writeDateTime(recordingTime);
		dataWriter.write((byte) format.value);

		header.headerData = dataWriter.getData();
		header.headerDataLength = header.headerData.length;
		header.frameInfo.headerData = E_epcr_frame_info_header_data.EPCR_FI_HD_PROVIDED;
	}

	/**
	 * On a decoded reply the intervention id, recording time and format fields stay null; only the
	 * chunk fields are set.
	 */
	public GetRestingEcgMessage(FrameHeader frameHeader, byte[] frameData) {
		super(frameHeader, frameData);
		decodePayload();
	}

	private void decodePayload() {
		_isFirstChunk = (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_FIRST)
				|| (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE);
		_isLastChunk = (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_LAST)
				|| (header.frameInfo.payloadType == E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE);

		_dataChunk = payload;
		// Only a first or last chunk reports the total length, and a single chunk counts as both;
		// e.g. a three-frame transfer yields sizes T, 0, T, where T is header.totalLength.
		if (_isFirstChunk || _isLastChunk) {
			_totalSize = header.totalLength;
		} else {
			_totalSize = 0;
		}
	}

	/**
	 * Returns the payload array itself, not a copy.
	 */
	public byte[] getDataChunk() {
		return _dataChunk;
	}

	public EcgFormat getFormat() {
		return _format;
	}

	public String getInterventionId() {
		return _interventionId;
	}

	public Calendar getRecordingTime() {
		return _recordingTime;
	}

	public long getTotalSize() {
		return _totalSize;
	}

	public boolean isFirstChunk() {
		return _isFirstChunk;
	}

	public boolean isLastChunk() {
		return _isLastChunk;
	}
}
