/*
 * Carries the device clock: the no-argument constructor builds the request, and the frame
 * constructor decodes the reply, whose date and time sit in the frame header data rather than in
 * the payload.
 */
package schiller.sdk.defigard.touch7.protocol.messages;

import java.util.Calendar;

import schiller.sdk.defigard.touch7.protocol.DataReader;
import schiller.sdk.defigard.touch7.protocol.DefigardMessage;
import schiller.sdk.defigard.touch7.protocol.FrameHeader;
import schiller.sdk.defigard.touch7.protocol.enums.MessageId;

public final class GetCurrentTimeMessage extends DefigardMessage
{

	private Calendar _deviceTime = null;

	public GetCurrentTimeMessage()
	{
		super( MessageId.GetCurrentTime);
	}

	public GetCurrentTimeMessage( FrameHeader frameHeader, byte[] frameData) throws InvalidMessageException
	{
		super( frameHeader, frameData);
		decodeHeader();
	}

	private void decodeHeader() throws InvalidMessageException
	{
		DataReader headerReader = new DataReader( header.headerData);
		Calendar dt = headerReader.readDateTime();
		if (dt == null) {
			throw new InvalidMessageException( "Failed to read date and time from header");
		}

		_deviceTime = dt;
	}

	/**
	 * Null on a request built locally; on a decoded reply it is never null, because a missing date
	 * aborts construction.
	 */
	public Calendar getDeviceTime()
	{
		return _deviceTime;
	}

}
