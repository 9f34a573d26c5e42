package schiller.sdk.defigard.touch7;

/**
 * Contains information about a Touch7 device. The information is static - for instance,
 * the name cannot be adjusted in runtime.
 * 
 */
public class Touch7Info {
    /**
     * The serial number
     */
    public final String serialNumber;

    /**
     * The device name
     */
    public final String name;

    /**
     * The version number of the software on the monitor
     */
    public final String versionSoftware;

    /**
     * The hardware version number
     */
    public final String versionHardware;

    /**
     * Values are stored unchanged. versionSoftware must be non-null before setTrendFormats or
     * setVitalFormats, since the version checks call matches() on it.
     */
    public Touch7Info(String serial, String monitorName, String softwareVersion,
            String hardwareVersion) {
        serialNumber = serial;
        name = monitorName;
        versionSoftware = softwareVersion;
        versionHardware = hardwareVersion;
    }

}
