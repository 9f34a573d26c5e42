/*
 * Requests visit data for one intervention; the inherited frame constructor decodes the
 * intervention id and then calls this class's decodePayload, which reads tag-length-value entries
 * but keeps only the visit id.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.Visit;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.enums.TagId;

/**
 * Create a message to obtain information about the visit.<br>
 * Only the visit ID is decoded.
 */
public class GetVisitInformationMessage extends GetInterventionMessage {
	/**
	 * Set from within the superclass constructor, so adding an initializer here would overwrite
	 * the decoded visit.
	 */
	private Visit _visit;

	public GetVisitInformationMessage(String interventionId) {
		super(interventionId, MessageId.GetVisitInformation);
	}

	public GetVisitInformationMessage(FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException {
		super(frameHeader, frameData);
	}

	@Override
	protected void decodePayload() throws IOException, InvalidMessageException {
		DataReader payloadReader = new DataReader(payload);

		// The Visit is published only after the whole payload parses; other tags are logged, not
		// stored.
		Visit visit = new Visit();
		while (payloadReader.available() > 0) {
			TagId tagId = TagId.valueOf(payloadReader.readUInt16());
			int length = payloadReader.readUInt16();
			byte[] rawValue = payloadReader.readBuffer(length);

			switch (tagId) {
			case VisitID:
				visit.id = new String(rawValue, StandardCharsets.UTF_8);
				visit.id = StringUtils.trimEnd(visit.id, '\0');
				break;

			default:
				// Uses the runtime class name, so warnings raised by a subclass name that
				// subclass.
				Common.log.warn(
						"Unknown tag in " + this.getClass().getName() + " message payload 0x" + StringUtils.toHexString(tagId.value));
			}
		}
		_visit = visit;
	}

	public Visit visit() {
		return _visit;
	}
}
