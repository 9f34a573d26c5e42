/*
 * Base for outgoing set requests: subclasses serialise fields through a DataWriter as
 * tag-length-value entries, each a 16-bit tag id, a 16-bit length and the value bytes.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import schiller.sdk.defigard.StringUtils;
import schiller.sdk.defigard.touch7.protocol.DataWriter;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;
import schiller.sdk.defigard.touch7.protocol.enums.TagId;

public class DefigardSetMessage extends DefigardMessage
{

	public DefigardSetMessage( FrameHeader frameHeader, byte[] frameData)
	{
		super( frameHeader, frameData);
	}

	public DefigardSetMessage( MessageId messageId)
	{
		super( messageId);
	}

	/**
	 * Maps null to an empty string, so a field passed through it is still written by the string
	 * writeTag as an all-zero field instead of being left out.
	 */
	protected String use( String candidate)
	{
		return ((candidate != null) ? candidate : "");
	}

	protected void writeTag( DataWriter writer, TagId tagId, byte value) throws IOException
	{
		writer.write( (short)tagId.value);
		writer.write( (short)1);		// length
		writer.write( value);
	}

	/**
	 * Writes a fixed-width field: the length written is always maxLength and the text is
	 * zero-padded, so "AB" with maxLength 4 gives length 4 and bytes 'A','B',0,0. Null text writes
	 * nothing at all.
	 */
	protected void writeTag( DataWriter writer, TagId tagId, String text, int maxLength) throws IOException
	{
		if (text == null) {
			return;
		}

		if (text.length() > maxLength) {
			throw new IllegalArgumentException( "Value for tag " + StringUtils.toHexString( tagId.value) + " is " + text.length() + " bytes when only " + maxLength + " bytes are allowed.");
		}
		writer.write( (short)tagId.value);
		writer.write( (short)maxLength);

		ByteBuffer buffer = ByteBuffer.allocate( maxLength);
		int length = Math.min( buffer.remaining(), text.length());
		buffer.put( text.getBytes( StandardCharsets.US_ASCII), 0, length);
		writer.write( buffer.array());
	}

}
