/*
 * Maps data tag codes for device identity, patient fields and the visit ID to constants;
 * valueOf(int) resolves a code and returns Unknown, with a logged warning, when nothing matches.
 */
package schiller.sdk.defigard.touch7.protocol.enums;

import schiller.sdk.defigard.Common;

public enum TagId {
    /**
     * Code 0x0000 matches this constant directly, so valueOf(0) returns Unknown without a warning.
     */
    Unknown(0x0000), // Helper type

    SerialNumber(0x1300),
    DeviceName(0x1301),
    VersionSoftware(0x1303),
    VersionHardware(0x1304),

    PatientId(0x1550),
    PatientGender(0x1551),
    PatientAge(0x1552),
    PatientName(0x1553),
    PatientFirstName(0x1554),
    PatientType(0x1555),

    VisitID(0x1560);

    private static final TagId[] values = values();
    public final int value;

    TagId(int value) {
        this.value = value;
    }

    /**
     * Example: valueOf(0x1553) returns PatientName, while an unlisted code like 0x1556 logs a
     * warning and yields Unknown rather than an exception.
     */
    public static TagId valueOf(int intValue) {

        for(TagId e : values) {
            if (e.value == intValue) {
                return e;
            }
        }
        Common.log.warn("Failed to convert integer value " + intValue + "to enum TagId");
        return Unknown;
    }
}
