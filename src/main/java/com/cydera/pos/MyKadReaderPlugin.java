package com.cydera.pos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@CapacitorPlugin(name = "MyKadReader")
public class MyKadReaderPlugin extends Plugin {
    private static final String TAG = "MyKadReader";
    private static final String USB_PERMISSION_ACTION = "com.cydera.pos.USB_PERMISSION";

    private static final byte[] CMD_SELECT_APP_JPN = new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, (byte) 0xA0, 0x00, 0x00, 0x00, 0x74, 0x4A, 0x50, 0x4E, 0x00, 0x10 };
    private static final byte[] CMD_GET_RESPONSE = new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, 0x05 };
    private static final byte[] CMD_SET_LENGTH_BASE = new byte[] { (byte) 0xC8, 0x32, 0x00, 0x00, 0x05, 0x08, 0x00, 0x00 };
    private static final byte[] CMD_SELECT_INFO_BASE = new byte[] { (byte) 0xCC, 0x00, 0x00, 0x00, 0x08 };
    private static final byte[] CMD_READ_INFO_BASE = new byte[] { (byte) 0xCC, 0x06, 0x00, 0x00 };

    private static final int[][] EXPECTED_SELECT_APP = new int[][] { { 0x61, 0x05 }, { 0x90, 0x00 } };
    private static final int[][] EXPECTED_GET_RESPONSE = new int[][] { { 0x90, 0x00 } };
    private static final int[] EXPECTED_SET_LENGTH_SW1 = new int[] { 0x90, 0x91 };
    private static final int[] EXPECTED_SELECT_INFO_SW1 = new int[] { 0x90, 0x94 };
    private static final int[][] EXPECTED_READ_INFO = new int[][] { { 0x90, 0x00 } };

    private static final int JPN_FILE_MAIN = 0x0001;
    private static final int JPN_FILE_PHOTO = 0x0002;
    private static final int JPN_FILE_GROUP = 0x0001;

    private static final int NAME_FULL_OFFSET = 0x0003;
    private static final int NAME_FULL_LEN = 150;
    private static final int NAME_SHORT_OFFSET = 0x00E9;
    private static final int NAME_SHORT_LEN = 40;
    private static final int IC_OFFSET = 0x0111;
    private static final int IC_LEN = 13;
    private static final int GENDER_OFFSET = 0x011E;
    private static final int GENDER_LEN = 1;
    private static final int DOB_OFFSET = 0x0127;
    private static final int DOB_LEN = 4;
    private static final int NATIONALITY_OFFSET = 0x0148;
    private static final int NATIONALITY_LEN = 18;
    private static final int PHOTO_OFFSET = 0x0003;
    private static final int PHOTO_LEN = 4000;
    private static final int MAX_READ_CHUNK = 0xFC;

    private UsbManager usbManager;
    private boolean receiverRegistered = false;
    private final Map<String, Boolean> permissionResultByDevice = Collections.synchronizedMap(new HashMap<>());

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!USB_PERMISSION_ACTION.equals(intent.getAction())) {
                return;
            }
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (device != null) {
                permissionResultByDevice.put(device.getDeviceName(), granted);
                Log.d(TAG, "USB permission " + (granted ? "granted" : "denied") + " for " + device.getDeviceName());
            }
        }
    };

    @Override
    public void load() {
        super.load();
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        registerUsbReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        unregisterUsbReceiver();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void health(PluginCall call) {
        getBridge().execute(() -> {
            JSObject result = new JSObject();
            try {
                ReaderTarget target = findBestReader();
                result.put("reader", target.displayName);
                result.put("mode", "android_usb_ccid");

                if (!hasUsbPermission(target.device)) {
                    requestUsbPermission(target.device);
                    result.put("ok", false);
                    result.put("available", false);
                    result.put("card_present", false);
                    result.put("message", "Allow USB permission for ACR1581, then press Read again.");
                    call.resolve(result);
                    return;
                }

                boolean cardPresent;
                String message;
                try (UsbCcidSession session = openSession(target)) {
                    cardPresent = true;
                    message = "USB reader ready.";
                } catch (ReaderException e) {
                    if ("NO_CARD".equals(e.code)) {
                        cardPresent = false;
                        message = "Reader connected. Insert MyKad into chip slot.";
                    } else {
                        result.put("ok", false);
                        result.put("available", false);
                        result.put("card_present", false);
                        result.put("message", e.getMessage());
                        call.resolve(result);
                        return;
                    }
                }

                result.put("ok", true);
                result.put("available", true);
                result.put("card_present", cardPresent);
                result.put("message", message);
                call.resolve(result);
            } catch (ReaderException e) {
                result.put("ok", false);
                result.put("available", false);
                result.put("card_present", false);
                result.put("message", e.getMessage());
                call.resolve(result);
            } catch (Exception e) {
                result.put("ok", false);
                result.put("available", false);
                result.put("card_present", false);
                result.put("message", e.getMessage() == null ? "Reader health check failed." : e.getMessage());
                call.resolve(result);
            }
        });
    }

    @PluginMethod
    public void readMyKad(PluginCall call) {
        getBridge().execute(() -> {
            try {
                call.resolve(readMyKadPayload());
            } catch (ReaderException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Failed to read MyKad." : e.getMessage(), "READ_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void readMyKadPhoto(PluginCall call) {
        getBridge().execute(() -> {
            try {
                call.resolve(readMyKadPhotoPayload());
            } catch (ReaderException e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Failed to read MyKad photo." : e.getMessage(), "READ_FAILED", e);
            }
        });
    }

    private JSObject readMyKadPayload() throws Exception {
        ReaderTarget target = requireAccessibleReader();
        try (UsbCcidSession session = openSession(target)) {
            selectJpnApplication(session);

            byte[] rawNameFull = readJpnSection(session, JPN_FILE_MAIN, JPN_FILE_GROUP, NAME_FULL_OFFSET, NAME_FULL_LEN);
            byte[] rawNameShort = readJpnSection(session, JPN_FILE_MAIN, JPN_FILE_GROUP, NAME_SHORT_OFFSET, NAME_SHORT_LEN);
            byte[] rawIc = readJpnSection(session, JPN_FILE_MAIN, JPN_FILE_GROUP, IC_OFFSET, IC_LEN);
            byte[] rawGender = readJpnSection(session, JPN_FILE_MAIN, JPN_FILE_GROUP, GENDER_OFFSET, GENDER_LEN);
            byte[] rawDob = readJpnSection(session, JPN_FILE_MAIN, JPN_FILE_GROUP, DOB_OFFSET, DOB_LEN);
            byte[] rawNationality = readJpnSection(session, JPN_FILE_MAIN, JPN_FILE_GROUP, NATIONALITY_OFFSET, NATIONALITY_LEN);

            String fullName = cleanText(rawNameFull);
            String shortName = cleanText(rawNameShort);
            String resolvedName = pickName(fullName, shortName);
            String icNumber = formatIcNumber(cleanText(rawIc));
            String dob = parseDobFromRaw(rawDob);
            if (dob.isEmpty()) {
                dob = parseDobFromIc(icNumber);
            }

            JSObject data = new JSObject();
            data.put("name", resolvedName);
            data.put("full_name", resolvedName);
            data.put("ic_number", icNumber);
            data.put("id_number", icNumber);
            data.put("date_of_birth", dob);
            data.put("dob", dob);
            data.put("gender", parseGender(rawGender));
            data.put("nationality", cleanText(rawNationality));

            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("reader", target.displayName);
            result.put("method", "android_usb_ccid");
            result.put("data", data);
            return result;
        }
    }

    private JSObject readMyKadPhotoPayload() throws Exception {
        ReaderTarget target = requireAccessibleReader();
        try (UsbCcidSession session = openSession(target)) {
            selectJpnApplication(session);

            byte[] rawPhotoRegion = readJpnRange(session, JPN_FILE_PHOTO, JPN_FILE_GROUP, PHOTO_OFFSET, PHOTO_LEN);
            byte[] jpeg = extractJpeg(rawPhotoRegion);
            if (jpeg.length == 0) {
                throw new ReaderException("READ_FAILED", "MyKad photo was empty.");
            }

            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("reader", target.displayName);
            result.put("method", "android_usb_ccid");
            result.put("photo_mime", "image/jpeg");
            result.put("photo_base64", Base64.encodeToString(jpeg, Base64.NO_WRAP));
            return result;
        }
    }

    private ReaderTarget requireAccessibleReader() throws ReaderException {
        ReaderTarget target = findBestReader();
        if (hasUsbPermission(target.device)) {
            return target;
        }
        requestUsbPermission(target.device);
        Boolean permissionResult = permissionResultByDevice.get(target.device.getDeviceName());
        if (Boolean.FALSE.equals(permissionResult)) {
            throw new ReaderException("PERMISSION_DENIED", "USB permission denied. Please allow ACR1581 access and try again.");
        }
        throw new ReaderException("PERMISSION_REQUIRED", "Allow USB permission for ACR1581, then press Read again.");
    }

    private ReaderTarget findBestReader() throws ReaderException {
        if (usbManager == null) {
            throw new ReaderException("NO_READER", "USB manager is unavailable on this device.");
        }

        List<ReaderTarget> candidates = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
                    continue;
                }
                EndpointPair pair = getBulkEndpoints(usbInterface);
                if (pair == null) {
                    continue;
                }
                String displayName = buildDisplayName(device, usbInterface);
                int score = scoreReader(device, usbInterface, displayName);
                candidates.add(new ReaderTarget(device, usbInterface, pair.in, pair.out, displayName, score));
            }
        }

        if (candidates.isEmpty()) {
            throw new ReaderException("NO_READER", "No USB smart card reader detected. Connect ACR1581 via USB and try again.");
        }

        // Lowest score is the preferred reader interface
        candidates.sort(Comparator.comparingInt(target -> target.score));
        return candidates.get(0);
    }

    private boolean hasUsbPermission(UsbDevice device) {
        return usbManager != null && usbManager.hasPermission(device);
    }

    private void requestUsbPermission(UsbDevice device) {
        if (usbManager == null) {
            return;
        }
        Intent intent = new Intent(USB_PERMISSION_ACTION);
        intent.setPackage(getContext().getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, flags);
        usbManager.requestPermission(device, pendingIntent);
    }

    private UsbCcidSession openSession(ReaderTarget target) throws ReaderException {
        if (usbManager == null) {
            throw new ReaderException("NO_READER", "USB manager is unavailable on this device.");
        }

        UsbDeviceConnection connection = usbManager.openDevice(target.device);
        if (connection == null) {
            throw new ReaderException("READ_FAILED", "Unable to open USB reader connection.");
        }

        if (!connection.claimInterface(target.usbInterface, true)) {
            connection.close();
            throw new ReaderException("READ_FAILED", "Unable to claim ACR1581 interface.");
        }

        UsbCcidChannel channel = new UsbCcidChannel(connection, target.bulkIn, target.bulkOut);
        try {
            channel.iccPowerOn();
        } catch (CcidException e) {
            try {
                connection.releaseInterface(target.usbInterface);
            } catch (Exception ignored) {
                // ignore cleanup failures
            }
            connection.close();
            throw mapCcidException(e);
        }
        return new UsbCcidSession(target, connection, channel);
    }

    private void registerUsbReceiver() {
        if (receiverRegistered) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter(USB_PERMISSION_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(usbPermissionReceiver, filter);
            }
            receiverRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "Unable to register USB permission receiver", e);
        }
    }

    private void unregisterUsbReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            getContext().unregisterReceiver(usbPermissionReceiver);
        } catch (Exception ignored) {
            // ignore unregister failures
        }
        receiverRegistered = false;
    }

    private static EndpointPair getBulkEndpoints(UsbInterface usbInterface) {
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                in = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                out = endpoint;
            }
        }
        if (in == null || out == null) {
            return null;
        }
        return new EndpointPair(in, out);
    }

    private static int scoreReader(UsbDevice device, UsbInterface usbInterface, String displayName) {
        String text = displayName.toLowerCase(Locale.US);
        int score = 100;
        if (device.getVendorId() == 0x072F) {
            score -= 10;
        }
        if (text.contains("acr1581")) {
            score -= 30;
        }
        if (text.contains("icc") || text.contains("contact")) {
            score -= 25;
        }
        if (text.contains("picc") || text.contains("contactless") || text.contains("sam")) {
            score += 40;
        }
        score += usbInterface.getId();
        return score;
    }

    private static String buildDisplayName(UsbDevice device, UsbInterface usbInterface) {
        String product = device.getProductName();
        String iface = usbInterface.getName();
        StringBuilder sb = new StringBuilder();
        if (product != null && !product.isBlank()) {
            sb.append(product.trim());
        } else {
            sb.append("USB Smart Card Reader");
        }
        if (iface != null && !iface.isBlank()) {
            sb.append(" ").append(iface.trim());
        }
        sb.append(" (VID=").append(String.format(Locale.US, "%04X", device.getVendorId() & 0xFFFF));
        sb.append(", PID=").append(String.format(Locale.US, "%04X", device.getProductId() & 0xFFFF));
        sb.append(")");
        return sb.toString();
    }

    private static ReaderException mapCcidException(CcidException error) {
        if (error.isNoCardLike()) {
            return new ReaderException("NO_CARD", "No MyKad detected. Insert card into ACR1581 chip slot and try again.");
        }
        return new ReaderException("READ_FAILED", error.getMessage() == null ? "USB reader communication failed." : error.getMessage());
    }

    private void selectJpnApplication(ApduChannel channel) throws ReaderException {
        transceiveExpectPairs(
            channel,
            CMD_SELECT_APP_JPN,
            EXPECTED_SELECT_APP,
            "READ_FAILED",
                "Card is not MyKad or JPN application is not accessible."
        );
        transceiveExpectPairs(
            channel,
            CMD_GET_RESPONSE,
            EXPECTED_GET_RESPONSE,
            "READ_FAILED",
                "Unable to initialize MyKad session."
        );
    }

    private byte[] readJpnSection(ApduChannel channel, int fileId, int fileGroup, int offset, int length) throws ReaderException {
        if (length <= 0 || length > 0xFF) {
            throw new ReaderException("READ_FAILED", "Requested MyKad field length is invalid.");
        }

        byte[] setLength = concat(CMD_SET_LENGTH_BASE, u16le(length));
        transceiveExpectSw1(channel, setLength, EXPECTED_SET_LENGTH_SW1, "READ_FAILED", "Unable to prepare MyKad read length.");

        byte[] selectInfo = concat(
                CMD_SELECT_INFO_BASE,
                u16le(fileId),
                u16le(fileGroup),
                u16le(offset),
                u16le(length)
        );
        transceiveExpectSw1(channel, selectInfo, EXPECTED_SELECT_INFO_SW1, "READ_FAILED", "Unable to select MyKad data section.");

        byte[] readSection = concat(CMD_READ_INFO_BASE, new byte[] { (byte) (length & 0xFF) });
        byte[] response = transceiveExpectPairs(
            channel,
            readSection,
            EXPECTED_READ_INFO,
            "READ_FAILED",
            "Unable to read MyKad data section."
        );

        if (response.length < length) {
            throw new ReaderException("READ_FAILED", "MyKad returned incomplete field data.");
        }
        byte[] out = new byte[length];
        System.arraycopy(response, 0, out, 0, length);
        return out;
    }

    private byte[] readJpnRange(ApduChannel channel, int fileId, int fileGroup, int offset, int totalLen) throws ReaderException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int cursor = 0;
        while (cursor < totalLen) {
            int chunkLen = Math.min(MAX_READ_CHUNK, totalLen - cursor);
            byte[] chunk = readJpnSection(channel, fileId, fileGroup, offset + cursor, chunkLen);
            output.write(chunk, 0, chunk.length);
            cursor += chunkLen;
        }
        return output.toByteArray();
    }

    private byte[] transceiveExpectPairs(
            ApduChannel channel,
            byte[] command,
            int[][] expectedSw,
            String failCode,
            String failMessage
    ) throws ReaderException {
        byte[] response = channel.transceive(command);
        if (response.length < 2) {
            throw new ReaderException(failCode, failMessage + " (empty response)");
        }
        int sw1 = response[response.length - 2] & 0xFF;
        int sw2 = response[response.length - 1] & 0xFF;
        if (!containsPair(expectedSw, sw1, sw2)) {
            throw new ReaderException(failCode, failMessage + " (SW=" + toHex(sw1) + toHex(sw2) + ")");
        }
        byte[] data = new byte[response.length - 2];
        System.arraycopy(response, 0, data, 0, data.length);
        return data;
    }

    private void transceiveExpectSw1(
            ApduChannel channel,
            byte[] command,
            int[] expectedSw1,
            String failCode,
            String failMessage
    ) throws ReaderException {
        byte[] response = channel.transceive(command);
        if (response.length < 2) {
            throw new ReaderException(failCode, failMessage + " (empty response)");
        }
        int sw1 = response[response.length - 2] & 0xFF;
        int sw2 = response[response.length - 1] & 0xFF;
        if (!containsSw1(expectedSw1, sw1)) {
            throw new ReaderException(failCode, failMessage + " (SW=" + toHex(sw1) + toHex(sw2) + ")");
        }
    }

    private static boolean containsPair(int[][] expectedSw, int sw1, int sw2) {
        for (int[] pair : expectedSw) {
            if (pair[0] == sw1 && pair[1] == sw2) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsSw1(int[] expectedSw1, int sw1) {
        for (int value : expectedSw1) {
            if (value == sw1) {
                return true;
            }
        }
        return false;
    }

    private static byte[] u16le(int value) {
        return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
    }

    private static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] arr : arrays) {
            out.write(arr, 0, arr.length);
        }
        return out.toByteArray();
    }

    private static String cleanText(byte[] rawBytes) {
        String value = new String(rawBytes, StandardCharsets.ISO_8859_1);
        value = value.replace('\u0000', ' ');
        value = value.replaceAll("[^0-9A-Za-z\\-'/.,() ]", " ");
        value = value.replaceAll("\\s+", " ").trim();
        return value;
    }

    private static String pickName(String fullName, String shortName) {
        String chosen = fullName == null ? "" : fullName;
        String shortValue = shortName == null ? "" : shortName;
        if (chosen.isEmpty()) {
            return shortValue;
        }
        if (shortValue.length() > chosen.length()) {
            return shortValue;
        }
        return chosen;
    }

    private static String formatIcNumber(String rawIc) {
        if (rawIc == null) {
            return "";
        }
        String digits = rawIc.replaceAll("[^0-9]", "");
        if (digits.length() >= 12) {
            String icDigits = digits.substring(0, 12);
            return icDigits.substring(0, 6) + "-" + icDigits.substring(6, 8) + "-" + icDigits.substring(8);
        }
        return rawIc.trim();
    }

    private static String parseDobFromRaw(byte[] rawDob) {
        if (rawDob == null || rawDob.length != DOB_LEN) {
            return "";
        }
        String digits = bytesToHex(rawDob);
        if (digits.length() != 8) {
            return "";
        }
        String candidate = digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8);
        return isValidIsoDate(candidate) ? candidate : "";
    }

    private static String parseDobFromIc(String icNumber) {
        if (icNumber == null) {
            return "";
        }
        String digits = icNumber.replaceAll("[^0-9]", "");
        if (digits.length() < 6) {
            return "";
        }
        int yy = parseIntSafe(digits.substring(0, 2), -1);
        int mm = parseIntSafe(digits.substring(2, 4), -1);
        int dd = parseIntSafe(digits.substring(4, 6), -1);
        if (yy < 0 || mm < 1 || mm > 12 || dd < 1 || dd > 31) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        int currentYY = cal.get(Calendar.YEAR) % 100;
        int year = yy <= currentYY ? 2000 + yy : 1900 + yy;
        String candidate = String.format(Locale.US, "%04d-%02d-%02d", year, mm, dd);
        return isValidIsoDate(candidate) ? candidate : "";
    }

    private static boolean isValidIsoDate(String dateText) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setLenient(false);
        try {
            fmt.parse(dateText);
            return true;
        } catch (ParseException ignored) {
            return false;
        }
    }

    private static int parseIntSafe(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String parseGender(byte[] rawGender) {
        String value = cleanText(rawGender).toUpperCase(Locale.US);
        if (value.isEmpty()) {
            return "";
        }
        return value.substring(0, 1);
    }

    private static byte[] extractJpeg(byte[] rawPhoto) {
        if (rawPhoto == null || rawPhoto.length == 0) {
            return new byte[0];
        }

        int start = -1;
        for (int i = 0; i < rawPhoto.length - 1; i++) {
            if ((rawPhoto[i] & 0xFF) == 0xFF && (rawPhoto[i + 1] & 0xFF) == 0xD8) {
                start = i;
                break;
            }
        }

        int end = -1;
        for (int i = rawPhoto.length - 2; i >= 0; i--) {
            if ((rawPhoto[i] & 0xFF) == 0xFF && (rawPhoto[i + 1] & 0xFF) == 0xD9) {
                end = i + 2;
                break;
            }
        }

        if (start >= 0 && end > start) {
            byte[] jpeg = new byte[end - start];
            System.arraycopy(rawPhoto, start, jpeg, 0, jpeg.length);
            return jpeg;
        }
        return rawPhoto;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(toHex(b & 0xFF));
        }
        return sb.toString();
    }

    private static String toHex(int value) {
        return String.format(Locale.US, "%02X", value & 0xFF);
    }

    private static final class UsbCcidSession implements ApduChannel, AutoCloseable {
        final ReaderTarget target;
        final UsbDeviceConnection connection;
        final UsbCcidChannel channel;

        UsbCcidSession(ReaderTarget target, UsbDeviceConnection connection, UsbCcidChannel channel) {
            this.target = target;
            this.connection = connection;
            this.channel = channel;
        }

        @Override
        public byte[] transceive(byte[] apdu) throws ReaderException {
            try {
                return channel.xfrBlock(apdu);
            } catch (CcidException e) {
                throw mapCcidException(e);
            }
        }

        @Override
        public void close() {
            try {
                channel.iccPowerOff();
            } catch (Exception ignored) {
                // ignore power-off errors
            }
            try {
                connection.releaseInterface(target.usbInterface);
            } catch (Exception ignored) {
                // ignore release errors
            }
            try {
                connection.close();
            } catch (Exception ignored) {
                // ignore close errors
            }
        }
    }

    private static final class ReaderTarget {
        final UsbDevice device;
        final UsbInterface usbInterface;
        final UsbEndpoint bulkIn;
        final UsbEndpoint bulkOut;
        final String displayName;
        final int score;

        ReaderTarget(UsbDevice device, UsbInterface usbInterface, UsbEndpoint bulkIn, UsbEndpoint bulkOut, String displayName, int score) {
            this.device = device;
            this.usbInterface = usbInterface;
            this.bulkIn = bulkIn;
            this.bulkOut = bulkOut;
            this.displayName = displayName;
            this.score = score;
        }
    }

    private static final class ReaderException extends Exception {
        final String code;

        ReaderException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class EndpointPair {
        final UsbEndpoint in;
        final UsbEndpoint out;

        EndpointPair(UsbEndpoint in, UsbEndpoint out) {
            this.in = in;
            this.out = out;
        }
    }

    private interface ApduChannel {
        byte[] transceive(byte[] apdu) throws ReaderException;
    }
}
