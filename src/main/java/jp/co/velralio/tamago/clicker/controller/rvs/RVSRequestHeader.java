package jp.co.velralio.tamago.clicker.controller.rvs;

/**
 * Request headers sent to the RVS with a recognition request. toString() returns the header name.
 */
public enum RVSRequestHeader {

    /**
     * Database type, "REF" or "REG".
     */
    DBTYPE("X-DBType"),

    DEVICE_ID("X-DeviceId"),

    DEVICE_TIME("X-DeviceTime"),

    MODULE_ID("X-ModuleId"),

    /**
     * Capture location as "latitude,longitude,accuracy"; sent only when known.
     */
    LOCATION("X-Location");

    private RVSRequestHeader(final String headerName) {
        this.headerName = headerName;
    }

    private final String headerName;

    @Override
    public final String toString() {
        return headerName;
    }
}
