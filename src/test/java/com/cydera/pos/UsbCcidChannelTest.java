/*
 * Tests UsbCcidChannel against a fake connection: bulk OUT writes are recorded in sent, and each
 * bulk IN read takes the next queued answer, so each test queues the reader's replies in order
 * before calling the channel.
 */
package com.cydera.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class UsbCcidChannelTest {
    private static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    private static final UsbEndpoint OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);

    private final List<byte[]> sent = new ArrayList<>();
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    /**
     * Endpoints are compared by identity, so only the OUT constant counts as a write and any other
     * endpoint reads from answers.
     */
    private final UsbCcidChannel channel = new UsbCcidChannel(new UsbDeviceConnection(null) {
        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint == OUT) {
                sent.add(Arrays.copyOf(buffer, length));
                return length;
            }
            byte[] answer = answers.remove();
            System.arraycopy(answer, 0, buffer, 0, answer.length);
            return answer.length;
        }
    }, IN, OUT);

    /**
     * Builds a DataBlock reply: type 0x80, a single length byte (payloads under 256 bytes), then
     * sequence, status, error and data.
     */
    private static byte[] answer(int seq, int status, int error, int... data) {
        byte[] out = Arrays.copyOf(new byte[] { (byte) 0x80, (byte) data.length, 0, 0, 0, 0, (byte) seq, (byte) status, (byte) error, 0 },
                10 + data.length);
        for (int i = 0; i < data.length; i++) {
            out[10 + i] = (byte) data[i];
        }
        return out;
    }

    @Test
    public void xfrBlockFramesTheApduAndWaitsOutTimeExtensions() throws Exception {
        answers.add(answer(0, 0x00, 0, 0x90, 0x00));
        // Status 0x80 is a time extension with the same sequence 1, so the channel must read again
        // and return the next answer's 61 05.
        answers.add(answer(1, 0x80, 1));
        answers.add(answer(1, 0x00, 0, 0x61, 0x05));
        assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, channel.xfrBlock(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, 0x05 }));
        assertArrayEquals(new byte[] { 0x61, 0x05 }, channel.xfrBlock(new byte[] { 0x00 }));
        // The first frame: type 6F, little-endian length 5, sequence 0, slot and reserved bytes
        // zero, then the APDU.
        assertArrayEquals(new byte[] { 0x6F, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, (byte) 0xC0, 0x00, 0x00, 0x05 }, sent.get(0));
        assertEquals(1, sent.get(1)[6]);
    }

    @Test
    public void answersOutsideTheCcidRulesThrow() throws Exception {
        // Status 0x42 is a failed command with ICC status 2 (no card) and error FE; the exception
        // must be no-card-like and keep the error byte.
        answers.add(answer(0, 0x42, 0xFE));
        CcidException noCard = expectFailure();
        assertTrue(noCard.isNoCardLike());
        assertEquals(Integer.valueOf(0xFE), noCard.error);

        // The second call sends sequence 1, so an answer with sequence 7 is a mismatch, which is
        // not no-card-like.
        answers.add(answer(7, 0x00, 0, 0x90, 0x00));
        assertFalse(expectFailure().isNoCardLike());

        // Sequence 2 matches the third call, so only the 6-byte length, shorter than the 10-byte
        // header, makes it throw.
        answers.add(Arrays.copyOf(answer(2, 0x00, 0, 0x90, 0x00), 6));
        expectFailure();
    }

    /**
     * fail() throws, so the null return is never reached.
     */
    private CcidException expectFailure() {
        try {
            channel.xfrBlock(new byte[] { 0x00 });
        } catch (CcidException e) {
            return e;
        }
        fail("CcidException expected");
        return null;
    }
}
