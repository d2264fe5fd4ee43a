/*
 * Tests the MyKadReader plugin end to end through MainActivity's bridge: Acr1581 lists a simulated
 * reader and card in Robolectric's USB manager, WebApp posts calls as the page would, and the
 * tests check the JSON replies. Each plugIn call replaces the card in the slot and the permission,
 * so one test can walk through several reader states in turn.
 */
package com.cydera.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public final class MyKadReaderPluginTest {
    private final WebApp app = new WebApp();

    /**
     * Writes the holder fields into file 1 at fixed offsets; dobBcd holds two digits per byte, so
     * {0x19, 0x90, 0x01, 0x15} is expected back as 1990-01-15.
     */
    private static Acr1581.Card myKad(String name, String ic, String gender, int[] dobBcd) {
        byte[] dob = new byte[dobBcd.length];
        for (int i = 0; i < dob.length; i++) {
            dob[i] = (byte) dobBcd[i];
        }
        return new Acr1581.Card(true)
                .write(1, 0x0003, ascii(name))
                .write(1, 0x0111, ascii(ic))
                .write(1, 0x011E, ascii(gender))
                .write(1, 0x0127, dob)
                .write(1, 0x0148, ascii("WARGANEGARA"));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private JSONObject call(String method) throws Exception {
        return app.call("MyKadReader", method, "{}");
    }

    /**
     * The reply text is the assertion message, so a wrong success flag shows the whole JSON.
     */
    private static void assertRejected(JSONObject reply, String code) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        assertEquals(code, reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void healthReportsTheReaderAndTheCard() throws Exception {
        // With nothing plugged in, the call itself still succeeds and reports ok false.
        JSONObject health = call("health").getJSONObject("data");
        assertFalse(health.getBoolean("ok"));
        assertTrue(health.getString("message").startsWith("No USB smart card reader detected"));

        Acr1581.plugIn(app.activity, true, myKad("AHMAD BIN ALI", "900115145678", "L", new int[] { 0x19, 0x90, 0x01, 0x15 }));
        health = call("health").getJSONObject("data");
        assertTrue(health.getBoolean("ok"));
        assertTrue(health.getBoolean("available"));
        assertTrue(health.getBoolean("card_present"));
        // The reader label joins the product name given in plugIn with its vendor and product IDs
        // in hex.
        assertEquals("ACR1581 1S Dual Reader ICC (VID=072F, PID=2301)", health.getString("reader"));

        // A null card keeps the reader but empties the slot, which health reports as ok with no
        // card present.
        Acr1581.plugIn(app.activity, true, null);
        health = call("health").getJSONObject("data");
        assertTrue(health.getBoolean("ok"));
        assertFalse(health.getBoolean("card_present"));
        assertTrue(health.getString("message").contains("Insert MyKad"));

        // Revoking permission makes health not ok and asks for permission.
        Acr1581.plugIn(app.activity, false, null);
        health = call("health").getJSONObject("data");
        assertFalse(health.getBoolean("ok"));
        assertTrue(health.toString(), health.getString("message").startsWith("Allow USB permission"));
    }

    @Test
    public void readMyKadReturnsTheCardholder() throws Exception {
        Acr1581.plugIn(app.activity, true, myKad("AHMAD BIN ALI", "900115145678", "L", new int[] { 0x19, 0x90, 0x01, 0x15 }));
        // readMyKad nests the holder fields one level deeper than health: reply data, then data.
        JSONObject data = call("readMyKad").getJSONObject("data").getJSONObject("data");
        assertEquals("AHMAD BIN ALI", data.getString("name"));
        // The 12-digit IC is expected split 6-2-4 with dashes.
        assertEquals("900115-14-5678", data.getString("ic_number"));
        assertEquals("1990-01-15", data.getString("date_of_birth"));
        assertEquals("L", data.getString("gender"));
        assertEquals("WARGANEGARA", data.getString("nationality"));

        // These date bytes don't spell 1985-12-31, which matches the IC's first six digits, so the
        // test expects the date to come from the IC number here.
        Acr1581.plugIn(app.activity, true, myKad("SITI BINTI OMAR", "851231105432", "P", new int[] { 0x00, 0x00, 0x13, 0x45 }));
        data = call("readMyKad").getJSONObject("data").getJSONObject("data");
        assertEquals("SITI BINTI OMAR", data.getString("name"));
        assertEquals("851231-10-5432", data.getString("ic_number"));
        assertEquals("1985-12-31", data.getString("date_of_birth"));
        assertEquals("P", data.getString("gender"));
    }

    @Test
    public void readMyKadPhotoReturnsTheJpeg() throws Exception {
        // A 1200-byte pattern framed by the JPEG start (FF D8) and end (FF D9) markers.
        byte[] jpeg = new byte[1200];
        for (int i = 0; i < jpeg.length; i++) {
            jpeg[i] = (byte) (i * 7 + 1);
        }
        jpeg[0] = (byte) 0xFF;
        jpeg[1] = (byte) 0xD8;
        jpeg[jpeg.length - 2] = (byte) 0xFF;
        jpeg[jpeg.length - 1] = (byte) 0xD9;
        // The photo is written to file 2 at offset 0x0003 + 300 and must come back byte for byte,
        // Base64-encoded.
        Acr1581.plugIn(app.activity, true, myKad("AHMAD BIN ALI", "900115145678", "L", new int[4]).write(2, 0x0003 + 300, jpeg));
        JSONObject photo = call("readMyKadPhoto").getJSONObject("data");
        assertEquals("image/jpeg", photo.getString("photo_mime"));
        assertArrayEquals(jpeg, Base64.decode(photo.getString("photo_base64"), Base64.DEFAULT));
    }

    @Test
    public void usbPermissionAnswerDecidesTheRejection() throws Exception {
        // The reader is listed without permission, so the first read is refused as
        // PERMISSION_REQUIRED.
        UsbDevice reader = Acr1581.plugIn(app.activity, false, myKad("AHMAD BIN ALI", "900115145678", "L", new int[4]));
        assertRejected(call("readMyKad"), "PERMISSION_REQUIRED");

        // Sends the permission result broadcast with the action and package the plugin is expected
        // to receive; granted false must turn the next refusal into PERMISSION_DENIED.
        app.activity.sendBroadcast(new Intent("com.cydera.pos.USB_PERMISSION")
                .setPackage(app.activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        // Runs the main looper so the broadcast is delivered before the next call.
        WebApp.idle();
        assertRejected(call("readMyKad"), "PERMISSION_DENIED");
    }

    @Test
    public void readMyKadRejectsWithoutAReaderACardOrAMyKad() throws Exception {
        assertRejected(call("readMyKad"), "NO_READER");
        Acr1581.plugIn(app.activity, true, null);
        assertRejected(call("readMyKad"), "NO_CARD");
        // A card without the JPN application answers the select with 6A82, and the READ_FAILED
        // message must contain that status word.
        Acr1581.plugIn(app.activity, true, new Acr1581.Card(false));
        JSONObject reply = call("readMyKadPhoto");
        assertRejected(reply, "READ_FAILED");
        assertTrue(reply.toString(), reply.getJSONObject("error").getString("message").contains("SW=6A82"));
    }
}
