/*
 * Stand-in for the ACS ACR1581 USB smart card reader and the card in its slot, which cannot
 * exist on this host. plugIn() lists the reader's CCID interface in Robolectric's UsbManager;
 * Connection, a UsbDeviceConnection shadow (robolectric.properties), parses each CCID message
 * sent on bulk OUT and answers it on bulk IN as the reader does, and the card answers the JPN
 * commands from the files that the caller writes into it.
 */
package com.cydera.pos;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Acr1581 {
    private static final byte[] ATR = { 0x3B, 0x67, 0x00, 0x00, 0x73, 0x20, 0x00, 0x6C, 0x68, (byte) 0x90, 0x00 };
    private static Card slot;

    private Acr1581() {}

    /** Plugs the reader in, with card in its slot (null: empty slot), and with or without USB permission. */
    public static UsbDevice plugIn(Context context, boolean permission, Card card) {
        UsbInterface ccid = new UsbInterface(0, 0, "ICC", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] { ccid });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x2301, 0, 0, 0, "ACS",
                "ACR1581 1S Dual Reader", "1.00", new UsbConfiguration[] { configuration }, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        ShadowUsbManager usbManager = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        usbManager.addOrUpdateUsbDevice(device, permission);
        if (!permission) {
            usbManager.revokePermission(device, context.getPackageName());
        }
        slot = card;
        return device;
    }

    static byte[] answer(byte[] message) {
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        switch (message[0]) {
            case 0x62:
                return slot == null ? reply(0x80, message, 0x42, 0xFE, new byte[0]) : reply(0x80, message, 0x00, 0, ATR);
            case 0x6F:
                return slot == null ? reply(0x80, message, 0x42, 0xFE, new byte[0]) : reply(0x80, message, 0x00, 0, slot.answer(data));
            case 0x63:
                return reply(0x81, message, slot == null ? 0x02 : 0x01, 0, new byte[0]);
            default:
                return reply(0x81, message, 0x40 | (slot == null ? 0x02 : 0x00), 0x00, new byte[0]);
        }
    }

    private static byte[] reply(int type, byte[] message, int status, int error, byte[] data) {
        byte[] out = new byte[10 + data.length];
        out[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            out[1 + i] = (byte) (data.length >> (8 * i));
        }
        out[5] = message[5];
        out[6] = message[6];
        out[7] = (byte) status;
        out[8] = (byte) error;
        System.arraycopy(data, 0, out, 10, data.length);
        return out;
    }

    /** A contact card: a MyKad with its JPN files, or a card without the JPN application. */
    public static final class Card {
        private static final byte[] JPN_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x50, 0x4E, 0x00, 0x10 };
        private final boolean jpn;
        private final Map<Integer, byte[]> files = new HashMap<>();
        private int selectedFile;
        private int selectedOffset;
        private int selectedLength;

        public Card(boolean jpn) {
            this.jpn = jpn;
        }

        /** Writes bytes into a JPN file at an offset. */
        public Card write(int fileId, int offset, byte[] bytes) {
            byte[] file = files.getOrDefault(fileId, new byte[0]);
            file = Arrays.copyOf(file, Math.max(file.length, offset + bytes.length));
            System.arraycopy(bytes, 0, file, offset, bytes.length);
            files.put(fileId, file);
            return this;
        }

        byte[] answer(byte[] apdu) {
            int ins = apdu[1] & 0xFF;
            if (apdu[0] == 0x00 && ins == 0xA4) {
                boolean found = jpn && Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), JPN_AID);
                return found ? new byte[] { 0x61, 0x05 } : new byte[] { 0x6A, (byte) 0x82 };
            }
            if (apdu[0] == 0x00 && ins == 0xC0) {
                byte[] out = new byte[apdu[4] + 2];
                out[apdu[4]] = (byte) 0x90;
                return out;
            }
            if (!jpn) {
                return new byte[] { 0x6D, 0x00 };
            }
            if ((apdu[0] & 0xFF) == 0xC8 && ins == 0x32) {
                selectedLength = u16(apdu, 8);
                return new byte[] { (byte) 0x91, 0x08 };
            }
            if ((apdu[0] & 0xFF) == 0xCC && ins == 0x00) {
                selectedFile = u16(apdu, 5);
                selectedOffset = u16(apdu, 9);
                selectedLength = u16(apdu, 11);
                return new byte[] { (byte) 0x94, 0x08 };
            }
            if ((apdu[0] & 0xFF) == 0xCC && ins == 0x06) {
                byte[] file = files.getOrDefault(selectedFile, new byte[0]);
                byte[] out = new byte[selectedLength + 2];
                System.arraycopy(file, Math.min(selectedOffset, file.length), out, 0,
                        Math.max(0, Math.min(selectedLength, file.length - selectedOffset)));
                out[selectedLength] = (byte) 0x90;
                return out;
            }
            return new byte[] { 0x6D, 0x00 };
        }

        private static int u16(byte[] apdu, int index) {
            return (apdu[index] & 0xFF) | (apdu[index + 1] & 0xFF) << 8;
        }
    }

    /** The reader's end of a UsbDeviceConnection. */
    @Implements(UsbDeviceConnection.class)
    public static final class Connection {
        private byte[] pending = new byte[0];

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Always reports success and ignores force, where the real claimInterface returns
            // false when the interface cannot be claimed.
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The timeout is ignored: an OUT write is answered at once through answer(), and an IN
            // read returns whatever is pending, 0 bytes if nothing is, where a real connection
            // waits for the device up to the timeout.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                pending = answer(Arrays.copyOf(buffer, length));
                return length;
            }
            int count = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, count);
            pending = new byte[0];
            return count;
        }
    }
}
