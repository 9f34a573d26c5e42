/*
 * Decodes the device's pushed hello frame into a ProtocolConfig. All fields come from the frame
 * header data, not from the payload, and isPushed is overridden to return true.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;

import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.ProtocolConfig;
import schiller.sdk.defigard.touch7.protocol.ProtocolIdentification;
import schiller.sdk.defigard.touch7.protocol.enums.DateTimeReference;
import schiller.sdk.defigard.touch7.protocol.enums.Endianess;

/**
 * Hello message pushed by the device, carrying its protocol configuration.
 */
public final class HelloMessage extends DefigardMessage {
	public ProtocolConfig protocolConfig;

	public HelloMessage(FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException {
		super(frameHeader, frameData);
		// Created before decodeHeader, which fills it in place.
		protocolConfig = new ProtocolConfig();

		try {
			decodeHeader(header);
		} catch (IOException ex) {
			throw new InvalidMessageException(ex.getMessage(), ex.getCause());
		}
	}

	private void decodeHeader(FrameHeader header) throws IOException {
		DataReader headerReader = new DataReader(this.header.headerData);
		// Layout: a big-endian 32-bit domain id, five 32-bit identification values read with
		// readUInt32, then a big-endian 32-bit flags word; casting to int turns values above
		// 0x7FFFFFFF negative.
		protocolConfig.domainId = (int) headerReader.readUInt32Be();
		protocolConfig.protocolIdentification = new ProtocolIdentification();
		protocolConfig.protocolIdentification.protocolMajorId = (int) headerReader.readUInt32();
		protocolConfig.protocolIdentification.protocolMinorId = (int) headerReader.readUInt32();
		protocolConfig.protocolIdentification.versionMajor = (int) headerReader.readUInt32();
		protocolConfig.protocolIdentification.versionMinor = (int) headerReader.readUInt32();
		protocolConfig.protocolIdentification.implementationVersion = (int) headerReader.readUInt32();
		int flags = (int) headerReader.readUInt32Be();
		// Bit 0 selects the endianess and bit 1 the date-time reference. The masks are not
		// shifted, so flags 3 passes 1 and 2 to the two valueOf calls.
		protocolConfig.endianess = Endianess.valueOf(flags & 1);
		protocolConfig.dateTimeReference = DateTimeReference.valueOf(flags & 2);
	}

	@Override
	public boolean isPushed() {
		return true;
	}
}
