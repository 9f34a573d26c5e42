/*
 * Plain holder for protocol settings: identification, date-time reference, domain id and byte
 * order. No defaults are set.
 */
package schiller.sdk.defigard.touch7.protocol;

import schiller.sdk.defigard.touch7.protocol.enums.DateTimeReference;
import schiller.sdk.defigard.touch7.protocol.enums.Endianess;

public class ProtocolConfig
{
    public ProtocolIdentification protocolIdentification;
    public DateTimeReference dateTimeReference;
    public int domainId;
    public Endianess endianess;
}
