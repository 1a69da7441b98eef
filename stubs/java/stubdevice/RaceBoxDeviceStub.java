// A stand-in RaceBox device under Robolectric's Bluetooth shadows. A BLE scan finds it by its
// RaceBox name; connecting to it gives a GATT link with the Nordic UART service; once the client
// enables notifications it sends 88-byte RaceBox data frames (25 Hz) that it encodes itself from
// stubs/racebox-sample.csv, split into 20-byte notifications.
package stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class RaceBoxDeviceStub {
    public static final String NAME = "RaceBox Mini 1234567";
    public static final String ADDRESS = "C8:2E:18:5A:3B:01";
    public static final String DEFAULT_SAMPLE = "stubs/racebox-sample.csv";
    public static final int FRAME_MS = 40;
    /** Default ATT MTU 23 less the 3-byte notification header. */
    public static final int CHUNK = 20;

    static final UUID NUS_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID NUS_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID NUS_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // iTow counts from Sunday 00:00 of the GPS week; this is the week the sample is dated in.
    static final LocalDateTime WEEK_START = LocalDateTime.of(2025, 6, 1, 0, 0);
    static final long WEEK_MS = 7L * 24 * 3600 * 1000;

    // Sample columns, in the order of the file's header.
    static final String[] COLUMNS = {"itow_ms", "lat_deg", "lon_deg", "alt_m", "speed_kmh",
        "heading_deg", "accel_x_g", "accel_y_g", "accel_z_g", "gyro_x_dps", "gyro_y_dps",
        "gyro_z_dps", "fix_type", "satellites", "battery_pct"};
    static final int ITOW = 0, LAT = 1, LON = 2, ALT = 3, SPEED = 4, HEADING = 5, AX = 6,
        GX = 9, FIX = 12, SATS = 13, BATTERY = 14;

    private final List<double[]> keyframes;
    private final long periodMs;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;
    private int next;
    private Runnable streaming;

    private RaceBoxDeviceStub(BluetoothDevice device, List<double[]> keyframes) {
        this.device = device;
        this.keyframes = keyframes;
        double[] first = keyframes.get(0), last = keyframes.get(keyframes.size() - 1);
        periodMs = (long) (last[ITOW] - first[ITOW]) + FRAME_MS;
    }

    /** Installs the device with the sample at {@link #DEFAULT_SAMPLE} (from the working directory). */
    public static RaceBoxDeviceStub install(Context context) {
        return install(context, Paths.get(System.getProperty("racebox.sample", DEFAULT_SAMPLE)));
    }

    /** Turns Bluetooth on, and makes the device answer scans and connections. */
    public static RaceBoxDeviceStub install(Context context, Path sample) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        RaceBoxDeviceStub stub = new RaceBoxDeviceStub(device, readSample(sample));
        shadowOf(device).setGattConnectionInterceptor(stub::onNewGatt);

        // Advertising data: flags, then the complete local name.
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer adv = ByteBuffer.allocate(5 + name.length);
        adv.put(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09}).put(name);
        ScanRecord record = ScanRecord.parseFromBytes(adv.array());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
            new ScanResult(device, record, -58, SystemClock.elapsedRealtimeNanos()));
        return stub;
    }

    static List<double[]> readSample(Path sample) {
        try {
            List<String> lines = Files.readAllLines(sample, StandardCharsets.UTF_8);
            List<String> header = Arrays.asList(lines.get(0).trim().split(","));
            int[] index = new int[COLUMNS.length];
            for (int c = 0; c < COLUMNS.length; c++) {
                index[c] = header.indexOf(COLUMNS[c]);
                if (index[c] < 0) throw new IllegalArgumentException(sample + ": no column " + COLUMNS[c]);
            }
            List<double[]> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                if (line.isBlank()) continue;
                String[] cells = line.trim().split(",");
                double[] row = new double[COLUMNS.length];
                for (int c = 0; c < COLUMNS.length; c++) row[c] = Double.parseDouble(cells[index[c]]);
                rows.add(row);
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public BluetoothDevice getDevice() { return device; }

    public String getAddress() { return ADDRESS; }

    /** Frames in one pass over the sample; it then starts again with iTow running on. */
    public int framesPerLoop() { return (int) (periodMs / FRAME_MS); }

    /** Index of the next frame to send; 0 is the sample's first line. */
    public int getNextIndex() { return next; }

    /** True once a client has connected and written ENABLE_NOTIFICATION_VALUE to the CCCD. */
    public boolean isNotifying() {
        return gatt != null && shadowOf(gatt).isConnected()
            && Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        BluetoothGattService service =
            new BluetoothGattService(NUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic txChar = new BluetoothGattCharacteristic(NUS_TX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        txChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(txChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(NUS_RX,
            BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(txChar);
        gatt = newGatt;
        tx = txChar;
        // The link comes up after connectGatt has returned, as on a device.
        main.post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** Sends the next frame; false (and nothing sent) while no client is notified. */
    public boolean sendNextFrame() {
        return send(frame(next));
    }

    /** Sends up to n frames; returns how many were sent. */
    public int sendFrames(int n) {
        int sent = 0;
        while (sent < n && sendNextFrame()) sent++;
        return sent;
    }

    /** Sends one pass over the whole sample. */
    public int sendAll() {
        return sendFrames(framesPerLoop());
    }

    /** Sends the next frame with its checksum broken; a client must drop it. */
    public boolean sendCorruptFrame() {
        byte[] frame = frame(next);
        frame[frame.length - 1] ^= 0x5A;
        return send(frame);
    }

    /** Sends a frame every 1000/hz ms of main-looper time until {@link #stop()}. */
    public void start(int hz) {
        stop();
        streaming = new Runnable() {
            @Override public void run() {
                sendNextFrame();
                main.postDelayed(this, 1000 / hz);
            }
        };
        main.post(streaming);
    }

    public void stop() {
        if (streaming != null) main.removeCallbacks(streaming);
        streaming = null;
    }

    @SuppressWarnings("deprecation")
    private boolean send(byte[] frame) {
        if (!isNotifying()) return false;
        next++;
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        for (int i = 0; i < frame.length; i += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK));
            // As the stack does: the value is set on the characteristic, and from API 33 the
            // callback with the value is the one called.
            tx.setValue(chunk);
            if (Build.VERSION.SDK_INT >= 33) callback.onCharacteristicChanged(gatt, tx, chunk);
            else callback.onCharacteristicChanged(gatt, tx);
        }
        return true;
    }

    /**
     * The values of frame {@code index}: the sample's lines are keyframes, and frames between two
     * lines are interpolated linearly (fix, satellites and battery are held from the earlier line).
     * Layout as in {@link #COLUMNS}.
     */
    public double[] values(int index) {
        long loop = (long) index * FRAME_MS / periodMs;
        double t = keyframes.get(0)[ITOW] + (long) index * FRAME_MS - loop * periodMs;
        int k = 0;
        while (k + 1 < keyframes.size() && keyframes.get(k + 1)[ITOW] <= t) k++;
        double[] a = keyframes.get(k);
        double[] b = k + 1 < keyframes.size() ? keyframes.get(k + 1) : a;
        double f = b == a ? 0 : (t - a[ITOW]) / (b[ITOW] - a[ITOW]);
        double[] v = a.clone();
        for (int c = LAT; c < FIX; c++) v[c] = a[c] + f * (b[c] - a[c]);
        v[ITOW] = (t + loop * periodMs) % WEEK_MS;
        return v;
    }

    /** Encodes frame {@code index}: the inverse of RaceBoxProtocol.parsePacket, checksum included. */
    public byte[] frame(int index) {
        double[] v = values(index);
        ByteBuffer p = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        p.put((byte) 0xB5).put((byte) 0x62).put((byte) 0xFF).put((byte) 0x01).putShort((short) 80);
        long itow = (long) v[ITOW];
        LocalDateTime utc = WEEK_START.plusNanos(itow * 1_000_000L);
        p.putInt(6, (int) itow);
        p.putShort(10, (short) utc.getYear());
        p.put(12, (byte) utc.getMonthValue()).put(13, (byte) utc.getDayOfMonth())
            .put(14, (byte) utc.getHour()).put(15, (byte) utc.getMinute())
            .put(16, (byte) utc.getSecond());
        p.put(17, (byte) 0x07);                       // date, time valid and fully resolved
        int fix = (int) v[FIX];
        p.put(26, (byte) fix);
        p.put(27, (byte) (fix >= 2 ? 0x01 : 0x00));   // gnssFixOK
        p.put(29, (byte) v[SATS]);
        p.putInt(30, (int) Math.round(v[LON] * 1e7));
        p.putInt(34, (int) Math.round(v[LAT] * 1e7));
        p.putInt(38, (int) Math.round(v[ALT] * 1000)); // WGS altitude, mm
        p.putInt(42, (int) Math.round(v[ALT] * 1000)); // MSL height, mm
        p.putInt(46, 800);                             // horizontal accuracy, mm
        p.putInt(50, 1200);                            // vertical accuracy, mm
        p.putInt(54, (int) Math.round(v[SPEED] / 3.6 * 1000));   // mm/s
        p.putInt(58, (int) Math.round(v[HEADING] * 1e5));
        p.putInt(62, 150);                             // speed accuracy, mm/s
        p.putInt(66, (int) Math.round(0.5 * 1e5));     // heading accuracy, deg
        p.putShort(70, (short) 120);                   // PDOP 1.20
        p.put(73, (byte) v[BATTERY]);
        for (int i = 0; i < 3; i++) p.putShort(74 + 2 * i, (short) Math.round(v[AX + i] * 1000));
        // The device's gyro X and Y (offsets 80, 82) are the negatives of the sample's axes.
        p.putShort(80, (short) Math.round(-v[GX] * 100));
        p.putShort(82, (short) Math.round(-v[GX + 1] * 100));
        p.putShort(84, (short) Math.round(v[GX + 2] * 100));
        byte[] frame = p.array();
        int ckA = 0, ckB = 0;
        for (int i = 2; i < 86; i++) {
            ckA = (ckA + (frame[i] & 0xFF)) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }
        frame[86] = (byte) ckA;
        frame[87] = (byte) ckB;
        return frame;
    }
}
