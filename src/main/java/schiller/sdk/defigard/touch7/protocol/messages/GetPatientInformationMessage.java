/*
 * Requests patient data for one intervention and decodes the reply. The inherited frame
 * constructor decodes the intervention id from the header and then calls decodePayload, which
 * parses tag-length-value entries into a Patient that is stored only once the whole payload has
 * been read.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.Patient;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.enums.TagId;

/**
 * Create a message to obtain information about the patient.
 */
public final class GetPatientInformationMessage extends GetInterventionMessage {
	/**
	 * Assigned by decodePayload while the superclass constructor runs, so this field must keep
	 * having no initializer; one would reset it to null after decoding.
	 */
	private Patient _patient;

	public GetPatientInformationMessage(String interventionId) {
		super(interventionId, MessageId.GetPatientInformation);
	}

	public GetPatientInformationMessage(FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException {
		super(frameHeader, frameData);
	}

	/**
	 * Guards the one-byte tags, so an empty value raises InvalidMessageException instead of an
	 * index error on rawValue[0].
	 */
	private void assertLengthNotNull(TagId tagId, byte[] rawValue) throws InvalidMessageException {
		if (rawValue.length <= 0) {
			throw new InvalidMessageException(
					"GetPatientInformationMessage with invalid length for tag " + StringUtils.toHexString(tagId.value));
		}
	}

	@Override
	protected void decodePayload() throws IOException, InvalidMessageException {
		DataReader payloadReader = new DataReader(payload);

		Patient patient = new Patient();
		// Tags absent from the payload leave the matching Patient fields at whatever new Patient()
		// sets them to.
		while (payloadReader.available() > 0) {
			TagId tagId = TagId.valueOf(payloadReader.readUInt16());
			int length = payloadReader.readUInt16();
			byte[] rawValue = payloadReader.readBuffer(length);

			switch (tagId) {
			case PatientId:
				patient.id = new String(rawValue, StandardCharsets.UTF_8);
				patient.id = StringUtils.trimEnd(patient.id, '\0');
				break;

			case PatientGender:
				assertLengthNotNull(tagId, rawValue);
				patient.gender = Patient.Gender.valueOf(rawValue[0]);
				break;

			case PatientAge:
				assertLengthNotNull(tagId, rawValue);
				// The byte is signed, so a raw 0xC8 gives -56 rather than 200.
				patient.age = rawValue[0];
				break;

			case PatientName:
				patient.name = new String(rawValue, StandardCharsets.UTF_8);
				patient.name = StringUtils.trimEnd(patient.name, '\0');
				break;

			case PatientFirstName:
				patient.firstName = new String(rawValue, StandardCharsets.UTF_8);
				patient.firstName = StringUtils.trimEnd(patient.firstName, '\0');
				break;

			case PatientType:
				assertLengthNotNull(tagId, rawValue);
				patient.type = Patient.Type.valueOf(rawValue[0]);
				break;

			// Unknown tags are logged and skipped; their value bytes were already consumed, so
			// parsing stays aligned.
			default:
				Common.log.warn(
						"Unknown tag in GetPatientInformationMessage message payload 0x"
								+ StringUtils.toHexString(tagId.value));
			}
		}
		_patient = patient;
	}

	public Patient getPatient() {
		return _patient;
	}
}
