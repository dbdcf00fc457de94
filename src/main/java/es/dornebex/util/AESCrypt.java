/*
 * Decrypts one file into another by wrapping the source in a buffered AESInputStream given the
 * password and the file's byte length, then copying the plaintext out. The debug flag is accepted
 * but not stored.
 */
package es.dornebex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.io.IOUtils;

/**
 * Decrypts a file written in the format of {@link AESOutputStream} into another file.
 */
public class AESCrypt {
    private final String password;

    /**
     * @param debug unused: the streams trace through log4j at debug level
     * @param password the phrase the file was encrypted with
     */
    public AESCrypt(boolean debug, String password) {
        this.password = password;
    }

    /**
     * @throws IOException if the file is not in AES format, is altered or the password is wrong
     */
    public void decrypt(String fromPath, String toPath) throws IOException, GeneralSecurityException {
        File from = new File(fromPath);
        // try-with-resources closes both streams even when decryption fails partway, in which case
        // toPath may hold partly written output.
        try (InputStream in = new AESInputStream(new BufferedInputStream(new FileInputStream(from)), from.length(), password);
                OutputStream out = new FileOutputStream(toPath)) {
            // Copies until the decrypting stream reports its end.
            IOUtils.copy(in, out);
        }
    }
}
