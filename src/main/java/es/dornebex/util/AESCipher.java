/*
 * Holds a password as UTF-16LE bytes plus one SHA1PRNG random source and one MD5 digest. From
 * these it derives keys and IVs and hands out fresh AES/CBC/NoPadding Cipher and HmacMD5 Mac
 * instances for callers to initialise. Every generate method reuses the same digest and random
 * fields, so one instance must not be used from several threads at once. Because the
 * transformation uses no padding, input to a created Cipher must be a whole number of blocks.
 */
package es.dornebex.util;

import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

/**
 * AES-enabled Cipher
 *
 * Provides password specific key, IV and cipher creation.
 *
 */
public class AESCipher {
    private static final String RANDOM_ALG = "SHA1PRNG";
    private static final String DIGEST_ALG = "MD5";
    private static final String HMAC_ALG = "HmacMD5";
    private static final String CRYPT_TRANS = "AES/CBC/NoPadding";

    /**
     * UTF-16LE gives two bytes per character, so "ab" becomes 4 bytes.
     */
    private final byte[] password;
    private final MessageDigest digest;
    private final SecureRandom random;

    private final int blockSize;
    private final int keySize;
    private final int hashSize;

    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");

    /**
     * Constructor
     */
    public AESCipher(String password) throws NoSuchAlgorithmException {
        // 16 bytes matches the AES block size, an AES-128 key and the MD5 output length.
        this(password, 16, 16, 16);
    }

    /**
     * Constructor
     */
    public AESCipher(String password, final int blockSize, final int keySize, final int hashSize) throws NoSuchAlgorithmException {
        this.blockSize = blockSize;
        this.keySize = keySize;
        this.hashSize = hashSize;

        this.password = password.getBytes(UTF_16LE);
        
        random = SecureRandom.getInstance(RANDOM_ALG);
        digest = MessageDigest.getInstance(DIGEST_ALG);
    }

    /**
     * Use random bytes for bytes of array, repeat for iterations rounds
     */
    private void digestRandomBytes(byte[] bytes, final int iterations) {
        assert bytes.length <= hashSize;
        digest.reset();
        digest.update(bytes);
        for(int i = 0; i < iterations; ++i) {
            random.nextBytes(bytes);
            digest.update(bytes);
        }
        System.arraycopy(digest.digest(), 0, bytes, 0, bytes.length);
    }

    /**
     * Generate random bytes
     */
    private byte[] generateRandomBytes(final int size) {
        final byte[] result = new byte[size];
        random.nextBytes(result);
        return result;
    }

    /**
     * Get a <code>Cipher</code>
     */
    public Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(CRYPT_TRANS);
    }

    /**
     * Get a <code>Mac</code>
     */
    public Mac createMac() throws NoSuchAlgorithmException {
        return Mac.getInstance(HMAC_ALG);
    }

    /**
     * Generate AES key 1
     */
    public byte[] generateAESKey1(final byte[] password, final byte[] salt) {
        byte[] key = new byte[keySize];
        System.arraycopy(password, 0, key, 0, password.length);
        final int ITERATIONS = 8192;
        for(int i = 0; i < ITERATIONS; ++i) {
            digest.reset();
            digest.update(key);
            digest.update(salt);
            key = digest.digest();
        }
        return key;
    }

    /**
     * Generate AES key 2
     */
    public byte[] generateAESKey2() {
        // Draws keySize random bytes, then mixes them through 32 rounds of digestRandomBytes.
        final byte[] result = generateRandomBytes(keySize);
        digestRandomBytes(result, 32);
        return result;
    }

    /**
     * Generate IV2
     */
    public byte[] generateIV2() {
        // Draws blockSize random bytes, then mixes them through 256 rounds.
        final byte[] result = generateRandomBytes(blockSize);
        digestRandomBytes(result, 256);
        return result;
    }

    /**
     * Generate IV1
     */
    public byte[] generateIv1() {
        byte[] iv = new byte[blockSize];
        long currentTimeMillis = System.currentTimeMillis();
        byte[] mac = null;
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            // Interfaces with no hardware address, such as loopback, return null, so the loop
            // moves on until one has an address. Any failure during enumeration is swallowed and
            // leads to the fallback.
            while(mac == null && enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                mac = networkInterface.getHardwareAddress();
            }
        } catch(Exception exc) {
        }
        if(mac == null) {
            mac = DEFAULT_MAC;
        }
        for(int i = 0; i < 8; ++i) {
            iv[i] = (byte)(currentTimeMillis >> (8 * i));
        }
        System.arraycopy(mac, 0, iv, 8, mac.length);

        digestRandomBytes(iv, 256);
        return iv;
    }

    /**
     * Get block size
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Get hash size
     */
    public int getHashSize() {
        return hashSize;
    }

    /**
     * Get key size
     */
    public int getKeySize() {
        return keySize;
    }

    /**
     * Get password
     */
    public byte[] getPassword() {
        // Returns a copy, so callers cannot change the stored password bytes.
        return password.clone();
    }

    /**
     * Used when no interface reports a hardware address. Its eight bytes fill iv[8..15] exactly
     * when blockSize is 16.
     */
    private static final byte[] DEFAULT_MAC = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
}
