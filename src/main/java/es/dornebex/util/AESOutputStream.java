package es.dornebex.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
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
 * This class implements a stream filter for encrypting data in the AES format.
 *
 * <h3>Encrypted Stream Output Format</h3>
 * <p>The encrypted stream is a concatenation of the following components:</p>
 * <ul>
 *   <li>AES Header
 *     <ul>
 *       <li>[3] -> "AES" string.</li>
 *       <li>[1] -> Version.</li>
 *       <li>[1] -> IV data label (0).</li>
 *     </ul>
 *   </li>
 *   <li>Extensions Block (version 2)
 *     <ul>
 *        <li>[2]:      Extension length 0x00 0x00, ending the extension list.</li>
 *     </ul>
 *   </li>
 *   <li>Header Data
 *     <ul>
 *        <li>[blockSize]:            IV used to encrypt the remaining header block.</li>
 *        <li>[blockSize + keySize]:  Enc. data IV and data Key (in that order).</li>
 *        <li>[hashSize]:             HmacMD5 of the encrypted IV and Key.</li>
 *     </ul>
 *   </li>
 *   <li>Crypt Text Data
 *      <ul>
 *         <li>[n]:         Crypt text</li>
 *         <li>[1]:         Bytes in last block, modulo 16</li>
 *         <li>[hashSize]:  HmacMD5 of the crypt text</li>
 *      </ul>
 *   </li>
 * </ul>
 */
public final class AESOutputStream extends FilterOutputStream {
    /**
     * A log4j logger to output the appropriate traces.
     */
    private final Logger LOGGER = Logger.getLogger(AESOutputStream.class);

    /**
     * Constants to define the encryption algorithm used throughout the
     * program.
     */
    private static final String CRYPT_ALG = "AES";
    /**
     * HmacMD5 yields 16 bytes, which matches the default hashSize the reader expects.
     */
    private static final String HMAC_ALG = "HmacMD5";

    /**
     * Defines the version of this stream protocol.
     */
    private static final int VERSION = 2;

    /**
     * Whether the header has been written and whether the stream is closed.
     */
    private boolean headerWritten = false;
    /**
     * Once this is set, close does nothing more and writes throw.
     */
    private boolean dataComplete = false;

    /**
     * The length of the last block written to the stream.
     */
    private int last = 0;

    /**
     * The current count of the buffer.
     */
    private int bufCount = 0;

    /**
     * This holds the length of the block size and key size for
     * encrypting the data.
     */
    private final int blockSize;
    /**
     * The hash size is only passed on to AESCipher.
     */
    private final int keySize;
    
    /**
     * The text buffer and the out buffer.
     */
    private final byte[] text;
    /**
     * outBuf collects plaintext until a block fills. text holds the block while it is encrypted in
     * place.
     */
    private final byte[] outBuf;

    /**
     * This holds the version of the protocol
     */
    private final int version;

    /**
     * The object used to manage the encryption of the stream.
     */
    private final AESCipher aesCipher;
    private final Cipher cipher;
    private final Mac hasher;

    /**
     * Creates an output stream filter built on top of the specified
     * underlying output stream. This version will use a block, key and
     * hash size of 16.
     *
     * @param os the underlying output stream.
     * @param password the phrase used to encrypt the stream.
     * @throws NoSuchAlgorithmException if we cannot find the appropriate hash algorithm
     * @throws NoSuchPaddingException if we cannot find the appropriate padding rules.
     */
    public AESOutputStream(OutputStream os, String password) 
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Block, key and hash sizes of 16 match the single-password constructor of AESInputStream.
        this(os, password, 16, 16, 16);
    }

    /**
     * Creates an output stream filter built on top of the specified
     * underlying output stream. This version will use the specified
     * <code>blockSize</code>, <code>keySize</code> and <code>hashSize</code>
     * while setting up the encryption scheme.
     * 
     * @param os the underlying output stream.
     * @param password the phrase used to encrypt the stream.
     * @param blockSize block size used to create the cipher.
     * @param keySize key size used to create the cipher.
     * @param hashSize hash size used to create the cipher.
     * @throws NoSuchAlgorithmException if we cannot find the appropriate hash algorithm
     * @throws NoSuchPaddingException if we cannot find the appropriate padding rules.
     */
    public AESOutputStream(OutputStream os,
                           String password,
                           int blockSize,
                           int keySize,
                           int hashSize) throws NoSuchAlgorithmException,
                                                NoSuchPaddingException {
        // No bytes are written here; the header goes out on the first write or on close.
        super(os);

        LOGGER.debug("init: blockSize=" + blockSize + ",keySize=" + keySize
                + ",hashSize=" + hashSize);

        /* Block size, key size */
        this.blockSize = blockSize;
        this.keySize = keySize;

        /* Creates the buffers */
        this.text = new byte[blockSize];
        this.outBuf = new byte[blockSize];

        /* Setups the version. */
        this.version = VERSION;
        this.aesCipher = new AESCipher(password, blockSize, keySize, hashSize);
        this.cipher = aesCipher.createCipher();
        this.hasher = aesCipher.createMac();
    }

    private void checkFlush() throws IOException, ShortBufferException {
        if (this.dataComplete) {
            throw new IOException("Stream closed");
        }
        // The header must precede every data block. headerWritten is set only once writeHeader has
        // succeeded.
        if (!this.headerWritten) {
            try {
                writeHeader();
                this.headerWritten = true;
            } catch (GeneralSecurityException gse) {
                throw new IOException(gse);
            }
        }
        // A full buffer is emitted at once, so bufCount stays below blockSize between calls.
        if (bufCount >= this.blockSize) {
            writeData(outBuf, 0, this.blockSize);
            bufCount = 0;
        }
    }

    private void forceFlush() throws IOException, ShortBufferException {
        // This is used only from close, for the final partial block.
        if (bufCount > 0) {
            writeData(outBuf, 0, bufCount);
            bufCount = 0;
        }
    }

    private void writeData(byte[] buf, int offset, int length)
            throws IOException, ShortBufferException {
        // A partial block is still encrypted as a whole blockSize block. The reader discards the
        // extra bytes using the size byte.
        System.arraycopy(buf, offset, text, 0, length);
        cipher.update(text, 0, this.blockSize, text);
        hasher.update(text);
        out.write(text);
        // This records the plaintext length, which close turns into the size byte.
        last = length;
    }

    private void writeHeader() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        LOGGER.debug("AESOutputStream.writeHeader called");
        
        /* Generate the header key */
        IvParameterSpec hdrIV = new IvParameterSpec(
                this.aesCipher.generateIv1());
        // The reader repeats this derivation from the IV it reads and the password.
        SecretKeySpec hdrKey = new SecretKeySpec(
                this.aesCipher.generateAESKey1(hdrIV.getIV(),
                        this.aesCipher.getPassword()),
                        CRYPT_ALG);

        /* Generate data key and iv */
        IvParameterSpec dataIV = new IvParameterSpec(
                this.aesCipher.generateIV2());
        SecretKeySpec dataKey = new SecretKeySpec(
                this.aesCipher.generateAESKey2(), CRYPT_ALG);

        /* Write the header tag and version. */
        out.write(CRYPT_ALG.getBytes("UTF-8"));
        // This writes the low byte, 2.
        out.write(VERSION);

        /* IV data label */
        out.write(0);

        /* Write extensions info */
        if (this.version == 2) {
            out.write(0); /* Extension size 0: end of extensions */
            out.write(0);
        }

        /* IV for decrypting header info */
        out.write(hdrIV.getIV());

        /* Write IV and Key for data */
        byte[] ivKey = new byte[this.blockSize + this.keySize];
        // The data IV and key are encrypted into one buffer with the header key. doFinal places
        // the key after the IV.
        cipher.init(Cipher.ENCRYPT_MODE, hdrKey, hdrIV);
        cipher.update(dataIV.getIV(), 0, this.blockSize, ivKey);
        cipher.doFinal(dataKey.getEncoded(), 0, this.keySize, ivKey, this.blockSize);
        out.write(ivKey);

        /* Header hash */
        hasher.init(new SecretKeySpec(hdrKey.getEncoded(), HMAC_ALG));
        ivKey = hasher.doFinal(ivKey);
        out.write(ivKey);

        /* Cypher for the remaining. */
        cipher.init(Cipher.ENCRYPT_MODE, dataKey, dataIV);
        hasher.init(new SecretKeySpec(dataKey.getEncoded(), HMAC_ALG));
    }

    /**
     * Writes the buffered data, the last block size and the hash, then
     * flushes the underlying stream.
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws IOException {
        LOGGER.debug("OutputStream.closed called.");
        if (!this.dataComplete) {
            try {
                // This makes sure even an empty stream gets a header, which the reader handles as
                // payload size 0.
                checkFlush(); /* make sure the header is written */
                forceFlush();
            } catch (GeneralSecurityException gse) {
                throw new IOException(gse);
            }
            bufCount = 0;
            // A full 16-byte block becomes 0, and 5 stays 5.
            last = last & 15;
            out.write(last);
            LOGGER.debug("Last block size mod 16: " +last);
            byte[] h = hasher.doFinal(); /* finish & print hash */
            out.write(h); /* MAC for crypt text */
            this.dataComplete = true;

            // The underlying stream is flushed but not closed, so it stays owned by the caller.
            out.flush();
        }
    }

    /**
     * Does nothing.
     */
    public void flush() {
    }

    /**
     * Returns a reference to the underlying output stream.
     *
     * @return The underlying output stream.
     * @see #out
     */
    protected OutputStream getOutputStream() {
        // This gives subclasses direct access to the raw encrypted stream.
        return out;
    }

    /**
     * {@inheritDoc}
     */
    public void write(int b) throws IOException {
        try {
            // This writes the header if needed and rejects writes after close.
            checkFlush();
        } catch (GeneralSecurityException gse) {
            throw new IOException(gse);
        }
        outBuf[bufCount] = (byte)b;
        bufCount++;
        try {
            // This emits the block as soon as the byte fills it.
            checkFlush();
        } catch (GeneralSecurityException gse) {
            throw new IOException(gse);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        int l;

        try {
            checkFlush();
            while (len > 0) {
                if (bufCount == 0) {
                    // With nothing buffered, whole blocks are encrypted straight from the caller's
                    // array.
                    if (len >= this.blockSize) {
                        l = this.blockSize;
                        writeData(buf, off, l);
                        len -= l;
                        off += l;
                    } else {
                        l = len;
                        System.arraycopy(buf, off, outBuf, 0, l);
                        bufCount += l;
                        len -= l;
                    }
                } else {
                    // This tops up a partly filled buffer. For example, bufCount 10 and len 40
                    // copy 6 bytes and flush them, write two blocks directly, and buffer 2 bytes.
                    l = Math.min(len, this.blockSize - bufCount);
                    System.arraycopy(buf, off, outBuf, bufCount, l);
                    bufCount += l;
                    off += l;
                    len -= l;
                }
                // This emits outBuf once it has filled, before the loop continues.
                checkFlush();
            }
        } catch (GeneralSecurityException gse) {
            throw new IOException(gse);
        }
    }
}
