/*
 * Defines two constants, BMP and VIEW, with no fields or methods.
 */
package jp.co.velralio.tamago.clicker.controller.util.image;

public enum BmpCacheType {
    BMP,
    VIEW,
}
