package com.example.scaler;

import android.content.Context;
import android.util.Log;

import com.example.data.St_Dialog06;
import com.example.data.St_Plu;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Driver of a weighing scale on a serial port, read with plain file I/O on the device path.
 *
 * Scale to host, several times a second, a weight frame of 17 bytes:
 * SOH, status, net weight (7 ASCII chars, kg), tare (6 ASCII chars, kg), BCC, ETX.
 * The status is 0x40 plus the STATUS_* bits; BCC is the XOR of the bytes from status to tare.
 * Host to scale: SOH 'T' ETX (tare; 'M' in multiple-tare mode), SOH 'P' ETX and SOH 'E' ETX
 * (enter and leave PLU programming), each answered by ACK or NAK; PLU frames of 11 bytes,
 * STX, command ('U' read, 'w' write), 0xF9, index (3 bytes), price in fen (4 bytes), BCC of
 * bytes 1..9. A read is answered with the same frame carrying the price, a write with ACK.
 * Numbers are big-endian.
 */
public class AclasScaler {
    private static final String TAG = "AclasScaler";
    private static final byte SOH = 0x01, STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
    private static final int WEIGHT_FRAME_LEN = 17;
    private static final int PLU_FRAME_LEN = 11;
    static final int STATUS_STABLE = 1, STATUS_OVERLOAD = 2, STATUS_TARE = 4, STATUS_ZERO = 8;
    /** onError code: the port could not be opened. */
    public static final int ERROR_OPEN = 1;

    public interface AclasScalerListener {
        void onError(int code, String error);

        void onDisConnected();

        void onConnected();

        void onRcvData(WeightInfoNew win);

        void onUpdateProcess(int nStep, int nTotal);
    }

    /** Listeners of frames other transports of the SDK push; this serial protocol has none. */
    interface ExtraDataListener {
        void onRcvData(byte[] data);
    }

    interface DialogListener {
        void onRecvMsg(St_Dialog06 msg);
    }

    /** A weight frame as decoded, before its status is split into flags. */
    public static class WeightInfo {
        int status;
        float netWeight;
        float tareWeight;
    }

    public class WeightInfoNew {
        /** kg */
        public float netWeight;
        /** kg */
        public float tareWeight;
        public boolean isStable;
        public boolean isOverWeight;
        public boolean isTare;
        public boolean isZeroMode;
        private boolean hasReading;

        public void init() {
            set(0f, 0f, false, false, false, false);
            hasReading = false;
        }

        /** Takes the other reading; true when it differs from this one or this one held none. */
        public boolean setData(WeightInfoNew o) {
            return set(o.netWeight, o.tareWeight, o.isStable, o.isOverWeight, o.isTare, o.isZeroMode);
        }

        boolean setData(WeightInfo raw) {
            int s = raw.status;
            return set(raw.netWeight, raw.tareWeight, (s & STATUS_STABLE) != 0, (s & STATUS_OVERLOAD) != 0,
                    (s & STATUS_TARE) != 0, (s & STATUS_ZERO) != 0);
        }

        private boolean set(float net, float tare, boolean stable, boolean over, boolean tared, boolean zero) {
            boolean changed = !hasReading || net != netWeight || tare != tareWeight || stable != isStable
                    || over != isOverWeight || tared != isTare || zero != isZeroMode;
            netWeight = net;
            tareWeight = tare;
            isStable = stable;
            isOverWeight = over;
            isTare = tared;
            isZeroMode = zero;
            hasReading = true;
            return changed;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%.3f", netWeight);
        }
    }

    /** The serial device; a pty or a port whose line settings are already made. */
    final class SerialPort {
        private final FileInputStream in;
        private final FileOutputStream out;
        private boolean lost;

        SerialPort(String path) throws IOException {
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
        }

        /** Bytes read, 0 when none came within timeoutMs, -1 when the device is gone. */
        int readData(byte[] buf, int maxLen, int timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (true) {
                    int n = in.available();
                    if (n > 0) {
                        return in.read(buf, 0, Math.min(n, maxLen));
                    }
                    if (System.currentTimeMillis() >= end) {
                        return 0;
                    }
                    Thread.sleep(2);
                }
            } catch (InterruptedException e) {
                return 0;
            } catch (IOException e) {
                if (!lost) {
                    lost = true;
                    linkLost(this, e);
                }
                return -1;
            }
        }

        boolean write(byte[] data) {
            try {
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                logError("write: " + e);
                return false;
            }
        }

        void close() {
            try {
                in.close();
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    final AclasScalerListener weightListener;
    ExtraDataListener extraDataListener;
    DialogListener dialogListener;
    final byte[] extraData = new byte[0];
    final byte[] recvCache = new byte[1024];
    final WeightInfoNew lastWeightInfo = new WeightInfoNew();
    volatile SerialPort port;
    private volatile ScaleReceiver receiver;
    boolean extendedMode;
    int protocolState = -1;
    boolean tareFlag;
    boolean zeroAfterTare;
    private volatile boolean connected;
    private boolean log;
    private boolean mulTare;
    private volatile int answerTimeoutMs = 500;
    private int generation;
    private final Object commandLock = new Object();
    // Opens ports, handles drops and runs the PLU transfers, one at a time.
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    /** nReconnect and context are not needed: the caller reconnects by itself. */
    public AclasScaler(int nReconnect, Context context, AclasScalerListener listener) {
        this.weightListener = listener;
    }

    public void setLog(boolean on) {
        log = on;
    }

    public void AclasSetMulTare(boolean on) {
        mulTare = on;
    }

    /** True while a port is open, whether or not a scale has answered on it yet. */
    public boolean AclasIsConnect() {
        return port != null;
    }

    /**
     * Opens the port in the background and reads it; onConnected follows the first valid weight
     * frame. A pty has no baud rate; timeoutMs bounds the wait for each command's answer.
     */
    public void AclasConnect(String path, int baud, int timeoutMs) {
        final int gen;
        synchronized (this) {
            gen = ++generation;
            answerTimeoutMs = timeoutMs;
        }
        worker.execute(() -> open(path, gen));
    }

    public synchronized void AclasDisconnect() {
        generation++;
        close();
    }

    /** Tares and waits for the scale's ACK. */
    public boolean AclasTare() {
        return isAck(sendAndReceive(this, 1, new byte[]{SOH, (byte) (mulTare ? 'M' : 'T'), ETX}));
    }

    /** Reads the price of each PLU (by m_iIndex) into its m_iPrice. */
    public Future<Boolean> AclasQueryPrice(ArrayList<St_Plu> plus) {
        return worker.submit(new PriceQueryTask(this, plus));
    }

    /** Writes each PLU's m_iPrice into the scale. */
    public Future<Boolean> AclasSendPrice(ArrayList<St_Plu> plus) {
        return worker.submit(new PriceSendTask(this, plus));
    }

    private void open(String path, int gen) {
        SerialPort p;
        try {
            p = new SerialPort(path);
        } catch (IOException e) {
            logError("open " + path + ": " + e);
            if (weightListener != null) {
                weightListener.onError(ERROR_OPEN, e.toString());
            }
            return;
        }
        synchronized (this) {
            if (gen != generation) {
                p.close();
                return;
            }
            close();
            port = p;
            receiver = new ScaleReceiver(this);
            receiver.start();
        }
    }

    private synchronized void close() {
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }
        if (port != null) {
            port.close();
            port = null;
        }
        connected = false;
    }

    private void linkLost(SerialPort p, IOException e) {
        logError("link lost: " + e);
        worker.execute(() -> {
            boolean wasConnected;
            synchronized (this) {
                if (port != p) {
                    return;
                }
                wasConnected = connected;
                close();
            }
            if (wasConnected && weightListener != null) {
                weightListener.onDisConnected();
            }
        });
    }

    /**
     * Finds one frame in src. The frame goes to dst, followed by the count of bytes skipped before
     * it and its own length; returns its length + 2, or 0 while no whole frame is there.
     */
    int parseHecrNew(byte[] src, int srcLen, byte[] dst, int dstCap) {
        for (int i = 0; i < srcLen && i < 256; i++) {
            byte b = src[i];
            int n = b == ACK || b == NAK ? 1 : b == SOH ? WEIGHT_FRAME_LEN : b == STX ? PLU_FRAME_LEN : 0;
            if (n == 0) {
                continue;
            }
            if (i + n > srcLen) {
                return 0;
            }
            boolean valid = n == 1
                    || (b == SOH && src[i + n - 1] == ETX && calcChecksum(src, i + 1, n - 3) == src[i + n - 2])
                    || (b == STX && calcChecksum(src, i + 1, n - 2) == src[i + n - 1]);
            if (!valid || n + 2 > dstCap) {
                continue;
            }
            System.arraycopy(src, i, dst, 0, n);
            dst[n] = (byte) i;
            dst[n + 1] = (byte) n;
            return n + 2;
        }
        return 0;
    }

    /** 0 when frame is a weight frame, decoded into out; the first one reports onConnected. */
    int getWeightNew(byte[] frame, int len, WeightInfo out) {
        if (len != WEIGHT_FRAME_LEN || frame[0] != SOH) {
            return -1;
        }
        try {
            out.netWeight = Float.parseFloat(new String(frame, 2, 7, StandardCharsets.US_ASCII).trim());
            out.tareWeight = Float.parseFloat(new String(frame, 9, 6, StandardCharsets.US_ASCII).trim());
        } catch (NumberFormatException e) {
            return -2;
        }
        out.status = frame[1];
        if (!connected) {
            connected = true;
            if (weightListener != null) {
                weightListener.onConnected();
            }
        }
        return 0;
    }

    /** This protocol needs no keep-alive. */
    boolean isSyncNeeded() {
        return false;
    }

    /**
     * The steps of a PLU transfer: 0 checks a scale answers, 1 enters programming, 3 sends one
     * PLU frame, 2 leaves programming; each but 0 needs the scale's ACK.
     */
    boolean transferStep(int step, byte[] data) {
        switch (step) {
            case 0:
                return connected;
            case 1:
                return isAck(sendAndReceive(this, 1, new byte[]{SOH, 'P', ETX}));
            case 2:
                return isAck(sendAndReceive(this, 1, new byte[]{SOH, 'E', ETX}));
            case 3:
                return isAck(sendAndReceive(this, 1, data));
            default:
                return false;
        }
    }

    /** XOR of count bytes from start. */
    byte calcChecksum(byte[] buf, int start, int count) {
        byte x = 0;
        for (int i = start; i < start + count; i++) {
            x ^= buf[i];
        }
        return x;
    }

    void logDebug(String msg) {
        if (log) {
            Log.d(TAG, msg);
        }
    }

    void logError(String msg) {
        Log.e(TAG, msg);
    }

    private static boolean isAck(byte[] answer) {
        return answer != null && answer.length > 0 && answer[0] == ACK;
    }

    static String bytesToHexString(byte[] buf, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < buf.length; i++) {
            sb.append(String.format("%02X ", buf[i]));
        }
        return sb.toString();
    }

    static Integer byteToInteger(AclasScaler s, byte b) {
        return b & 0xFF;
    }

    static void setExtendedMode(AclasScaler s, boolean on) {
        s.extendedMode = on;
    }

    static void handleStatusFrame(AclasScaler s, byte[] frame, int len) {
        logHex(s, "status ", frame, len);
    }

    static boolean parseExtraData(AclasScaler s, byte[] frame, byte[] out) {
        return false;
    }

    static void logHex(AclasScaler s, String prefix, byte[] buf, int len) {
        s.logDebug(prefix + bytesToHexString(buf, len));
    }

    /** A PLU frame for index and price, or null when they do not fit it. */
    static byte[] buildPluCommand(AclasScaler s, byte cmd, byte sub, int index, int price) {
        if (index < 1 || index > 0xFFFFFF || price < 0) {
            return null;
        }
        byte[] f = {STX, cmd, sub, (byte) (index >> 16), (byte) (index >> 8), (byte) index,
                (byte) (price >> 24), (byte) (price >> 16), (byte) (price >> 8), (byte) price, 0};
        f[10] = s.calcChecksum(f, 1, 9);
        return f;
    }

    /** Sends cmd and returns the answer, trying up to tries times; null when none came. */
    static byte[] sendAndReceive(AclasScaler s, int tries, byte[] cmd) {
        synchronized (s.commandLock) {
            for (int i = 0; i < tries; i++) {
                ScaleReceiver r = s.receiver;
                SerialPort p = s.port;
                if (r == null || p == null) {
                    return null;
                }
                r.reset();
                if (!p.write(cmd)) {
                    return null;
                }
                byte[] answer = r.receive(s.answerTimeoutMs);
                if (answer != null) {
                    return answer;
                }
            }
            return null;
        }
    }

    static int readInt(AclasScaler s, byte[] buf, int off, int len) {
        int v = 0;
        for (int i = off; i < off + len; i++) {
            v = (v << 8) | (buf[i] & 0xFF);
        }
        return v;
    }
}
