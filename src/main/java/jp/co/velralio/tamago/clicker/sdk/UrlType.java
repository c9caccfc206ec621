/*
 * Six URL kinds as plain enum constants, with no fields or behavior.
 */
package jp.co.velralio.tamago.clicker.sdk;

public enum UrlType {
    HOME_URL,
    HOME_EXTERNAL_URL,
    HOWTO_URL,
    HOWTO_EXTERNAL_URL,
    EXTERNAL_LINK,
    SETTINGS_URL
}
