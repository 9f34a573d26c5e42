package schiller.sdk.defigard.touch7.protocol;

/**
 * Checksum helpers of the frame protocol.
 */
public final class Utils
{
    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR.
     * The check value of the ASCII bytes "123456789" is 0x29B1.
     */
    public static Integer CalcCRC16(byte[] data)
    {
        int crc = 0xFFFF;
        for (byte b : data)
        {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
            {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        return crc & 0xFFFF;
    }
}
