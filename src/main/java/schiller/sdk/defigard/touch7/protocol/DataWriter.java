/*
 * Builds a byte array by appending values in memory, in the same layout DataReader reads. The
 * write overloads use little-endian order and writeBe uses big-endian. Every overload passes
 * through write(byte[]), which logs and rethrows a failure. getData and toString return everything
 * written so far, as bytes or as hex text.
 */
package schiller.sdk.defigard.touch7.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.StringUtils;

public class DataWriter
{
    private ByteArrayOutputStream _writer;

    public DataWriter()
    {
        super();
        _writer = new ByteArrayOutputStream();
    }

    public byte[] getData()
    {
        return _writer.toByteArray();
    }

    public String toString()
    {
        return StringUtils.toHexString(_writer.toByteArray());
    }

    public void write(byte val) throws IOException
    {
        byte[] data = new byte[1];
        data[0] = val;
        write(data);
    }

    /**
     * A plain int literal binds to this overload and writes four bytes. Cast to byte or short to
     * write one or two.
     */
    public void write(int val) throws IOException
    {
        byte[] bytes = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(val)
                .array();
        write(bytes);
    }

    public void write(long val) throws IOException
    {
        byte[] bytes = ByteBuffer.allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(val)
                .array();
        write(bytes);
    }

    public void write(short val) throws IOException
    {
        byte[] bytes = ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(val)
                .array();
        write(bytes);
    }

    /**
     * Every other write method ends here, so a failure is logged once with its length and then
     * rethrown to the caller.
     */
    public void write(byte[] data) throws IOException
    {
        try
        {
            _writer.write(data);
        }
        catch (IOException e)
        {
            Common.log.error("IOException when writing byte array of length " + data.length);
            throw e;
        }
    }

    public void writeBe(int val) throws IOException
    {
        byte[] bytes = ByteBuffer.allocate(4)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(val)
                .array();
        write(bytes);
    }

    public void writeBe(long val) throws IOException
    {
        byte[] bytes = ByteBuffer.allocate(8)
                .order(ByteOrder.BIG_ENDIAN)
                .putLong(val)
                .array();
        write(bytes);
    }

    public void writeBe(short val) throws IOException
    {
        byte[] bytes = ByteBuffer.allocate(2)
                .order(ByteOrder.BIG_ENDIAN)
                .putShort(val)
                .array();
        write(bytes);
    }

    /**
     * Always writes ten bytes, mirroring DataReader.readDateTime, and the trailing UTC offset
     * field is always zero.
     */
    public void writeDateTime(Calendar calendar) throws IOException
    {
        try
        {
            if (null != calendar)
            {
                write((short)calendar.get(Calendar.YEAR));
                // Calendar months are 0-based and the wire month is 1-based, so January (0) is
                // written as 1.
                write((byte)(calendar.get(Calendar.MONTH) + 1));
                write((byte)calendar.get(Calendar.DAY_OF_MONTH));
                write((byte)calendar.get(Calendar.HOUR_OF_DAY));
                write((byte)calendar.get(Calendar.MINUTE));
                // For 59 s 999 ms the value is 59999, which wraps to a negative short. The two
                // bytes written are the same, and DataReader.readUInt16 restores 59999.
                write((short)(calendar.get(Calendar.SECOND)*1000 + calendar.get(Calendar.MILLISECOND)%1000));
            }
            else
            {
                // A null calendar writes a zero year, which DataReader.readDateTime turns back
                // into null.
                write((short)0);
                write((byte)0);
                write((byte)0);
                write((byte)0);
                write((byte)0);
                write((short)0);
            }
            // UTC offset
            write((short)0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
    }
}
