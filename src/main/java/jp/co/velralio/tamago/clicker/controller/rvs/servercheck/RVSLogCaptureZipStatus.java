/*
 * Outcomes a log-capture zip step reports: failure, no logs found, or success.
 */
package jp.co.velralio.tamago.clicker.controller.rvs.servercheck;

public enum RVSLogCaptureZipStatus {FAIL, NO_LOGS, SUCCESS};
