/*
 * Requires implementers to supply a string key through getCacheKey.
 */
package jp.co.velralio.tamago.clicker.controller.util.image;

public interface BmpCacheInterface {
    String getCacheKey();
}
