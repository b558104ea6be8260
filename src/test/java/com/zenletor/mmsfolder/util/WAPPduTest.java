/*
 * Builds WAP push PDUs byte by byte and checks what WAPPdu.parseUserData makes of them. The push
 * helper writes the push framing and the header, then turns each body part into WBXML bytes. The
 * success tests then read the mime type, href, action, creation time and body from the getters.
 * The rejection test expects false for malformed or unsupported input. Each test parses into a
 * fresh WAPPdu, while SERVICE_INDICATION is one shared array that two tests both parse.
 */
package com.zenletor.mmsfolder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WAPPduTest {

    /** Transaction id, PDU type Push, the WSP header (its length first), then the WBXML body. */
    private static byte[] push(int[] header, Object... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(0x06);
        // The length byte counts only the header bytes, so push(new int[] {0xAE}, ...) starts 01
        // 06 01 AE before any body byte.
        out.write(header.length);
        for (int b : header) {
            out.write(b);
        }
        for (Object part : body) {
            // A String part such as "xyz" becomes 03 78 79 7A 00, the inline-string marker, its
            // UTF-8 bytes and the NUL.
            if (part instanceof String) {
                // an inline string: its bytes and a NUL
                out.write(0x03);
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
                out.write(0x00);
            } else {
                // Any part that is not a String must be an Integer, or the cast throws; write
                // keeps its low eight bits, so 0xC6 goes out as one byte.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    // Content type SI and an X-Wap-Application-Id header; WBXML 1.2, SI 1.0, UTF-8.
    private static final byte[] SERVICE_INDICATION = push(new int[] {0xAE, 0xAF, 0x84},
            0x02, 0x05, 0x6A, 0x00,
            0x45, 0xC6, // <si><indication with attributes and content
            0x0D, "xyz", 0x85, "ppaid", // href="http://www." "xyz" ".com/" "ppaid"
            0x0A, 0xC3, 0x07, 0x20, 0x26, 0x12, 0x18, 0x10, 0x30, 0x00, // created, BCD
            0x08, // action="signal-high"
            0x01, "You have 4 new emails", 0x01, 0x01);

    @Test
    public void parsesServiceIndication() {
        byte[] pdu = SERVICE_INDICATION;
        WAPPdu wapPdu = new WAPPdu();

        assertTrue(wapPdu.parseUserData(pdu));
        assertEquals(WAPPdu.SI.MIME_TYPE, wapPdu.getMimeType());
        assertEquals("http://www.xyz.com/ppaid", wapPdu.getHref());
        assertEquals("signal-high", wapPdu.getAction());
        assertEquals("2026-12-18T10:30:00Z", wapPdu.getCreateDatatime());
        // The body is the indication text, a newline and then the href; the tests below check the
        // cases without text or without href.
        assertEquals("You have 4 new emails\nhttp://www.xyz.com/ppaid", wapPdu.getBody());
    }

    @Test
    public void readsDatesAsUtcInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo's offset from UTC is not zero, so reading the BCD time as local time would move
        // getCreate by hours; the instant must come out the same in any zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            WAPPdu wapPdu = new WAPPdu();
            assertTrue(wapPdu.parseUserData(SERVICE_INDICATION));
            assertEquals(Instant.parse("2026-12-18T10:30:00Z").toEpochMilli(), wapPdu.getCreate());
            assertEquals("2026-12-18T10:30:00Z", wapPdu.getCreateDatatime());
        } finally {
            // Restores the zone even when an assertion fails, so later tests in the same JVM see
            // the old default.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readsTextInAnUnknownCharsetFromTheStringTableAndWithoutAttributes() {
        WAPPdu unknownCharset = new WAPPdu();
        // The charset byte here is 0x00 where the other PDUs give 0x6A, yet the text must still
        // read as Hello; 0x85 followed at once by 0x01 ends the href at ".com/" and closes the
        // attribute list.
        assertTrue(unknownCharset.parseUserData(push(new int[] {0xAE}, 0x02, 0x05, 0x00, 0x00,
                0x45, 0xC6, 0x0D, "xyz", 0x85, 0x01, "Hello", 0x01, 0x01)));
        assertEquals("Hello\nhttp://www.xyz.com/", unknownCharset.getBody());

        // the string table holds "xyz" at 0 and "Hello" at 4; 0x83 refers to it
        WAPPdu stringTable = new WAPPdu();
        // 0x0A is the table length: four bytes for "xyz" and its NUL plus six for "Hello" and its
        // NUL give ten.
        assertTrue(stringTable.parseUserData(push(new int[] {0xAE}, 0x02, 0x05, 0x6A, 0x0A,
                0x78, 0x79, 0x7A, 0x00, 0x48, 0x65, 0x6C, 0x6C, 0x6F, 0x00,
                0x45, 0xC6, 0x0D, 0x83, 0x00, 0x85, 0x01, 0x83, 0x04, 0x01, 0x01)));
        assertEquals("Hello\nhttp://www.xyz.com/", stringTable.getBody());

        WAPPdu noAttributes = new WAPPdu();
        // 0x46 lacks the 0x80 attribute bit that 0xC6 carries, so no href is read and the body is
        // the text alone, with no newline.
        assertTrue(noAttributes.parseUserData(push(new int[] {0xAE}, 0x02, 0x05, 0x6A, 0x00,
                0x45, 0x46, "Hello", 0x01, 0x01)));
        assertEquals("Hello", noAttributes.getBody());
    }

    @Test
    public void parsesServiceLoading() {
        byte[] pdu = push(new int[] {0xB0},
                0x02, 0x06, 0x6A, 0x00,
                0x85, // <sl with attributes, no content
                0x0A, "example", 0x88, // href="http://www." "example" ".org/"
                0x06, 0x01); // action="execute-high"
        WAPPdu wapPdu = new WAPPdu();

        assertTrue(wapPdu.parseUserData(pdu));
        assertEquals(WAPPdu.SL.MIME_TYPE, wapPdu.getMimeType());
        assertEquals("http://www.example.org/", wapPdu.getHref());
        assertEquals("execute-high", wapPdu.getAction());
        // With no content element the body is just the newline and the href.
        assertEquals("\nhttp://www.example.org/", wapPdu.getBody());
    }

    @Test
    public void rejectsTruncatedAndOtherPdus() {
        // no header length, a header longer than the PDU, not a push, not SI or SL, a cut body
        assertFalse(new WAPPdu().parseUserData(new byte[] {0x01, 0x06}));
        // The length byte 0x10 claims sixteen header bytes where only one follows.
        assertFalse(new WAPPdu().parseUserData(new byte[] {0x01, 0x06, 0x10, (byte) 0xAE}));
        // 0x07 stands where push writes the push type 0x06.
        assertFalse(new WAPPdu().parseUserData(new byte[] {0x01, 0x07, 0x01, (byte) 0xAE}));
        assertFalse(new WAPPdu().parseUserData(push(new int[] {0xB6}, 0x02, 0x05, 0x6A, 0x00)));
        // The href token 0x0D is the last byte, with no string after it.
        assertFalse(new WAPPdu().parseUserData(push(new int[] {0xAE}, 0x02, 0x05, 0x6A, 0x00,
                0x45, 0xC6, 0x0D)));
    }
}
