/*
 * Builds a ClientHello by hand after 40 bytes of padding, then checks that
 * TLSRecord.parse_tls_header returns the SNI host's length and puts the host in the StringBuilder,
 * or returns an error code when the record is cut short or has the wrong content type.
 */
package com.velledex.androidvpnlib;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class TLSRecordTest {
    /** A TCP payload at offset 40 holding a ClientHello with a supported_versions and an SNI extension. */
    static byte[] clientHello(String host) {
        byte[] name = host.getBytes();
        int ext = 7 + 9 + name.length, hello = 2 + 32 + 1 + 4 + 2 + 2 + ext;
        ByteBuffer b = ByteBuffer.allocate(40 + 9 + hello);
        b.position(40);
        b.put((byte) 22).putShort((short) 0x0301).putShort((short) (hello + 4));
        b.putInt(0x01000000 | hello).putShort((short) 0x0303).put(new byte[32]);
        b.put((byte) 0).putShort((short) 2).putShort((short) 0x1301).put((byte) 1).put((byte) 0);
        b.putShort((short) ext).putShort((short) 43).putShort((short) 3).put((byte) 2).putShort((short) 0x0304);
        b.putShort((short) 0).putShort((short) (name.length + 5)).putShort((short) (name.length + 3));
        b.put((byte) 0).putShort((short) name.length).put(name);
        return b.array();
    }

    @Test
    public void sniOfClientHello() {
        byte[] data = clientHello("www.example.org");
        StringBuilder sni = new StringBuilder();
        assertEquals(15, TLSRecord.parse_tls_header(data, 40, data.length - 40, sni));
        assertEquals("www.example.org", sni.toString());
    }

    @Test
    public void notAClientHelloOrCutShort() {
        byte[] data = clientHello("a.b");
        StringBuilder sni = new StringBuilder();
        // For a.b the record runs 9 + 62 = 71 bytes, so a length of 50 stops short of it.
        assertEquals(TLSRecord.ERR_NODATA, TLSRecord.parse_tls_header(data, 40, 50, sni));
        data[40] = TLSRecord.CONTENTTYPE_APPLICATION;
        assertEquals(TLSRecord.ERR_TYPE, TLSRecord.parse_tls_header(data, 40, data.length - 40, sni));
        assertEquals(0, sni.length());
        assertEquals("0x17, 0x03, ", TLSRecord.bytesToHex(data, 40, 42));
    }
}
