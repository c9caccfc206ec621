/*
 * Builds HTTP clients from the bundled HttpClient library and checks connectivity. On API levels
 * above KitKat a plain DefaultHttpClient is returned; on older ones an SSL context restricted to
 * TLSv1.2 is registered for https on port 443 in a new system-default scheme registry, and the
 * client is built on a BasicClientConnectionManager over that registry. isNetworkAvailable only
 * reports whether ConnectivityManager has an active network.
 */
package jp.co.velralio.tamago.clicker.controller.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import lib.ch.boye.httpclientandroidlib.client.HttpClient;
import lib.ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import lib.ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import lib.ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import lib.ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import lib.ch.boye.httpclientandroidlib.impl.conn.BasicClientConnectionManager;
import lib.ch.boye.httpclientandroidlib.impl.conn.SchemeRegistryFactory;
import lib.ch.boye.httpclientandroidlib.params.HttpParams;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Creates an HTTP(s) client according to current OS version.
     *
     * @return The HTTP(s) client, or null if TLS could not be set up.
     */
    public static HttpClient createHttpClient(HttpParams httpParams) {

        HttpClient client = null;
        // Above KITKAT means API 21 and later, where the default client is used unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            /// Default client for Lollipop and above.
            client = new DefaultHttpClient(httpParams);

        } else {
            /// Activates TLSv1.2 on devices prior to Lollipop.
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                // Null key and trust managers make SSLContext use the platform defaults.
                sslcontext.init(null, null, new SecureRandom());
                // The protocol array limits sockets from this factory to TLSv1.2.
                SSLSocketFactory sf = new SSLSocketFactory(sslcontext,
                        new String[]{"TLSv1.2"}, null, null);

                SchemeRegistryFactory schemeRegFactory = new SchemeRegistryFactory();
                SchemeRegistry registry = SchemeRegistryFactory.createSystemDefault();
                // Replaces only the https entry; http and any other schemes keep their system
                // defaults.
                registry.register(new Scheme("https", 443, sf));
                BasicClientConnectionManager ccm =
                        new BasicClientConnectionManager(registry);
                client = new DefaultHttpClient(ccm, httpParams);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "TLSv1.2 context unavailable", e);
            } catch (KeyManagementException e) {
                Log.e(TAG, "TLSv1.2 context initialisation failed", e);
            }
        }
        // Null when either TLS exception was caught on older devices, so callers must handle a
        // null client.
        return client;
    }

    /// Public static methods.

    /**
     * Checks if an active network is available.
     *
     * @return True if connection is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as no network.
        if (null == context) {
            return false;
        }
        /// Gets connectivity service.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Any non-null active network counts, without checking whether it is connected.
        return activeNetworkInfo != null;
    }
}
