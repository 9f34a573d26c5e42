/*
 * Requests and decodes device identity strings. The frame constructor walks the payload as
 * tag-length-value entries and stores the device name, serial number, hardware version and
 * software version, and the getters just return those fields. An IOException during decoding is
 * rethrown as InvalidMessageException with the same message.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.enums.TagId;

/**
 * Create a message to get various information from the device, like serial number or device name.
 */
public final class GetDeviceInformationMessage extends DefigardMessage {
	/**
	 * Each of these four stays null when the reply omits its tag; if a tag repeats, the last
	 * occurrence wins.
	 */
	private String _deviceName;
	private String _serialNumber;
	private String _versionHardware;
	private String _versionSoftware;

	public GetDeviceInformationMessage() {
		super(MessageId.GetDeviceInformation);
	}

	public GetDeviceInformationMessage(FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException {
		super(frameHeader, frameData);
		try {
			decodePayload();
		} catch (IOException ex) {
			throw new InvalidMessageException(ex.getMessage(), ex.getCause());
		}
	}

	private void decodePayload() throws IOException {
		DataReader payloadReader = new DataReader(payload);
		while (payloadReader.available() > 0) {
			TagId tagId = TagId.valueOf(payloadReader.readUInt16());
			int length = payloadReader.readUInt16();
			// The value is read even for unknown tags, which keeps the reader aligned on the next
			// tag header.
			byte[] rawValue = payloadReader.readBuffer(length);

			String value;
			switch (tagId) {
			case DeviceName:
				value = new String(rawValue, StandardCharsets.UTF_8);
				// Values are decoded as UTF-8 and only trailing NUL padding is removed, e.g. bytes
				// 'A','B',0,0 become "AB".
				_deviceName = StringUtils.trimEnd(value, '\0');
				break;

			case SerialNumber:
				value = new String(rawValue, StandardCharsets.UTF_8);
				_serialNumber = StringUtils.trimEnd(value, '\0');
				break;

			case VersionHardware:
				value = new String(rawValue, StandardCharsets.UTF_8);
				_versionHardware = StringUtils.trimEnd(value, '\0');
				break;

			case VersionSoftware:
				value = new String(rawValue, StandardCharsets.UTF_8);
				_versionSoftware = StringUtils.trimEnd(value, '\0');
				break;

			// Unrecognised tags are logged and skipped; decoding carries on with the next entry.
			default:
				Common.log.warn(
						"Unknown tag in GetDeviceInformation message payload 0x" + StringUtils.toHexString(tagId.value));
			}
		}
	}

	public String getDeviceName() {
		return _deviceName;
	}

	public String getSerialNumber() {
		return _serialNumber;
	}

	public String getVersionHardware() {
		return _versionHardware;
	}

	public String getVersionSoftware() {
		return _versionSoftware;
	}
}
