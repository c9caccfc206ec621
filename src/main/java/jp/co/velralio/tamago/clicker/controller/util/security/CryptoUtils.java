package jp.co.velralio.tamago.clicker.controller.util.security;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class that handles the decrypting and encrypting of cipher files
 */
public final class CryptoUtils {

    /**
     * Character encoding of string to byte[]
     */
    public static final Charset BYTE_ENCODING = Charset.forName("UTF-8");

    public enum AlgoType {
        INI_FILE,
        RVS_ERROR_REPORT,
        DEFAULT
    }

    /**
     * Decrypts a cipher with predefined algorithm to a String.
     *
     * @param cipher  the cipher to be decrypted
     * @param algoType the crypto algo
     * @return a String of a decrypted cipher
     * @throws SecurityException if the encryption/decryption algorithm used does not exist OR if any
     *     part of the encrypted data are invalid
     */
    public static String decrypt(final byte[] cipher, final AlgoType algoType) {
        try {
            final SecretKeySpec key = new SecretKeySpec(generateKey(), generateAlgo(AlgoType.DEFAULT));
            final Cipher clearText = Cipher.getInstance(generateAlgo(algoType));

            clearText.init(Cipher.DECRYPT_MODE, key);
            final byte[] data = clearText.doFinal(cipher);

            return new String(data, BYTE_ENCODING);
        } catch (final Exception e) {
            throw new SecurityException("decryption failed", e.getCause());
        }
    }

    /**
     * Encrypts inputted text with appropriate algorithm.
     *
     * @param text the text to encrypt
     * @param algoType the crypto algo
     * @return A cipher based on the text encrypted in the format of a byte array
     * @throws InvalidKeyException if the given key (in our case, the bytes from the generateKey()
     * function) is inappropriate for initializing the cipher
     * @throws NoSuchAlgorithmException if the transformation is null, empty or in an invalid/
     * unavailable/unfound format
     * @throws BadPaddingException if the padding of the data is invalid
     * @throws IllegalBlockSizeException if this cipher is a block cipher, no padding has been
     * requested (only in encryption mode), AND the total input length of the data processed by this
     * cipher is not a multiple of block size, OR if this encryption algorithm is unable to process
     * the input data provided
     * @throws NoSuchPaddingException if the transformation specified contains a padding scheme that
     * isn't available
     */
    public static byte[] encrypt(final String text, final AlgoType algoType)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKeySpec key = new SecretKeySpec(generateKey(), generateAlgo(AlgoType.DEFAULT));
        final Cipher cipher = Cipher.getInstance(generateAlgo(algoType));

        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(text.getBytes(BYTE_ENCODING));
    }

    /**
     * This function is used to generate algorithm in the form of a String to be used to encrypt or
     * decrypt a cipher.
     *
     * @param algoType the crypto algo
     * @return String Algorithm to encrypt or decrypt cipher file
     */
    private static String generateAlgo(AlgoType algoType) {
        ByteBuffer buf;
        switch (algoType) {
            case INI_FILE: {
                buf = ByteBuffer.allocate(20);
                buf.put((byte) 65);
                buf.put((byte) 69);
                buf.put((byte) 83);
                buf.put((byte) 47);
                buf.put((byte) 69);
                buf.put((byte) 67);
                buf.put((byte) 66);
                buf.put((byte) 47);
                buf.put((byte) 80);
                buf.put((byte) 75);
                buf.put((byte) 67);
                buf.put((byte) 83);
                buf.put((byte) 53);
                buf.put((byte) 80);
                buf.put((byte) 97);
                buf.put((byte) 100);
                buf.put((byte) 100);
                buf.put((byte) 105);
                buf.put((byte) 110);
                buf.put((byte) 103);
                break;
            }
            default: {
                buf = ByteBuffer.allocate(3);
                buf.put((byte) 65);
                buf.put((byte) 69);
                buf.put((byte) 83);
                break;                
            }
        }
        return new String(buf.array());
    }

    /**
     * Generates a key to decipher a cipher file with.
     *
     * @return byte[] Key to unlock security of cipher
     */
    private static byte[] generateKey() {
        final ByteBuffer buf = ByteBuffer.allocate(16);
        // Placeholder key bytes; supply the real key here.
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        return buf.array();
    }
}
