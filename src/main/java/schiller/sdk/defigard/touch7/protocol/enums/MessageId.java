/*
 * Maps protocol message codes to named services, such as Hello, PushRequest and the SMP and PM
 * service calls. valueOf(int) never throws: an unmatched code is logged and mapped to Unknown, so
 * decoding continues past messages this enum does not name.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

import schiller.sdk.defigard.Common;
import schiller.sdk.defigard.StringUtils;

public enum MessageId {
    /**
     * Unknown has code 0x00, so valueOf(0) returns it through a normal match without logging a
     * warning.
     */
    Unknown(0x00), // Special type, non-defined in protocol
    Hello(0x12),
    PushRequest(0x30),

    // SMP Services
    GetCurrentTime(0x1001),
    GetInterventions(0x1102),
    TrendFormat(0x1131),
    TrendData(0x1132),
    VitalFormat(0x1134),
    VitalData(0x1135),
    SetPatientInformation(0x1141),
    GetPatientInformation(0x1142),
    SetVisitInformation(0x1143),
    GetVisitInformation(0x1144),
    SEMAEventData(0x1162),
    GetStoredEcgs(0x1175),
    GetRestingEcg(0x1176),
    WaveData(0x1220),

    // PM Services
    GetDeviceInformation(0x1500);

    private final static MessageId values[] = values();
    public final int value;

    MessageId(int value) {
        this.value = value;
    }

    /**
     * Example: valueOf(0x1135) returns VitalData, while valueOf(0x1003) matches no constant and
     * falls through to the warning and Unknown.
     */
    public static MessageId valueOf(int intValue) {
        for(MessageId e : values) {
            if (e.value == intValue) {
                return e;
            }
        }

        // Logs the code in hex so it can be compared with the hexadecimal codes declared above.
        Common.log.warn("Unknown integer value " + StringUtils.toHexString(intValue) + " for enum MessageId");
        return MessageId.Unknown;
    }
}
