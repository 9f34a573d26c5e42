/*
 * Builds an outgoing set-patient message whose payload is five tags written in a fixed order: id,
 * gender, age, name and first name. The three string tags are passed 30 as an extra argument. The
 * header's total length is set to the payload size, and the payload type is marked single. The
 * second constructor only wraps a received frame, so getPatient then returns null.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;

import schiller.sdk.defigard.touch7.Patient;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.E_epcr_frame_info_payload_type;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.enums.TagId;

/**
 * MSG_EPCR_SET_PATIENT_INFORMATION
 */
public final class SetPatientInformationMessage extends DefigardSetMessage {
	public SetPatientInformationMessage(Patient patient) {
		super(MessageId.SetPatientInformation);

		_patient = patient;

		try {
			// The constructor declares no checked exceptions, so an IOException from encoding
			// becomes an IllegalArgumentException.
			super.payload = encodePayload(patient);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e.getCause());
		}

		// totalLength must equal the encoded payload size.
		super.header.totalLength = super.payload.length;
		super.header.frameInfo.payloadType = E_epcr_frame_info_payload_type.EPCR_FI_PT_SINGLE;
	}

	public SetPatientInformationMessage(FrameHeader header, byte[] payload) {
		super(header, payload);
	}

	private byte[] encodePayload(Patient patient) throws IOException {
		DataWriter dataWriter = new DataWriter();
		writeTag(dataWriter, TagId.PatientId, use(patient.id), 30);
		// Gender value and age are narrowed to one byte, so an age above 127 is written as a
		// negative byte.
		writeTag(dataWriter, TagId.PatientGender, (byte) patient.gender.value);
		writeTag(dataWriter, TagId.PatientAge, (byte) patient.age);
		writeTag(dataWriter, TagId.PatientName, use(patient.name), 30);
		writeTag(dataWriter, TagId.PatientFirstName, use(patient.firstName), 30);

		return dataWriter.getData();
	}

	public Patient getPatient() {
		return _patient;
	}

	private Patient _patient;
}
