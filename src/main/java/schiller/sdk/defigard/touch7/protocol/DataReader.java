/*
 * Reads little-endian integers, their big-endian "Be" variants and a packed date-time record from
 * an in-memory byte array. One ByteArrayInputStream holds the read position, so each call moves on
 * from where the last one stopped. Every typed read takes an exact number of bytes through
 * readBuffer, which throws EOFException when fewer remain.
 */
package schiller.sdk.defigard.touch7.protocol;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class DataReader
{
    private ByteArrayInputStream _reader;

    public DataReader(byte[] data)
    {
        super();
        _reader = new ByteArrayInputStream(data);
    }

    public DataReader(byte[] data, int offset, int length)
    {
        super();
        _reader = new ByteArrayInputStream(data, offset, length);
    }

    private ByteBuffer read(int length) throws IOException
    {
        return ByteBuffer.wrap(readBuffer(length)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private ByteBuffer readBe(int length) throws IOException
    {
        return ByteBuffer.wrap(readBuffer(length)).order(ByteOrder.BIG_ENDIAN);
    }

    public int available()
    {
        return _reader.available();
    }

    /**
     * A length of zero returns an empty array without touching the stream. On a short read the
     * bytes that were available are still consumed before the exception.
     */
    public byte[] readBuffer(int len) throws IOException
    {
        byte[] value = new byte[len];
        if (len > 0)
        {
            int lenRead = _reader.read(value, 0, len);
            if (-1 == lenRead || lenRead < len)
            {
                throw new EOFException("No more data available");
            }
        }
        return value;
    }

    public int readByte() throws IOException
    {
        return Byte.toUnsignedInt(read(1).get());
    }

    /**
     * Always consumes ten bytes: year (2), month, day, hour, minute (1 each), seconds-and-millis
     * (2) and UTC offset (2). It returns null for a zero year or for too few bytes.
     */
    public Calendar readDateTime()
    {
        try
        {
            int year = readUInt16();
            int month = readByte();
            int day = readByte();
            int hour = readByte();
            int minute = readByte();
            // The field holds seconds*1000 + millis, so 45123 becomes second 45 and millisecond
            // 123.
            int msec = readUInt16();
            short utcoffset = readInt16();

            // The check comes after all ten bytes are read, so the stream stays aligned with the
            // field that follows.
            if (0 == year)
            {
                return null;
            }

            // Fields not set below, such as time zone, keep the values from the current instance.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // The wire month is 1-based and Calendar's is 0-based, so 3 (March) is stored as 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, msec / 1000);
            calendar.set(Calendar.MILLISECOND, msec % 1000);
            return calendar;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public short readInt16() throws IOException
    {
        return read(2).getShort();
    }

    public short readInt16Be() throws IOException
    {
        return readBe(2).getShort();
    }

    public int readInt32() throws IOException
    {
        return read(4).getInt();
    }

    public int readInt32Be() throws IOException
    {
        return readBe(4).getInt();
    }

    public long readInt64() throws IOException
    {
        return read(8).getLong();
    }

    public long readInt64Be() throws IOException
    {
        return readBe(8).getLong();
    }

    /**
     * Widening gives the unsigned value, so bytes FF FF read as 65535 instead of -1.
     */
    public int readUInt16() throws IOException
    {
        return Short.toUnsignedInt(read(2).getShort());
    }

    public int readUInt16Be() throws IOException
    {
        return Short.toUnsignedInt(readBe(2).getShort());
    }

    public long readUInt32() throws IOException
    {
        return Integer.toUnsignedLong(read(4).getInt());
    }

    public long readUInt32Be() throws IOException
    {
        return Integer.toUnsignedLong(readBe(4).getInt());
    }
}
