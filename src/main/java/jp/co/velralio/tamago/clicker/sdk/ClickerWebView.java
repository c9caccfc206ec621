package jp.co.velralio.tamago.clicker.sdk;

/**
 * Enum that defines possible types of clickers webviews
 */
public enum ClickerWebView {
    /** Home view */
    HOME_WEBVIEW,
    /** Howto view */
    HOWTO_WEBVIEW
}
