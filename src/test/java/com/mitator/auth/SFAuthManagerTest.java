/*
 * Drives SFAuthManager's licence check, activation, deactivation and store fix-up against a
 * VendorCloudServer started once per class. Tests inspect requests per endpoint with
 * cloud.received(path). Before each test the singleton, AppContextHolder.context and AiCorePrefs'
 * static instance map are cleared, so manager() builds a fresh manager on the current application
 * context. Licence text is written to ImageProc's outer licence path, and ImageProc's deactivated
 * flag remembers a wiped licence across checks.
 */
package com.mitator.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.mitator.auth.bean.SFAuthInfo;
import com.mitator.auth.utils.AiCorePrefs;
import com.mitator.auth.utils.MobileUtils;
import com.mitator.auth.utils.SFUtils;
import com.mitator.check.jni.ImageProc;
import com.mitator.saas.fresh.response.LicenseNoBean;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import vendorcloud.TestCloud;
import vendorcloud.VendorCloudServer;

@RunWith(RobolectricTestRunner.class)
public class SFAuthManagerTest {
    private static VendorCloudServer cloud;
    private Context context;

    @BeforeClass
    public static void startCloud() {
        // One server serves the whole class, so request logs build up across tests; tests count
        // before acting or take the last request.
        cloud = TestCloud.server();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without this, getInstance would hand back the previous test's manager.
        setStatic(SFAuthManager.class, "instance", null);
        AppContextHolder.context = null;
        // AiCorePrefs caches instances in a private static map, reached by reflection and emptied.
        Field prefs = AiCorePrefs.class.getDeclaredField("instances");
        prefs.setAccessible(true);
        ((Map<?, ?>) prefs.get(null)).clear();
        // the legacy licence place on the host must not feed the restore step
        assertFalse(new File("/sdcard/.mitator/a.dat").exists());
    }

    /**
     * Sets a static field by reflection, private ones included.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Every manager gets the same appAuth, productNo and productVersion; only the licence number
     * varies per test.
     */
    private SFAuthManager manager(String licenseNo) {
        SFAuthManager manager = SFAuthManager.getInstance(context);
        SFAuthInfo info = new SFAuthInfo();
        info.appAuth = "app-key";
        info.productNo = "31000";
        info.productVersion = "1.0";
        info.licenseNo = licenseNo;
        manager.setAuthInfo(info);
        return manager;
    }

    private void writeLicence(String text) {
        // Writes licence text at the path the licence check reads.
        SFUtils.write2File(context, text, ImageProc.getLicenseInfoFilePathOuter(context));
    }

    private int serverChecks() {
        // Number of device/check requests the server has received so far.
        return cloud.received("device/check").size();
    }

    @Test
    public void checkLicenseAsksTheServerThenTheLocalCheckDecides() {
        int before = serverChecks();
        // With an empty licence number, the check makes exactly one server request.
        assertEquals(SFAuthErrorCode.LICENSE_NOT_ACTIVATED, manager("").checkLicense());
        assertEquals(before + 1, serverChecks());
        // the server does not know this licence: the local licence is wiped and flagged
        assertTrue(ImageProc.isDeActivated(context));
        // from then on the flag answers without the server
        assertEquals(SFAuthErrorCode.LICENSE_NOT_ACTIVATED, manager("").checkLicense());
        // Still one request: the second answer came from the deactivated flag.
        assertEquals(before + 1, serverChecks());
    }

    @Test
    public void unreachableServerFailsOpenAndTheLocalFileDecides() {
        SFAuthManager manager = SFAuthManager.getInstance(context);
        SFAuthInfo info = new SFAuthInfo();
        info.appAuth = "app-key";
        info.productNo = "31000";
        // Nothing listens on loopback port 1, so every server request fails to connect.
        info.authIp = "http://127.0.0.1:1/";
        manager.setAuthInfo(info);
        // Expiry 20000101 has passed, so the local file yields LICENSE_EXPIRED, and with no server
        // answer the flag stays unset.
        writeLicence("licenseNo=L-OFF\nexpirationDay=20000101\n");
        assertEquals(SFAuthErrorCode.LICENSE_EXPIRED, manager.checkLicense());
        assertFalse(ImageProc.isDeActivated(context));
    }

    @Test
    public void trialLicenceIsCheckedLocallyOnly() {
        int before = serverChecks();
        // TRIL- licences are judged locally: a past expiry gives EXPIRED, a future one still gives
        // INVALID, and the check count is unchanged.
        writeLicence("licenseNo=TRIL-0A1B-2C3D-4E\nexpirationDay=20000101\n");
        assertEquals(SFAuthErrorCode.LICENSE_EXPIRED, manager("").checkLicense());
        writeLicence("licenseNo=TRIL-0A1B-2C3D-4E\nexpirationDay=20991231\n");
        assertEquals(SFAuthErrorCode.LICENSE_INVALID, manager("").checkLicense());
        assertEquals(before, serverChecks());
    }

    @Test
    public void licenceDeactivatedOnTheServerIsWipedAndReported() {
        // Deactivation posts the remark as "remark", then deletes the licence file and sets the
        // flag.
        writeLicence("licenseNo=L-DEAC\nstoreNo=S-1\n");
        SFAuthManager manager = manager("L-DEAC");
        assertEquals(SFAuthErrorCode.SUCCESS, manager.deactivateDevice("moved to store 2"));
        JsonObject sent = cloud.received("device/deactivate").get(0).getAsJsonObject();
        assertEquals("moved to store 2", sent.get("remark").getAsString());
        assertFalse(new File(ImageProc.getLicenseInfoFilePathOuter(context)).exists());
        assertTrue(ImageProc.isDeActivated(context));

        // a copy of the licence comes back on a device that missed the deactivation
        ImageProc.setDeActivated(context, false);
        writeLicence("licenseNo=L-DEAC\nstoreNo=S-1\n");
        assertEquals(SFAuthErrorCode.LICENSE_DEACTIVED, manager.checkLicense());
        assertFalse(new File(ImageProc.getLicenseInfoFilePathOuter(context)).exists());
    }

    @Test
    public void deactivationRefusedByTheServerKeepsTheLicence() {
        // With no licence number the server refuses, and the flag stays unset.
        SFAuthErrorCode result = manager("").deactivateDevice();
        assertEquals(SFAuthErrorCode.LICENSE_DEACTIVATION_FAIL, result);
        assertFalse(ImageProc.isDeActivated(context));
    }

    @Test
    public void licenceFileIsRestoredFromTheV2Place() {
        // The licence exists only as license_v2.dat in the files dir; the check copies it to the
        // outer path, yet still reports INVALID despite a future expiry.
        SFUtils.write2File(context, "licenseNo=L-V2\nexpirationDay=20991231\n",
                new File(context.getFilesDir(), "license_v2.dat").getPath());
        assertEquals(SFAuthErrorCode.LICENSE_INVALID, manager("").checkLicense());
        assertTrue(new File(ImageProc.getLicenseInfoFilePathOuter(context)).exists());
    }

    @Test
    public void activationIsRefusedWithTheServersMessage() {
        // The refusal carries the server's text in the error message, and no licence file is
        // written.
        SFAuthManager manager = manager("L-ACT");
        SFAuthErrorCode result = manager.activeDevice();
        assertEquals(SFAuthErrorCode.LICENSE_ACTIVATION_FAIL, result);
        assertTrue(result.getMessage(), result.getMessage().contains("no licence can be issued"));
        // The last activate request is taken, since other tests in the class also post there. It
        // carried the licence number, a non-empty info and deviceNo equal to
        // ImageProc.getDeviceTag.
        JsonObject sent = cloud.received("device/activate").get(cloud.received("device/activate").size() - 1).getAsJsonObject();
        assertEquals("L-ACT", sent.get("licenseNo").getAsString());
        assertFalse(sent.get("info").getAsString().isEmpty());
        assertEquals(ImageProc.getDeviceTag(context), sent.get("deviceNo").getAsString());
        assertFalse(new File(ImageProc.getLicenseInfoFilePathOuter(context)).exists());
    }

    @Test
    public void trialActivationSendsATrialLicenceNumber() {
        // A trial activation with a null licence number posts to device/trial with a generated
        // number starting "TRIL-".
        SFAuthErrorCode result = manager(null).activeDevice(true);
        assertEquals(SFAuthErrorCode.LICENSE_ACTIVATION_FAIL, result);
        JsonObject sent = cloud.received("device/trial").get(cloud.received("device/trial").size() - 1).getAsJsonObject();
        assertTrue(sent.get("licenseNo").getAsString().startsWith("TRIL-"));
    }

    @Test
    public void activationWithoutLicenceNumberIsAParamError() {
        // A non-trial activation with an empty licence number returns PARAM_ERROR.
        assertEquals(SFAuthErrorCode.PARAM_ERROR, manager("").activeDevice(false));
    }

    @Test
    public void fixStoreNoStoresTheStoreNameAndReactivatesOnAStoreChange() {
        // The server holds store S-NEW while the local file says S-OLD. fixStoreNo returns the
        // server's store, saves the store name as the serial number pref and sends one more
        // activation.
        cloud.putLicence("L-FIX", "S-NEW", "Fresh Market", "D-1");
        writeLicence("licenseNo=L-FIX\nstoreNo=S-OLD\n");
        int activations = cloud.received("device/activate").size();
        LicenseNoBean info = manager("L-FIX").fixStoreNo();
        assertEquals("S-NEW", info.getStoreNo());
        assertEquals("Fresh Market", AiCorePrefs.getInstance(context).getSerialNumber());
        assertEquals(activations + 1, cloud.received("device/activate").size());
    }

    @Test
    public void fixStoreNoWithAnUnknownLicenceGivesNull() {
        writeLicence("licenseNo=L-UNKNOWN\n");
        // A licence the server does not know makes fixStoreNo return null.
        assertNull(manager("L-UNKNOWN").fixStoreNo());
    }

    @Test
    public void expiryQueries() {
        SFAuthManager manager = manager("L-EXP");
        // With no licence file yet, checkRemainingGrace returns -1007.
        assertEquals(-1007, manager.checkRemainingGrace());
        writeLicence("licenseNo=L-EXP\nexpirationDay=20991231\n");
        // The expiry day is returned as the int 20991231, as written in the file.
        assertEquals(20991231, manager.getExpirationDay());
        // the stand-in never passes a licence, so the check code comes back instead of days
        assertEquals(-1001, manager.checkRemainingGrace());
    }

    @Test
    public void errorTextsAreLocalised() {
        // Building a manager first gives the error texts a context to resolve against.
        manager("");
        assertEquals("Licence expired", SFAuthErrorCode.LICENSE_EXPIRED.toString());
        // setMessage appends its text in parentheses after the localised label; a code without its
        // own label reads "Unknown error".
        assertEquals("Activation failed(Code:-1001)",
                SFAuthErrorCode.LICENSE_ACTIVATION_FAIL.setMessage("Code:-1001").toString());
        assertEquals("Unknown error", SFAuthErrorCode.LICENSE_TRIAL_FAIL.toString());
    }

    @Test
    public void imageToastShowsItsTextAfterOneImage() {
        // Two image toasts in a row; the latest one's view holds the image first and its text
        // second, so child 1 reads "b".
        MobileUtils.showToastWithImageAndText(context, "a", android.R.drawable.ic_dialog_info, Toast.LENGTH_SHORT, Gravity.TOP, 0, 0);
        MobileUtils.showToastWithImageAndText(context, "b", android.R.drawable.ic_dialog_info, Toast.LENGTH_SHORT, Gravity.TOP, 0, 0);
        LinearLayout view = (LinearLayout) ShadowToast.getLatestToast().getView();
        assertEquals(2, view.getChildCount());
        assertEquals("b", ((TextView) view.getChildAt(1)).getText().toString());
    }
}
