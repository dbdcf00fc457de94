package es.dornebex.util;

import com.velledex.javax.naming.AuthenticationException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

public class AESCryptHelper {
    private static final Logger LOGGER = MoboLogger.INSTANCE
    .getLogger(AESCryptHelper.class.getName());

    /**
     * Uses AES crypt to decrypt the given file to the given target path using the given password
     *
     * @param source
     *            File to be decrypted
     * @param target
     *            Path to output extracted file
     * @param password
     *            plaintext password to decrypt with (can be null if file is not encrypted)
     * @return File of extracted file
     * @throws AuthenticationException thrown when an authentication problem arises
     * @throws NotFoundException thrown when no password is given and the file is not encrypted
     */
    public static File decryptFile(File source, File target, String password) throws AuthenticationException, NotFoundException {
        // With no password, an unencrypted file raises NotFoundException so
        // getDecryptedIfEncrypted can fall back to the original, while an encrypted one needs a
        // password. A non-null password always goes straight to decryption, even for an
        // unencrypted file.
        if (password == null) {
            if (!isAESFile(source)) {
                throw new NotFoundException("File is not encrypted");
            } else {
                throw new AuthenticationException("No password given");
            }
        }
        try {
            AESCrypt aesCrypt = new AESCrypt(false, password);
            aesCrypt.decrypt(source.getAbsolutePath(), target.getAbsolutePath());
            return target;
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticationException("Invalid password given");
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException("Invalid password given");
        } catch (IOException e) {
            throw new AuthenticationException("Invalid archive given");
        }
    }

    /**
     * If a file is AES encrypted, decrypts with the password provided and returns said decrypted
     * file, otherwise this just returns the source file
     *
     * @param source
     *            source archive file
     * @param extension
     *            suffix for the temporary decrypted file
     * @param password
     *            password for decryption
     * @return decrypted File (or unmodified file if not encrypted)
     * @throws AuthenticationException
     *             if a password is required but incorrect
     * @throws IOException
     *             if the temporary file cannot be created
     */
    public static File getDecryptedIfEncrypted(
            File source, String extension, String password) throws AuthenticationException, IOException {
        if (!isAESFile(source)) {
            return source;
        }
        // The temp file is created only for an encrypted source. createTempFile
        // throws IllegalArgumentException for a name shorter than three characters.
        File temp = File.createTempFile(source.getName(), extension);
        try {
            // On success the caller gets the temp file instead of the source and is responsible
            // for deleting it.
            source = decryptFile(source, temp, password);
        } catch (AuthenticationException e) {
            if (!temp.delete()) {
                LOGGER.warn("Error cleaning up temp file: " + temp.getPath());
            }
            throw e;
        } catch (NotFoundException e) {
            if (!temp.delete()) {
                LOGGER.warn("Error cleaning up temp file: " + temp.getPath());
            }
        }
        return source;
    }

    /**
     * Checks if the given file is AES encrypted by looking for the "AES" identifier in the first 3
     * bytes
     *
     * @param CryptFile
     *            file to check
     * @return true if bytes match 'AES' - false otherwise
     */
    public static boolean isAESFile(File CryptFile) {
        boolean isAesFile = false;
        // A missing file counts as not encrypted.
        if (CryptFile.exists()) {
            InputStream fis = null;
            try {
                fis = new BufferedInputStream(new FileInputStream(CryptFile));

                byte[] bytestite = new byte["AES".length()];
                // A single read returning fewer than three bytes, as with a file shorter than
                // three bytes, counts as not encrypted.
                if (fis.read(bytestite, 0, bytestite.length) == "AES".length()
                        && new String(bytestite, "UTF-8").equals(
                                "AES")) {
                    isAesFile = true;
                }
            } catch (FileNotFoundException fnfe) {
                // unreadable file is treated as not encrypted
            } catch (IOException ioe) {
                // read failure is treated as not encrypted
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    // ignored on close
                }
            }
        }
        return isAesFile;
    }

}
