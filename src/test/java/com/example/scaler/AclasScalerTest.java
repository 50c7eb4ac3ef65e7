/*
 * Drives AclasScaler against a Python scale simulator that is started for each test and prints the
 * serial port path it opened. Listener callbacks become strings on one blocking queue and copied
 * readings on another, so tests can wait with timeouts for events from the scaler's threads. The
 * last two tests call the frame parser and the change detection directly and do not use the
 * simulator.
 */
package com.example.scaler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.data.St_Plu;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs AclasScaler as MainActivity joins it, against the scale simulator in stubs/scale. */
@RunWith(RobolectricTestRunner.class)
public class AclasScalerTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<AclasScaler.WeightInfoNew> readings = new LinkedBlockingQueue<>();
    private Process sim;
    private OutputStream simIn;
    private String simPath;
    private AclasScaler scaler;

    @Before
    public void startSimulator() throws IOException {
        // Each test gets its own simulator. Its stderr goes to the test output, and loads are fed
        // to it through simIn.
        sim = new ProcessBuilder("python3", "stubs/scale/scale_sim.py")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the simulator prints the path of its port, which connect() then opens.
        simPath = new BufferedReader(new InputStreamReader(sim.getInputStream())).readLine();
        simIn = sim.getOutputStream();
        scaler = new AclasScaler(0, RuntimeEnvironment.getApplication(), new AclasScaler.AclasScalerListener() {
            @Override
            public void onError(int code, String error) {
                events.add("error " + code);
            }

            @Override
            public void onDisConnected() {
                events.add("disconnected");
            }

            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onRcvData(AclasScaler.WeightInfoNew win) {
                // A copy is queued, so a test checks each reading as it was at the callback.
                // WeightInfoNew is an inner class, so building one needs the scaler instance.
                AclasScaler.WeightInfoNew copy = scaler.new WeightInfoNew();
                copy.setData(win);
                readings.add(copy);
            }

            @Override
            public void onUpdateProcess(int nStep, int nTotal) {
            }
        });
        scaler.setLog(false);
        // Multi-tare starts off, so a second tare on a tared pan is refused until a test turns it
        // on.
        scaler.AclasSetMulTare(false);
    }

    @After
    public void stopSimulator() {
        scaler.AclasDisconnect();
        sim.destroy();
    }

    private void connect() throws InterruptedException {
        // The 2500 ms poll gives the connect attempt time. On a timeout, poll returns null and the
        // equality check fails.
        scaler.AclasConnect(simPath, 9600, 500);
        assertEquals("connected", events.poll(2500, TimeUnit.MILLISECONDS));
    }

    private void place(String kg) throws IOException {
        // The simulator reads one command per line on stdin; for example, "w 1.25" sets the load
        // to 1.25 kg.
        simIn.write(("w " + kg + "\n").getBytes());
        simIn.flush();
    }

    private AclasScaler.WeightInfoNew await(Predicate<AclasScaler.WeightInfoNew> wanted) throws InterruptedException {
        // Readings that do not match are dropped, so a wanted reading must come after the ones a
        // test already took. With no match within 5 s, the test fails.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            AclasScaler.WeightInfoNew w = readings.poll(100, TimeUnit.MILLISECONDS);
            if (w != null && wanted.test(w)) {
                return w;
            }
        }
        throw new AssertionError("no such reading");
    }

    @Test
    public void connectsOnlyWhereAScaleAnswers() throws Exception {
        // A path that cannot be opened is reported as ERROR_OPEN through onError.
        scaler.AclasConnect("/nonexistent/ttyScale", 9600, 500);
        assertEquals("error " + AclasScaler.ERROR_OPEN, events.poll(2500, TimeUnit.MILLISECONDS));
        // /dev/null opens, so AclasIsConnect is true, yet no connected event arrives within 700 ms
        // because no scale answers.
        scaler.AclasConnect("/dev/null", 9600, 500);
        assertNull(events.poll(700, TimeUnit.MILLISECONDS));
        assertTrue(scaler.AclasIsConnect());
        connect();
    }

    @Test
    public void liveWeightReachesTheListener() throws Exception {
        connect();
        place("1.25");
        // The first positive reading is unstable. The stable one follows at exactly 1.25f and
        // prints with three decimals.
        await(w -> !w.isStable && w.netWeight > 0);
        AclasScaler.WeightInfoNew w = await(x -> x.isStable && x.netWeight == 1.25f);
        assertEquals("1.250", w.toString());
        assertFalse(w.isOverWeight);
        place("16");
        await(x -> x.isOverWeight);
    }

    @Test
    public void tareIsAckedAndShownAndASecondOneNeedsMultiTare() throws Exception {
        connect();
        place("0.3");
        await(w -> w.isStable && w.netWeight == 0.3f);
        // Taring a stable 0.3 kg load gives a reading with 0.3 as tare, 0 net, and zero mode set.
        assertTrue(scaler.AclasTare());
        AclasScaler.WeightInfoNew tared = await(x -> x.isTare);
        assertEquals(0.3f, tared.tareWeight, 0f);
        assertEquals(0f, tared.netWeight, 0f);
        assertTrue(tared.isZeroMode);
        place("0.8");
        // With 0.3 kg tared, a 0.8 kg load reads 0.8 - 0.3 = 0.5 net.
        await(w -> w.isStable && w.netWeight == 0.5f);
        // A second tare is refused while multi-tare is off. Once it is on, the tare is accepted
        // and becomes the full 0.8 kg.
        assertFalse(scaler.AclasTare());
        scaler.AclasSetMulTare(true);
        assertTrue(scaler.AclasTare());
        await(w -> w.tareWeight == 0.8f);
    }

    @Test
    public void disconnectReleasesThePortAndADropIsReported() throws Exception {
        connect();
        scaler.AclasDisconnect();
        assertFalse(scaler.AclasIsConnect());
        // Connecting again on the same path after the disconnect shows that the port was released.
        connect();
        // Killing the simulator cuts the port. The scaler must report the drop within 3 s and must
        // stop counting itself connected.
        sim.destroy();
        assertEquals("disconnected", events.poll(3000, TimeUnit.MILLISECONDS));
        assertFalse(scaler.AclasIsConnect());
    }

    @Test
    public void pluPricesAreWrittenAndReadBack() throws Exception {
        connect();
        ArrayList<St_Plu> send = new ArrayList<>();
        send.add(plu(1, 999));
        send.add(plu(7, 350));
        // Both calls return futures, and each is waited on for up to 5 s.
        assertTrue(scaler.AclasSendPrice(send).get(5, TimeUnit.SECONDS));
        ArrayList<St_Plu> query = new ArrayList<>();
        query.add(plu(1, 0));
        query.add(plu(7, 0));
        query.add(plu(2, 0));
        // The query writes prices into the St_Plu objects it was given. PLU 2 was never sent, so
        // 590 is the price the simulator already holds.
        assertTrue(scaler.AclasQueryPrice(query).get(5, TimeUnit.SECONDS));
        assertEquals(999, query.get(0).m_iPrice);
        assertEquals(350, query.get(1).m_iPrice);
        assertEquals(590, query.get(2).m_iPrice);
    }

    private static St_Plu plu(int index, int price) {
        St_Plu p = new St_Plu();
        p.m_iIndex = index;
        p.m_iPrice = price;
        return p;
    }

    @Test
    public void framesAreFoundPastNoiseAndBadChecksums() {
        // In this well-formed frame, the weight text "  1.250" sits at bytes 2 to 8, and index 15
        // holds the checksum from the scaler's own calcChecksum.
        byte[] frame = {1, 0x41, ' ', ' ', '1', '.', '2', '5', '0', ' ', '0', '.', '0', '0', '0', 0, 3};
        frame[15] = scaler.calcChecksum(frame, 1, 14);
        byte[] bad = frame.clone();
        // Changing this byte turns "1.250" into "2.250" without updating the checksum, so this
        // frame must be rejected.
        bad[4] = '2';
        // src holds one noise byte, then the bad frame at 1 to 17, then the good frame at 18 to
        // 34.
        byte[] src = new byte[64];
        src[0] = 'x';
        System.arraycopy(bad, 0, src, 1, 17);
        System.arraycopy(frame, 0, src, 18, 17);
        byte[] dst = new byte[64];
        // With 30 bytes the good frame is cut off at index 29 and the bad one is refused, so
        // nothing is found. With 35 bytes the whole good frame is present.
        assertEquals(0, scaler.parseHecrNew(src, 30, dst, dst.length));
        assertEquals(19, scaler.parseHecrNew(src, 35, dst, dst.length));
        assertEquals(18, dst[17]);
        assertEquals(17, dst[18]);
        AclasScaler.WeightInfo raw = new AclasScaler.WeightInfo();
        // Reading the found frame gives 1.25 kg, which shows the corrupted "2.250" frame was
        // skipped.
        assertEquals(0, scaler.getWeightNew(dst, 17, raw));
        assertEquals(1.25f, raw.netWeight, 0f);
    }

    @Test
    public void weightInfoReportsOnlyChangesAndAFirstReadingAfterInit() {
        AclasScaler.WeightInfoNew shown = scaler.new WeightInfoNew();
        AclasScaler.WeightInfoNew zero = scaler.new WeightInfoNew();
        // setData reports a change. It returns true for the first reading into a fresh object,
        // false for the same values again, true again after init(), and true when only isStable
        // flips.
        assertTrue(shown.setData(zero));
        assertFalse(shown.setData(zero));
        shown.init();
        assertTrue(shown.setData(zero));
        zero.isStable = true;
        assertTrue(shown.setData(zero));
    }
}
