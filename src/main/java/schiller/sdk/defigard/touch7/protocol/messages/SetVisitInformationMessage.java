/*
 * Builds an outgoing set-visit message whose payload is a single VisitID tag, passed 30 as an
 * extra argument. The total length is set to the payload size, and the payload type is marked
 * single. The frame constructor only wraps received data without decoding it, so visit() then
 * returns null.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;

import schiller.sdk.defigard.touch7.Visit;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_payload_type;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.enums.TagId;

/**
 * MSG_EPCR_SET_VISIT_INFORMATION
 */
public class SetVisitInformationMessage extends DefigardSetMessage {
	public SetVisitInformationMessage(Visit visit) {
		super(MessageId.SetVisitInformation);

		_visit = visit;

		try {
			// An encoding IOException is rethrown as an unchecked IllegalArgumentException, so
			// construction either fully succeeds or fails.
			super.payload = encodePayload(visit);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e.getCause());
		}

		super.header.totalLength = super.payload.length;
		super.header.frameInfo.payloadType = E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE;
	}

	public SetVisitInformationMessage(FrameHeader header, byte[] payload) {
		super(header, payload);
	}

	private byte[] encodePayload(Visit visit) throws IOException {
		DataWriter dataWriter = new DataWriter();
		writeTag(dataWriter, TagId.VisitID, use(visit.id), 30);

		return dataWriter.getData();
	}

	public Visit visit() {
		return _visit;
	}

	private Visit _visit;
}
