package es.dornebex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * AESInputStream is a concrete extension of FilterInputStream which
 * performs decryption on its input stream. The format of the encrypted stream
 * is described in {@link AESOutputStream AESOutputStream}
 *
 * @see es.dornebex.util.AESOutputStream
 */

public class AESInputStream extends FilterInputStream {
    /**
     * A log4j logger to output the appropriate traces.
     */
    private final Logger LOGGER = Logger.getLogger(AESInputStream.class);

    /**
     * Constants to define the encryption algorithm used throughout the
     * program.
     */
    private static final String CRYPT_ALG = "AES";
    private static final String HMAC_ALG = "HmacMD5";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * This holds the length of the block size, key size and hash size
     * taken from the AESCipher.
     */
    private final int blockSize;
    private final int hashSize;
    private final int keySize;

    /**
     * Hold the size of the data to read.
     */
    private final long encryptedSize;

    /**
     * The objects used to manage the decryption of the stream.
     */
    private Cipher cipher;
    private Mac hmac;
    private final AESCipher aesCipher;

    private boolean aesInitialized = false;
    private boolean aesDataComplete = false;

    /**
     * Indicates the number of blocks of data we have to decrypt.
     */
    private int block;

    /**
     * The length of remaining data to read in the current block and the
     * initial position of that data in the buffer.
     */
    private int remainingLen;
    private int remainingPos;

    private byte[] text = null;
    private byte[] backup = null;

    private byte[] byteBuf = new byte[1];

    /**
     * Creates a new instance of AESInputStream.
     *
     * @param is the input stream
     * @param encryptedSize the size of encrypted data.
     * @param password the phrase used to encrypt the stream.
     * @throws NoSuchAlgorithmException if we cannot find the appropriate hash algorithm
     * @throws NoSuchPaddingException if we cannot find the appropriate padding rules.
     */
    public AESInputStream(InputStream is, long encryptedSize, String password)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        super(is);
        this.aesCipher = new AESCipher(password, 16, 16, 16);
        this.encryptedSize = encryptedSize;
        this.blockSize = aesCipher.getBlockSize();
        this.hashSize = aesCipher.getHashSize();
        this.keySize = aesCipher.getKeySize();
        this.cipher = aesCipher.createCipher();
        this.hmac = aesCipher.createMac();
    }

    /**
     * Creates a new instance of AESInputStream.
     *
     * @param is the input stream
     * @param encryptedSize the size of encrypted data.
     * @param password the phrase used to encrypt the stream.
     * @param blockSize block size used to create the cipher.
     * @param keySize key size used to create the cipher.
     * @param hashSize hash size used to create the cipher.
     * @throws NoSuchAlgorithmException if we cannot find the appropriate hash algorithm
     * @throws NoSuchPaddingException if we cannot find the appropriate padding rules.
     */
    public AESInputStream(InputStream is, long encryptedSize, String password, int blockSize, int keySize, int hashSize)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        super(is);
        this.aesCipher = new AESCipher(password, blockSize, keySize, hashSize);
        this.encryptedSize = encryptedSize;
        this.blockSize = aesCipher.getBlockSize();
        this.hashSize = aesCipher.getHashSize();
        this.keySize = aesCipher.getKeySize();
        this.cipher = aesCipher.createCipher();
        this.hmac = aesCipher.createMac();
    }

    private void readAesBlock() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Fixed header and trailer bytes other than extensions: header IV, the 5 bytes "AES",
        // version and label, the encrypted IV and key, the header MAC, the last-block size byte
        // and the data MAC. With the defaults this is 16+5+16+16+16+1+16 = 86.
        long hdrSize = blockSize + 5 + blockSize + keySize + hashSize + 1 + hashSize;

        text = new byte[3];
        readFully(in, text);
        // The first three bytes must spell "AES" in UTF-8, matching what AESOutputStream writes.
        if (!new String(text, UTF_8).equals(CRYPT_ALG)) {
            throw new IOException("Invalid file header");
        }

        int v = in.read();
        // Only versions 1 and 2 are accepted. A read of -1 at end of stream is rejected here too.
        if (v < 1 || v > 2) {
            throw new IOException("Unsupported version number: " + v);
        }
        LOGGER.debug("Version: " + v);

        // The IV data label byte is consumed and its value is not checked.
        in.read(); /* IVData Label */
        text = new byte[2];
        /* Skip extensions until a zero-length one is found */
        do {
            readFully(in, text);
            // Each extension starts with a 2-byte big-endian length. For example, 0x01 0x02 gives
            // 258 bytes to skip.
            int size = ((text[0] & 0xff) << 8) | (text[1] & 0xff);
            // A short skip is reported as a truncated extension.
            if (in.skip(size) != size) {
                throw new IOException("Unexpected end of extension");
            }
            // The zero-length terminator also adds its 2 bytes, so the default header totals 88
            // bytes.
            hdrSize += size + 2;
            LOGGER.debug("Skipped extension sized: " + size);
        } while (text[0] != 0 || text[1] != 0);

        /* Generate key for header */
        text = new byte[blockSize];
        readFully(in, text);
        // The header key is derived from this IV and the password in the same way the writer
        // derived it.
        IvParameterSpec hdrIV = new IvParameterSpec(text);
        SecretKeySpec hdrKey = new SecretKeySpec(
                aesCipher.generateAESKey1(hdrIV.getIV(), aesCipher.getPassword()),
                CRYPT_ALG);
        cipher.init(Cipher.DECRYPT_MODE, hdrKey, hdrIV);

        // This holds the encrypted data IV and data key, 32 bytes with the defaults. It is kept in
        // ciphertext form because the MAC below is computed over the ciphertext.
        backup = new byte[blockSize + keySize]; /* IV and Key */
        readFully(in, backup);
        // The first blockSize bytes of the decrypted result are the data IV and the next keySize
        // bytes are the data key.
        text = cipher.doFinal(backup);
        IvParameterSpec dataIV = new IvParameterSpec(text, 0, blockSize);
        SecretKeySpec dataKey = new SecretKeySpec(text, blockSize, keySize, CRYPT_ALG);
        // The MAC is keyed with the header key, so a wrong password fails here, before any payload
        // is read.
        hmac.init(new SecretKeySpec(hdrKey.getEncoded(), HMAC_ALG));
        backup = hmac.doFinal(backup);
        text = new byte[hashSize];
        readFully(in, text);
        if (!MessageDigest.isEqual(backup, text)) {
            throw new IOException("Message has been altered or password incorrect");
        }

        // The payload is the ciphertext blocks alone, so encryptedSize must be the full stream
        // length. For example, 120 - 88 = 32 gives 2 blocks.
        long payloadSize = encryptedSize - hdrSize;
        if (payloadSize % blockSize != 0) {
            throw new IOException("Input file is corrupt");
        }
        // The size byte is normally read together with the last block. With no blocks it has to be
        // consumed here so that the trailing MAC lines up.
        if (payloadSize == 0) {
            in.read(); /* special case: no data blocks, skip the last block size byte */
        }
        LOGGER.debug("Payload size: " + payloadSize);

        /* Use the rest of the data for the file. */
        cipher.init(Cipher.DECRYPT_MODE, dataKey, dataIV);
        hmac.init(new SecretKeySpec(dataKey.getEncoded(), HMAC_ALG));
        backup = new byte[blockSize]; /* block size. */
        text = new byte[blockSize];

        /* This will setup the number of blocks of data we need to decrypt. */
        this.block = (int) (payloadSize / blockSize);
        LOGGER.debug("Number of data blocks: " +block);

        // This is set only after every header check has passed.
        this.aesInitialized = true;
    }

    /**
     * Returns b.length, or -1 if the stream ends first. Any bytes read before the end are left in
     * b.
     */
    private static int readFully(InputStream in, byte b[]) throws IOException {
        return readFully(in, b, 0, b.length);
    }

    private static int readFully(InputStream in, byte b[], int off, int len)
            throws IOException {
        int n = 0;
        int count;
        int result = -1;

        while (n < len) {
            count = in.read(b, off + n, len - n);
            if (count == -1) {
                return result;
            }
            n += count;
        }

        result = n;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void mark(int readlimit) {
        // Decrypted position cannot be rewound, and markSupported reports false.
        throw new UnsupportedOperationException("InputStream.mark not supported");
    }

    /**
     * {@inheritDoc}
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int read() throws IOException {
        int c = read(this.byteBuf, 0, 1);
        // The mask turns the signed byte into the range 0 to 255.
        return (c >= 0) ? (this.byteBuf[0] & 0xff) : c;
    }

    /**
     * Reads up to <code>len</code> bytes of data from
     * the input stream into an array of bytes.
     * An attempt is
     * made to read as many as <code>len</code> bytes,
     * but a smaller number may be read. The number of bytes actually read
     * is returned as an integer.
     *
     * <p> This method blocks until input data is available, end of file is
     * detected, or an exception is thrown.
     *
     * <p> If <code>buf</code> is <code>null</code>, a
     * <code>NullPointerException</code> is thrown.
     *
     * <p> The first byte read is stored into element <code>buf[off]</code>, the
     * next one into <code>buf[off+1]</code>, and so on. The number of bytes read is,
     * at most, equal to <code>len</code>.
     *
     * @param buf the buffer into which the data is read.
     * @param off      the start offset in array <code>buf</code>
     *                 at which the data is written.
     * @param len      the maximum number of bytes to read.
     * @return the total number of bytes read into the buffer, or
     *         <code>-1</code> if there is no more data because the end of
     *         the stream has been reached.
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        if (!this.aesInitialized) {
            try {
                // The header is parsed lazily on the first read, so the constructors do no I/O.
                readAesBlock();
            } catch (GeneralSecurityException gse) {
                throw new IOException(gse);
            }
        }

        // After the final cipher output has been returned, the trailing MAC over all ciphertext
        // blocks is checked and only then is end of stream reported.
        if (this.aesDataComplete) {
            backup = hmac.doFinal();
            text = new byte[hashSize];
            readFully(in, text);
            if (!MessageDigest.isEqual(backup, text)) {
                throw new IOException("Message has been altered or password incorrect");
            }
            return -1;
        }

        int total;
        // Leftover plaintext from the previous block is served before another block is read.
        if (remainingLen > 0) {
            total = Math.min(remainingLen, len);
            System.arraycopy(text, remainingPos, buf, off, total);
            remainingLen -= total;
            remainingPos += total;
        } else if (block > 0) {
            /* Handle encrypted file contents */
            if (readFully(in, backup, 0, blockSize) != blockSize) {
                throw new IOException("Unexpected end of file contents");
            }
            try {
                cipher.update(backup, 0, blockSize, text);
            } catch (ShortBufferException e) {
                throw new IOException(e);
            }
            // The MAC covers the ciphertext, as the writer's does.
            hmac.update(backup, 0, blockSize);
            int remaining = blockSize;
            // The byte after the final block gives how many of its bytes are real. For example, 37
            // plaintext bytes give three blocks and a size byte of 5. A value of 0 (or -1) means
            // the block is full.
            if (block == 1) {
                /* Handle possibly partial last block */
                remaining = in.read();
                LOGGER.debug("Last block size mod 16: " +remaining);
                if (remaining <= 0) {
                    remaining = blockSize;
                }
            }
            total = Math.min(len, remaining);
            System.arraycopy(text, 0, buf, off, total);
            // If the caller asked for fewer bytes than the block holds, the rest stays in text.
            // For example, remaining 16 and len 10 leave remainingLen 6 and remainingPos 10.
            remainingLen = (remaining == total) ? 0 : remaining - total;
            remainingPos = (remaining == total) ? 0 : total;
            block--;
        } else {
            try {
                // Once all blocks are consumed, doFinal releases whatever the cipher still holds,
                // and the next call checks the MAC.
                text = cipher.doFinal(); /* Handle padding */
                remainingLen = text.length;
                remainingPos = 0;
                total = Math.min(remainingLen, len);
                System.arraycopy(text, remainingPos, buf, off, total);
                remainingLen -= len;
                remainingPos += len;
                aesDataComplete = true;
                LOGGER.debug("Last block processed.");
                if (total == 0 && len > 0) {
                    return read(buf, off, len);
                }
            } catch (IllegalBlockSizeException e) {
                throw new IOException(e);
            } catch (BadPaddingException e) {
                throw new IOException(e);
            }
        }

        // This can be 0 only when len is 0.
        return total;
    }

    /**
     * Skips over decrypted bytes by reading them through this stream, so the
     * MAC still covers every block.
     */
    public long skip(long n) throws IOException {
        byte[] skipBuf = new byte[blockSize];
        long skipped = 0;
        while (skipped < n) {
            int r = read(skipBuf, 0, (int) Math.min(skipBuf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void reset() {
        throw new UnsupportedOperationException("InputStream.reset not supported");
    }
}
