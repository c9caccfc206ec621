/*
 * Stand-in for the Android HTTP client port's androidextra.Base64 class: the one member and flag
 * the app uses, handed on to the platform's android.util.Base64, whose flags mean the same.
 */
package lib.ch.boye.httpclientandroidlib.androidextra;

/**
 * Base64 encoding with the flag values of {@link android.util.Base64}.
 */
public final class Base64 {

    /**
     * Default encoder flags: padding, line breaks every 76 characters and a final line break.
     */
    public static final int DEFAULT = android.util.Base64.DEFAULT;

    private Base64() {
    }

    /**
     * Base64-encodes the given data.
     *
     * @param input the data to encode
     * @param flags encoder flags, as in {@link android.util.Base64}
     * @return the encoded text
     */
    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
