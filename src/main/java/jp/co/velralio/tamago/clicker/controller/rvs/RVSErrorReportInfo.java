package jp.co.velralio.tamago.clicker.controller.rvs;

/**
 * The facts collected by RVSErrorReporter; the constant name is the field name in the report.
 */
public enum RVSErrorReportInfo {
    IMAGE_CAPTURED,
    DB_TYPE,
    HOST_APP_VERSION,
    RESPONSE_STATUS_CODE,
    RESPONSE_STATUS_MSG,
    RESPONSE_ERROR_CODE,
    ERROR_MESSAGE
}
