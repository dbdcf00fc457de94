/*
 * Checks AESCryptHelper against files written through AESOutputStream with a password. Such files
 * must be recognized and decrypt back byte for byte, a wrong or null password must raise
 * AuthenticationException, and a plain file must be handed back as it is.
 */
package es.dornebex.util;

import static org.junit.Assert.*;

import com.velledex.javax.naming.AuthenticationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AESCryptHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File encrypt(byte[] data, String password) throws Exception {
        File f = tmp.newFile();
        // The file is read only after try-with-resources has closed the stream.
        try (OutputStream out = new AESOutputStream(new FileOutputStream(f), password)) {
            out.write(data);
        }
        return f;
    }

    @Test
    public void encryptsAndDecryptsFiles() throws Exception {
        // 37 bytes end in a partial block, 32 bytes in full blocks, 0 bytes in none.
        for (int len : new int[] {37, 32, 0}) {
            byte[] data = new byte[len];
            // i * 7 cast to byte gives distinct values at these lengths, so any misplaced byte
            // changes the result.
            for (int i = 0; i < len; i++) data[i] = (byte) (i * 7);
            File enc = encrypt(data, "secret");
            assertTrue(AESCryptHelper.isAESFile(enc));
            File out = AESCryptHelper.decryptFile(enc, tmp.newFile(), "secret");
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void refusesWrongOrMissingPassword() throws Exception {
        File enc = encrypt("payload".getBytes("UTF-8"), "secret");
        try {
            AESCryptHelper.decryptFile(enc, tmp.newFile(), "wrong");
            fail();
        } catch (AuthenticationException expected) {
        }
        try {
            // A null password on an encrypted file must fail the same way as a wrong one.
            AESCryptHelper.getDecryptedIfEncrypted(enc, ".tmp", null);
            fail();
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void plainFileIsReturnedAsIs() throws Exception {
        File plain = tmp.newFile("plain.txt");
        // The text begins with "AE" but was not written by AESOutputStream, so it must not be
        // taken for encrypted.
        Files.write(plain.toPath(), "AE plain".getBytes("UTF-8"));
        assertFalse(AESCryptHelper.isAESFile(plain));
        // assertSame requires the very same File object back, not a copy.
        assertSame(plain, AESCryptHelper.getDecryptedIfEncrypted(plain, ".tmp", null));
    }
}
