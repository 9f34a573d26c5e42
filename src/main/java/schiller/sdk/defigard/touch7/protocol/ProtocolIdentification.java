/*
 * Holds protocol and version identification numbers in five public int fields, with no behavior.
 */
package schiller.sdk.defigard.touch7.protocol;

public class ProtocolIdentification
{
    /* Protocol identification */
    public int protocolMajorId;
    public int protocolMinorId;
    /* Version identification */
    public int versionMajor;
    public int versionMinor;
    /* Implementation version */
    public int implementationVersion;
}
