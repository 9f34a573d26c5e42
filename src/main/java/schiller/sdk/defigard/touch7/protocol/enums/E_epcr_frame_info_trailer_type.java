package schiller.sdk.defigard.touch7.protocol.enums;

public enum E_epcr_frame_info_trailer_type {
    EPCR_FI_TT_NOTRAILER(0),      /**<  no trailer is provided*/
    EPCR_FI_TT_MAGICVALUE(1),     /**< "Magic value", which value is defined for given PHE  is appended into trailer*/
    EPCR_FI_TT_CRC16(2),          /**< CRC16 value over Header & Data blocks is appended into trailer */
    EPCR_FI_TT_CRC32(3),          /**< CRC32 value over Header & Data blocks is appended into trailer*/
    EPCR_FI_TT_DATAPROVIDED(4);   /**< Data block is used for trailer*/

    private final static E_epcr_frame_info_trailer_type values[] = values();
    public final int value;

    E_epcr_frame_info_trailer_type(int value) {
        this.value = value;
    }

    /**
     * Codes 0 to 4 map; 5 and above, or negative codes, throw rather than falling back to no
     * trailer.
     */
    public static E_epcr_frame_info_trailer_type valueOf(int intValue) throws IllegalArgumentException {
        for(E_epcr_frame_info_trailer_type e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        throw new IllegalArgumentException("Failed to convert integer value to enum E_epcr_frame_info_trailer_type");
    }
}
