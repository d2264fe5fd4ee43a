/*
 * Sends CCID commands to slot 0 of a USB reader and returns the reply payload. Each package-level
 * method passes its message type and expected reply type to transfer, which puts the payload
 * behind a 10-byte header, writes it to bulk OUT, then reads bulk IN again for as long as the
 * reader asks for more time. A reply must carry the expected type and the sequence number that was
 * sent, and a failed command raises CcidException with the card status and error byte.
 */
package com.cydera.pos;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.Locale;

/**
 * USB CCID transport for slot 0 of a smart card reader: wraps each command in a
 * CCID bulk-OUT message and reads the reader's bulk-IN answer.
 */
final class UsbCcidChannel {
    /**
     * CCID message types: three PC-to-reader commands and the two reader replies they expect.
     */
    private static final int PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final int PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final int PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final int RDR_TO_PC_DATA_BLOCK = 0x80;
    private static final int RDR_TO_PC_SLOT_STATUS = 0x81;

    private static final int HEADER_LEN = 10;
    private static final int MAX_DATA_LEN = 258;
    private static final int COMMAND_FAILED = 1;
    /**
     * Values of bmCommandStatus, bits 6-7 of reply byte 7; 0 means the command succeeded.
     */
    private static final int TIME_EXTENSION = 2;
    /**
     * Applies to each bulk transfer on its own, so a reply delayed by several time extensions can
     * take longer in total.
     */
    private static final int TIMEOUT_MS = 5000;

    private final UsbDeviceConnection connection;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    private int sequence = 0;

    UsbCcidChannel(UsbDeviceConnection connection, UsbEndpoint bulkIn, UsbEndpoint bulkOut) {
        this.connection = connection;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
    }

    void iccPowerOn() throws CcidException {
        transfer(PC_TO_RDR_ICC_POWER_ON, new byte[0], RDR_TO_PC_DATA_BLOCK);
    }

    byte[] xfrBlock(byte[] apdu) throws CcidException {
        return transfer(PC_TO_RDR_XFR_BLOCK, apdu, RDR_TO_PC_DATA_BLOCK);
    }

    void iccPowerOff() throws CcidException {
        transfer(PC_TO_RDR_ICC_POWER_OFF, new byte[0], RDR_TO_PC_SLOT_STATUS);
    }

    private byte[] transfer(int messageType, byte[] data, int responseType) throws CcidException {
        int seq = sequence;
        // Wraps from 255 to 0, and it advances even when the transfer later throws.
        sequence = (sequence + 1) & 0xFF;

        // Header bytes 5 (slot) and 7 to 9 stay zero, so every message goes to slot 0; a 5-byte
        // APDU gives 6F 05 00 00 00 00 seq 00 00 00, then the APDU.
        byte[] message = new byte[HEADER_LEN + data.length];
        message[0] = (byte) messageType;
        writeLength(message, data.length);
        message[6] = (byte) seq;
        System.arraycopy(data, 0, message, HEADER_LEN, data.length);
        int sent = connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT_MS);
        if (sent != message.length) {
            throw new CcidException("CCID send failed (" + sent + " of " + message.length + " bytes).");
        }

        // Room for 258 data bytes; a longer reply is cut short and then fails the completeness
        // check below.
        byte[] response = new byte[HEADER_LEN + MAX_DATA_LEN];
        int commandStatus;
        int received;
        do {
            received = connection.bulkTransfer(bulkIn, response, response.length, TIMEOUT_MS);
            if (received < HEADER_LEN) {
                throw new CcidException("CCID response too short (" + received + " bytes).");
            }
            if ((response[0] & 0xFF) != responseType || (response[6] & 0xFF) != seq) {
                throw new CcidException(String.format(Locale.US,
                        "CCID response mismatch (type %02X, seq %d, expected %02X, seq %d).",
                        response[0] & 0xFF, response[6] & 0xFF, responseType, seq));
            }
            // Byte 7 is sign-extended, but the mask still keeps bits 6-7: 0x80 gives 2, so the
            // loop reads again, and 0x42 gives 1, a failure.
            commandStatus = (response[7] >> 6) & 0x03;
        } while (commandStatus == TIME_EXTENSION);

        if (commandStatus == COMMAND_FAILED) {
            int iccStatus = response[7] & 0x03;
            int error = response[8] & 0xFF;
            throw CcidException.forCardStatus(String.format(Locale.US,
                    "CCID command failed (ICC status %d, error %02X).", iccStatus, error), iccStatus, commandStatus, error);
        }
        int length = readLength(response);
        // A length whose byte 4 has its top bit set reads as negative and is rejected here.
        if (length < 0 || received < HEADER_LEN + length) {
            throw new CcidException("CCID response incomplete (" + received + " bytes).");
        }
        return Arrays.copyOfRange(response, HEADER_LEN, HEADER_LEN + length);
    }

    private static void writeLength(byte[] message, int length) {
        for (int i = 0; i < 4; i++) {
            message[1 + i] = (byte) (length >> (8 * i));
        }
    }

    private static int readLength(byte[] message) {
        int length = 0;
        for (int i = 0; i < 4; i++) {
            length |= (message[1 + i] & 0xFF) << (8 * i);
        }
        return length;
    }
}
