/*
 * Parses the binary frames a RaceBox device sends over the Nordic UART BLE service into
 * RaceBoxData objects. It also exposes the service, characteristic and descriptor UUIDs and the
 * name prefixes used to find and subscribe to the device. extractPackets splits a stream buffer
 * into whole frames, drops those whose checksum fails and returns the unfinished tail to prepend
 * to the next chunk. parsePacket never checks the checksum itself, so it relies on frames that
 * have already passed through extractPackets. A frame is two sync bytes, a class byte, an id byte,
 * a little-endian 16-bit payload length, the payload and two checksum bytes; the object keeps no
 * mutable state.
 */
package com.valvivik.ble;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * RaceBox BLE Protocol Parser
 * Handles packet parsing, checksum validation, and data conversion
 */
public final class RaceBoxProtocol {

    /**
     * The single shared instance; the private constructor below keeps it the only one.
     */
    public static final RaceBoxProtocol INSTANCE = new RaceBoxProtocol();

    // Nordic UART Service UUIDs
    private static final UUID NUS_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * In the Nordic UART Service the TX characteristic carries notifications from the device, and
     * RX is the one the app writes to.
     */
    private static final UUID NUS_TX_CHAR_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NUS_RX_CHAR_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, which enables
     * notifications when written.
     */
    private static final UUID CCCD_UUID        = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Fixed-size list from Arrays.asList: set works but add or remove throws. The getter hands out
     * this same list, not a copy.
     */
    private static final List<String> DEVICE_NAME_PREFIXES =
        Arrays.asList(new String[]{"RaceBox", "RaceBox Mini", "RACEBOX"});

    private RaceBoxProtocol() {}

    // Protocol constants
    public static final int HEADER_SIZE = 6;
    public static final int DATA_PAYLOAD_SIZE = 80;
    public static final int CHECKSUM_SIZE = 2;
    /**
     * 6 + 80 + 2 = 88 bytes for a complete data frame.
     */
    public static final int DATA_PACKET_SIZE = HEADER_SIZE + DATA_PAYLOAD_SIZE + CHECKSUM_SIZE; // Including checksum

    // Message IDs
    public static final byte MSG_CLASS_RACEBOX = (byte) 0xFF;
    /**
     * parsePacket decodes this id and MSG_ID_HISTORY with the same payload layout.
     */
    public static final byte MSG_ID_DATA = 0x01;
    public static final byte MSG_ID_HISTORY = 0x21;
    public static final byte MSG_ID_ACK = 0x02;
    public static final byte MSG_ID_NACK = 0x03;

    // Sync bytes
    public static final byte SYNC_BYTE_1 = (byte) 0xB5;
    public static final byte SYNC_BYTE_2 = 0x62;

    /**
     * Sign-corrects the 16-bit value: bytes 18 FC form 0xFC18 = 64536, which is at least 32768, so
     * the result is 64536 - 65536 = -1000.
     */
    private int getInt16LE(byte[] data, int offset) {
        int value = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        return value >= 32768 ? value - 65536 : value;
    }

    /**
     * Shifting the top byte by 24 lands it in the int sign bit, so the result is already signed
     * two's complement; bytes FF FF FF FF give -1.
     */
    private int getInt32LE(byte[] data, int offset) {
        return (data[offset] & 0xFF) |
               ((data[offset + 1] & 0xFF) << 8) |
               ((data[offset + 2] & 0xFF) << 16) |
               ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Unsigned result in the range 0 to 65535, used for the length field.
     */
    private int getUInt16LE(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Built in long so values with the top bit set stay positive: FF FF FF FF gives 4294967295
     * instead of -1.
     */
    private long getUInt32LE(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF)) |
               ((long) (data[offset + 1] & 0xFF) << 8) |
               ((long) (data[offset + 2] & 0xFF) << 16) |
               ((long) (data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Validate checksum (Fletcher algorithm)
     */
    public boolean validateChecksum(byte[] packet) {
        // An array shorter than 8 bytes cannot hold both the header and the checksum.
        if (packet.length < HEADER_SIZE + CHECKSUM_SIZE) return false;

        // The length field sits at bytes 4 and 5.
        int payloadLength = getUInt16LE(packet, 4);
        int dataEnd = HEADER_SIZE + payloadLength;

        // Rejects arrays shorter than the length field claims, so the checksum reads at dataEnd
        // and dataEnd + 1 stay in range.
        if (packet.length < dataEnd + CHECKSUM_SIZE) return false;

        int ckA = 0, ckB = 0;

        // Covers the class, id, length and payload bytes but skips the two sync bytes, and both
        // running sums wrap at 8 bits. For bytes 01 02, ckA goes 1 then 3 while ckB goes 1 then 4.
        for (int i = 2; i < dataEnd; i++) {
            ckA = (ckA + (packet[i] & 0xFF)) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }

        // The first trailing byte must equal ckA and the second must equal ckB.
        return (ckA == (packet[dataEnd] & 0xFF)) && 
               (ckB == (packet[dataEnd + 1] & 0xFF));
    }

    // UUID getters
    public UUID getNUS_SERVICE_UUID() { return NUS_SERVICE_UUID; }
    public UUID getNUS_TX_CHAR_UUID()  { return NUS_TX_CHAR_UUID; }
    public UUID getNUS_RX_CHAR_UUID()  { return NUS_RX_CHAR_UUID; }
    public UUID getCCCD_UUID()         { return CCCD_UUID; }
    public List<String> getDEVICE_NAME_PREFIXES() { return DEVICE_NAME_PREFIXES; }

    /**
     * Parse RaceBox data packet.
     * Returns null on any error (short packet, invalid header, parse failure).
     */
    public RaceBoxData parsePacket(byte[] packet) {
        if (packet.length < HEADER_SIZE + CHECKSUM_SIZE) return null; // 8

        // Check sync bytes
        if (packet[0] != SYNC_BYTE_1 || packet[1] != SYNC_BYTE_2) return null;

        byte msgClass = packet[2];
        byte msgId    = packet[3];
        // The payload may be longer than 80 bytes; only the first 80 are decoded and the rest are
        // ignored.
        int payloadLength = getUInt16LE(packet, 4);

        // Verify it's a data message
        if (msgClass != MSG_CLASS_RACEBOX) return null;
        if (msgId != MSG_ID_DATA && msgId != MSG_ID_HISTORY) return null;
        if (payloadLength < DATA_PAYLOAD_SIZE) return null;

        // Nothing checks that packet.length covers the claimed payload. A read past the end throws
        // ArrayIndexOutOfBoundsException, which the catch below turns into null.
        try {
            // Time
            long iTOW            = getUInt32LE(packet, 6);
            int year             = getUInt16LE(packet, 10);
            int month            = packet[12] & 0xFF;
            int day              = packet[13] & 0xFF;
            int hour             = packet[14] & 0xFF;
            int minute           = packet[15] & 0xFF;
            int second           = packet[16] & 0xFF;
            int validity         = packet[17] & 0xFF;
            int fix_status       = packet[26] & 0xFF;
            int fix_status_flags = packet[27] & 0xFF;
            int num_sv           = packet[29] & 0xFF;

            // Position
            double longitude        = getInt32LE(packet, 30) / 1e7;
            double latitude         = getInt32LE(packet, 34) / 1e7;
            double wgs_altitude     = getInt32LE(packet, 38) / 1000.0;
            double msl_altitude     = getInt32LE(packet, 42) / 1000.0;
            double horizontal_accuracy = getUInt32LE(packet, 46) / 1000.0;
            double vertical_accuracy   = getUInt32LE(packet, 50) / 1000.0;

            // Velocity
            long speed              = getInt32LE(packet, 54);
            // Heading is divided by 100000, so a raw 9000000 becomes 90.0.
            double heading          = getInt32LE(packet, 58) / 100000.0;
            double speed_accuracy   = getUInt32LE(packet, 62) / 1000.0;
            double heading_accuracy = getUInt32LE(packet, 66) / 100000.0;

            // Precision
            double pdop = getUInt16LE(packet, 70) / 100.0;

            // Battery
            int battery_level  = packet[73] & 0xFF;

            // IMU
            double g_force_x    = getInt16LE(packet, 74) / 1000.0;
            double g_force_y    = getInt16LE(packet, 76) / 1000.0;
            double g_force_z    = getInt16LE(packet, 78) / 1000.0;
            double rotation_rate_x = getInt16LE(packet, 80) / 100.0;
            double rotation_rate_y = getInt16LE(packet, 82) / 100.0;
            double rotation_rate_z = getInt16LE(packet, 84) / 100.0;

            // Convert gyro axes to match mobile app (negate Y and X)
            rotation_rate_y = -rotation_rate_y;
            rotation_rate_x = -rotation_rate_x;

            // Copied so later writes into the caller's array, such as a reused receive buffer,
            // cannot change the raw bytes stored in the result.
            byte[] packetCopy = Arrays.copyOf(packet, packet.length);

            return new RaceBoxData(iTOW, year, month, day, hour, minute, second, validity,
                    fix_status, fix_status_flags, num_sv, longitude, latitude, wgs_altitude,
                    msl_altitude, horizontal_accuracy, vertical_accuracy, speed, heading,
                    speed_accuracy, heading_accuracy, pdop, battery_level, g_force_x, g_force_y,
                    g_force_z, rotation_rate_x, rotation_rate_y, rotation_rate_z, packetCopy);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extract complete packets from buffer; returns pair of (packets, remaining).
     */
    public Pair<List<byte[]>, byte[]> extractPackets(byte[] buffer) {
        List<byte[]> packets = new ArrayList<>();
        int pos = 0;

        // Stops one byte before the end, because each test reads both pos and pos + 1.
        while (pos < buffer.length - 1) {
            // Find start of packet
            if (buffer[pos] == SYNC_BYTE_1 && buffer[pos + 1] == SYNC_BYTE_2) {
                // The header is not fully buffered yet. Breaking here keeps the bytes from pos
                // onward as remaining, so the frame can complete once more data arrives.
                if (pos + HEADER_SIZE > buffer.length) break;

                int payloadLength = getUInt16LE(buffer, pos + 4);
                int totalLength = HEADER_SIZE + payloadLength + CHECKSUM_SIZE;

                // A length above 504 is treated as a false sync match: only the two sync bytes are
                // skipped and scanning goes on.
                if (payloadLength > 504) { pos += 2; continue; }
                // The frame is still incomplete, so it is left in remaining rather than parsed.
                if (pos + totalLength > buffer.length) break;

                byte[] packet = Arrays.copyOfRange(buffer, pos, pos + totalLength);

                // A frame that fails its checksum is dropped but still skipped whole, so its bytes
                // are not rescanned for another sync pair.
                if (validateChecksum(packet)) packets.add(packet);

                pos += totalLength;
            } else {
                // Bytes before a sync pair are discarded.
                pos++;
            }
        }

        // For a 100-byte buffer holding one valid 88-byte frame followed by 12 bytes that start B5
        // 62 with length 80, the result is one packet plus those 12 bytes. If the loop ends on the
        // last byte, that single byte is kept, since it may be the first sync byte.
        byte[] remaining = pos < buffer.length
            ? Arrays.copyOfRange(buffer, pos, buffer.length)
            : new byte[0];

        return new Pair<>(packets, remaining);
    }

}
