/*
 * Drives device licensing through a remote service and the native ImageProc layer. setAuthInfo
 * builds the service client, and activation sends a filled AndroidDeviceVM to the service, writes
 * the returned license to an outer and an inner file, and confirms it with ImageProc.check.
 * Deactivation tells the service, then marks the device deactivated natively and deletes both
 * files. checkLicense first honours the native deactivated flag, checks trial licenses only
 * locally, and otherwise asks the service in a background thread whether the license was revoked
 * before running the local check. setAuthInfo must run before activation, deactivation, fixStoreNo
 * or a remote check, because they read authInfo or saasClient.
 */
package com.mitator.auth;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.mitator.auth.bean.AuthActiveDeviceResponse;
import com.mitator.auth.bean.SFAuthInfo;
import com.mitator.auth.utils.AiCorePrefs;
import com.mitator.auth.utils.DeviceUtils;
import com.mitator.auth.utils.LogUtils;
import com.mitator.auth.utils.MobileUtils;
import com.mitator.auth.utils.SFUtils;
import com.mitator.check.jni.ImageProc;
import com.mitator.recognition.online.upload.util.UploadUtils;
import com.mitator.saas.fresh.config.FreshSaasClientConfig;
import com.mitator.saas.fresh.exception.ExceptionCode;
import com.mitator.saas.fresh.response.LicenseNoBean;
import com.mitator.saas.fresh.sdk.FreshSaasClient;
import com.mitator.saas.fresh.vm.AndroidDeviceVM;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SFAuthManager {
    private Context appContext;
    /**
     * Created lazily under lock and kept for the process lifetime.
     */
    private static SFAuthManager instance;

    /**
     * Default server used when authInfo carries no authIp and the sf.auth.ip system property is
     * unset.
     */
    public static final String AUTH_IP = "https://api.vendor.example";
    private static final Object lock = new Object();
    /**
     * Null until setAuthInfo runs, and replaced each time different auth info is set.
     */
    FreshSaasClient saasClient;

    /**
     * Held by reference; doActivate writes a generated trial license number into it, and
     * setAuthInfo may fill in its authIp.
     */
    private SFAuthInfo authInfo;

    static {
        Charset.forName("UTF-8");
    }

    private SFAuthManager(Context context) {
        // Keeps the application context, not the caller's, so the long-lived singleton does not
        // hold a shorter-lived context.
        appContext = context.getApplicationContext();
    }

    public static SFAuthManager getInstance(Context context) {
        // Publishes the context that SFAuthErrorCode.toString uses for localized text. Once an
        // instance exists, the context passed on later calls is otherwise ignored.
        if (AppContextHolder.context == null) {
            AppContextHolder.context = context.getApplicationContext();
        }
        // Checking and creating under one lock ensures concurrent first calls share a single
        // instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new SFAuthManager(context);
            }
        }
        return instance;
    }

    public SFAuthErrorCode activeDevice() {
        return activeDevice(false);
    }

    /**
     * A trial skips the authInfo validity check, but doActivate still reads authInfo, so it must
     * have been set. Any exception becomes LICENSE_ACTIVATION_FAIL carrying the exception text.
     */
    public SFAuthErrorCode activeDevice(boolean isTrial) {
        LogUtils.print("sf fresh activate start:" + authInfo + ", istrial:" + isTrial);
        if (!isTrial) {
            if (SFAuthInfo.isInvalid(authInfo)) {
                return SFAuthErrorCode.PARAM_ERROR;
            }
        }
        SFAuthErrorCode res;
        try {
            res = doActivate(isTrial);
        } catch (Exception e) {
            LogUtils.print("activate dev exception:" + e.getMessage());
            res = SFAuthErrorCode.LICENSE_ACTIVATION_FAIL.setMessage(e.getMessage());
        }
        return res;
    }

    public SFAuthErrorCode checkLicense() {
        // A device marked deactivated by clearLicenseFiles is reported without contacting the
        // service; only a successful doActivate clears the flag.
        boolean isDeativated = ImageProc.isDeActivated(appContext);
        if (isDeativated) {
            LogUtils.print("sf fresh check license deactivate");
            return SFAuthErrorCode.LICENSE_NOT_ACTIVATED;
        }
        String licenseNo = ImageProc.getLicenseNo(appContext);
        // The "TRIL" prefix matches the numbers doActivate generates for trials. Such licenses get
        // only the local check, never the remote revocation check.
        if (!TextUtils.isEmpty(licenseNo) && licenseNo.startsWith("TRIL")) {
            LogUtils.print("sf fresh check license trial");
            int result = ImageProc.check(appContext);
            if (result == 0) {
                return SFAuthErrorCode.SUCCESS;
            } else {
                LogUtils.print("check license trial checkResult:" + result);
                return SFAuthErrorCode.convertCheckResultCode(result);
            }
        }
        // Exceptions from the remote path, such as saasClient being null before setAuthInfo, are
        // reported as UNKNOWN.
        try {
            return checkDeactivatedLicense();
        } catch (Exception e) {
            LogUtils.print("activate check exception:" + e.getMessage());
            return SFAuthErrorCode.UNKNOWN.setMessage(e.getMessage());
        }
    }

    /**
     * check for deactivated licenses
     */
    private SFAuthErrorCode checkDeactivatedLicense() {
        SFAuthErrorCode result = SFAuthErrorCode.SUCCESS;
        // Uses the same monitor as the synchronized doActivate and doDeactivate, so a check cannot
        // overlap an activation or deactivation.
        synchronized (this) {
            final CountDownLatch latch = new CountDownLatch(1);
            // Passed to the worker thread and read after the wait; only its first entry is used.
            // If it is still empty, the remote check has no effect and the local check decides.
            final List<ExceptionCode> resultHolder = new ArrayList<>();
            Thread checkThread = new LicenseCheckThread(this, resultHolder, latch);
            checkThread.start();
            try {
                // Waits at most three seconds. A timeout is not treated as an error, because the
                // false return of await is ignored.
                latch.await(3, TimeUnit.SECONDS);
            } catch (Exception excep) {
                excep.printStackTrace();
            } finally {
                // Stops the client's check whether the latch was released or the wait timed out.
                saasClient.stopCheck();
            }

            // Gives the worker another half second before the result list is read.
            SystemClock.sleep(500);
            if (!resultHolder.isEmpty()) {
                ExceptionCode checkResult = resultHolder.get(0);
                // Any non-success remote result removes the local license. Only
                // LICENSE_DEACTIVATION is returned as a failure; other codes fall through to the
                // local check.
                if (checkResult != ExceptionCode.SUCCESS) {
                    LogUtils.print("check deac res:" + checkResult);
                    clearLicenseFiles();
                    if (checkResult == ExceptionCode.LICENSE_DEACTIVATION) {
                        result = SFAuthErrorCode.LICENSE_DEACTIVED;
                    } else {
                        result = SFAuthErrorCode.SUCCESS;
                    }
                } else {
                    result = SFAuthErrorCode.SUCCESS;
                }
            }
        }
        if (result != SFAuthErrorCode.SUCCESS) {
            return result;
        }
        File f = new File(ImageProc.getLicenseInfoFilePathOuter(appContext));
        // A missing outer file is first restored by ImageProc's V2 migration and then, failing
        // that, by moving a file from a fixed path on external storage.
        if (!f.exists()) {
            // check upgrade first, then fall back to the legacy license file
            ImageProc.moveV2LicenseFile(appContext);
            if (!f.exists()) {
                File targetFile = new File("/sdcard/.mitator/a.dat");
                SFUtils.moveFile(targetFile, f);
            }
        }
        int checkResult = ImageProc.check(appContext);
        if (checkResult == 0) {
            return SFAuthErrorCode.SUCCESS;
        } else {
            LogUtils.print("check license checkResult:" + checkResult);
            int code = checkResult;
            // Unlike convertCheckResultCode, this maps every code other than -1002 and -1007 to
            // LICENSE_INVALID rather than UNKNOWN.
            if (code == -1002) {
                result = SFAuthErrorCode.LICENSE_EXPIRED;
            } else if (code == -1007) {
                result = SFAuthErrorCode.LICENSE_NOT_ACTIVATED;
            } else {
                result = SFAuthErrorCode.LICENSE_INVALID;
            }
        }
        return result;
    }

    /**
     * Returns a nonzero native check code unchanged, returns -1 on any exception, and otherwise
     * returns the days left. The expiry is parsed as yyyyMMdd at local midnight.
     */
    public int checkRemainingGrace() {
        try {
            int resultCode = ImageProc.check(appContext);
            if (resultCode != 0) {
                return resultCode;
            }
            int expireDate = ImageProc.getExpirationDay(appContext);
            Date today = new Date();
            Date expire = new SimpleDateFormat("yyyyMMdd").parse(String.valueOf(expireDate));

            Long end = today.getTime();
            Long endExpire = expire.getTime();

            // Division truncates toward zero before adding one: 36 hours before that midnight
            // gives 1 + 1 = 2. Both the last day before it and the expiry day itself give 1.
            return (int) ((endExpire - end) / 24 / 60 / 60 / 1000) + 1;
        } catch (Exception ex) {
            LogUtils.print("sf auth manager check remaining exception:" + ex.getMessage());
            return -1;
        }
    }

    public SFAuthErrorCode deactivateDevice() {
        return deactivateDevice("");
    }

    /**
     * Returns null when there is no license number or the service returns nothing. It swallows
     * every Throwable and returns whatever was fetched so far.
     */
    public LicenseNoBean fixStoreNo() {
        LicenseNoBean licInfo = null;
        try {
            String ln = ImageProc.getLicenseNo(appContext);
            String sno = ImageProc.getStoreNo(appContext);
            if (!TextUtils.isEmpty(ln)) {
                licInfo = saasClient.getLicenseNo(ln);
                if (licInfo == null) {
                    LogUtils.print("sf auth mgr, fix store, result is null");
                    return null;
                }
                String sname = licInfo.getStoreName();
                String csno = licInfo.getStoreNo();
                Log.v("sf_core", "sf auth mgr, fix, sname:" + sname + ", sno-or" + sno + ", sno-cg" + csno);
                // Stores the service's store name as the serial number whether or not the store
                // number changed.
                AiCorePrefs.getInstance(appContext).setSerialNumber(sname);
                if (!TextUtils.isEmpty(csno)) {
                    // A store number from the service that differs from the native one triggers a
                    // non-trial re-activation, whose outcome is only logged.
                    if (!csno.equals(sno)) {
                        LogUtils.print("sf auth mgr, check store changed, sname:" + sname + ", sno-or" + sno + ", sno-cg" + csno + ", dno" + licInfo.getDeviceNo() + ", lno" + ln);
                        SFAuthErrorCode res = activeDevice(false);
                        LogUtils.print("sf auth mgr, update result:" + res);
                    }
                }
            }
        } catch (Throwable ex) {
            LogUtils.print("sf auth mgr, fix store exception:" + ex.getMessage());
        }
        return licInfo;
    }

    public int getExpirationDay() {
        return ImageProc.getExpirationDay(appContext);
    }

    public void setAuthInfo(SFAuthInfo authInfo) {
        // Equal info only replaces the reference, keeping the existing client. A null argument
        // throws once it reaches the authIp read.
        if (this.authInfo != null) {
            if (this.authInfo.equals(authInfo)) {
                this.authInfo = authInfo;
                return;
            }
        }
        this.authInfo = authInfo;

        FreshSaasClientConfig saasClientConfig = new FreshSaasClientConfig();
        if (TextUtils.isEmpty(this.authInfo.authIp)) {
            // Writes the resolved server back into the caller's object, so later equality checks
            // see the filled-in value.
            this.authInfo.authIp = System.getProperty("sf.auth.ip", AUTH_IP);
        }
        saasClientConfig.setServerUrl(this.authInfo.authIp);

        saasClientConfig.setConnectTimeOutInSeconds(15);
        saasClientConfig.setAppAuth("Basic " + authInfo.appAuth);
        saasClient = new FreshSaasClient(saasClientConfig);

        // The native layer receives the MD5 of appAuth, while the service receives appAuth itself
        // in a Basic header.
        ImageProc.setAppAuth(SFUtils.md5(authInfo.appAuth));
    }

    public SFAuthErrorCode deactivateDevice(String remark) {
        LogUtils.print("sf fresh de activate remark start:" + authInfo);
        // Deactivation needs only productNo and appAuth, not the full validity check used for
        // activation.
        if (authInfo == null || TextUtils.isEmpty(authInfo.productNo) || TextUtils.isEmpty(authInfo.appAuth)) {
            return SFAuthErrorCode.PARAM_ERROR;
        }
        SFAuthErrorCode res;
        try {
            res = doDeactivate(remark);
        } catch (Exception e) {
            LogUtils.print("activate deact exception:" + e.getMessage());
            res = SFAuthErrorCode.LICENSE_DEACTIVATION_FAIL.setMessage(e.getMessage());
        }
        return res;
    }

    /**
     * Fails with the service's message when the device-info request returns a nonzero code. Its
     * data becomes the info field of the device model.
     */
    private synchronized SFAuthErrorCode doActivate(boolean isTrail) {
        AuthActiveDeviceResponse response = MobileUtils.getActiveDeviceJson(appContext, "", "");
        if (response.code != 0) {
            LogUtils.print("auth manager failed msg:" + response.message + ", code:" + response.code);
            return SFAuthErrorCode.LICENSE_ACTIVATION_FAIL.setMessage(response.message);
        } else {
            AndroidDeviceVM deviceVM = new AndroidDeviceVM();
            fillDeviceInfo(deviceVM, response.data);
            // fillDeviceInfo sets store and license numbers from the native side, and these
            // setters replace them with the caller's values, so they must stay after that call.
            deviceVM.setStoreNo(authInfo.storeNo);
            if (isTrail) {
                String uuid = UUID.randomUUID().toString().toUpperCase();
                // Takes 14 characters of an upper-cased random UUID, after its first four, so the
                // number starts with the "TRIL" that checkLicense recognizes.
                authInfo.licenseNo = "TRIL-" + uuid.substring(4, 18);
                LogUtils.print("sf auth mgr trial license:" + authInfo.licenseNo + ", uuid:" + uuid);
            }
            deviceVM.setLicenseNo(authInfo.licenseNo);
            deviceVM.setProductNo(authInfo.productNo);
            String licenseFromServer = saasClient.activate(deviceVM, isTrail);
            String licenseFileOuter = ImageProc.getLicenseInfoFilePathOuter(appContext);
            String licenseFileInner = ImageProc.getLicenseInfoFilePathInner(appContext);
            // The same license text goes to both locations before the native check validates it.
            SFUtils.write2File(appContext, licenseFromServer, licenseFileOuter);
            SFUtils.write2File(appContext, licenseFromServer, licenseFileInner);
            int checkCode = ImageProc.check(appContext);

            if (checkCode == 0) {
                // Clears the deactivated flag only after the new license passes, so checkLicense
                // stops short-circuiting.
                ImageProc.setDeActivated(appContext, false);
                return SFAuthErrorCode.SUCCESS;
            }
            LogUtils.print("sf fresh act check result:" + checkCode);
            return SFAuthErrorCode.LICENSE_ACTIVATION_FAIL.setMessage("Code:" + checkCode);
        }
    }

    private synchronized SFAuthErrorCode doDeactivate(String remark) {
        AndroidDeviceVM deviceVM = new AndroidDeviceVM();
        fillDeviceInfo(deviceVM, "");
        // A failure while setting the remark is logged and deactivation continues.
        try {
            deviceVM.setRemark(remark);
        } catch (Throwable ex) {
            LogUtils.print("【Exception】" + "sf fresh de activate set remark failed:" + ex.getMessage());
        }
        int result = saasClient.deactivate(deviceVM);
        LogUtils.print("sf fresh de activate res:" + result);
        // Local files are cleared only when the service reports 0; any other result leaves the
        // license in place.
        if (result == 0) {
            clearLicenseFiles();
        } else {
            return SFAuthErrorCode.LICENSE_DEACTIVATION_FAIL;
        }
        return SFAuthErrorCode.SUCCESS;
    }

    private void clearLicenseFiles() {
        // Sets the native deactivated flag before deleting, so checkLicense reports not-activated
        // even if a deletion fails; deletion results are only logged.
        int nativeSet = ImageProc.setDeActivated(appContext, true);
        String innerFilePath = ImageProc.getLicenseInfoFilePathInner(appContext);
        boolean r1 = SFUtils.deleteFile(new File(innerFilePath));
        String outerFilePath = ImageProc.getLicenseInfoFilePathOuter(appContext);
        boolean r2 = SFUtils.deleteFile(new File(outerFilePath));
        LogUtils.print("sf fresh de activate native set:" + nativeSet + ", r1:" + r1 + ", r2:" + r2);
    }

    /**
     * Reads authInfo, so setAuthInfo must have run. The second argument is stored as the model's
     * info: doActivate passes the service's device data and doDeactivate an empty string.
     */
    final void fillDeviceInfo(AndroidDeviceVM androidDeviceVM, String military) {
        String storeNo = ImageProc.getStoreNo(appContext);
        String licenseNo = ImageProc.getLicenseNo(appContext);

        androidDeviceVM.setStoreNo(storeNo);
        androidDeviceVM.setLicenseNo(licenseNo);
        androidDeviceVM.setProductNo(authInfo.productNo);
        androidDeviceVM.setInfo(military);

        androidDeviceVM.setDeviceNo(ImageProc.getDeviceTag(appContext));
        androidDeviceVM.setProductVersion(authInfo.productVersion);

        AndroidDeviceVM.DeviceOS os = new AndroidDeviceVM.DeviceOS();
        os.setBluetooth(MobileUtils.getBtAddressByReflection());
        os.setMac(MobileUtils.getLocalMac(appContext));
        // The OS field also records the current local time when the model is built.
        os.setOs(DeviceUtils.getModel() + ", " + DeviceUtils.getManufacturer() + ", time:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String sdCapacity = DeviceUtils.getSDTotalSize(appContext);
        os.setDisk("SDCard:" + DeviceUtils.getSdAvaliableSize(appContext) + "/" + sdCapacity);
        String romTotalSize = DeviceUtils.getRomTotalSize(appContext);
        os.setMemory("Rom:" + DeviceUtils.getRomAvailableSize(appContext) + "/" + romTotalSize);
        String ip = UploadUtils.getNetworkAddress(true);
        // Falls back to the local address when the network address lookup returns empty.
        if (TextUtils.isEmpty(ip)) {
            ip = UploadUtils.getLocalIpAddress(appContext);
        }
        os.setIp(ip);
        os.setProcessor(String.valueOf(Runtime.getRuntime().availableProcessors()));
        androidDeviceVM.setOs(os);
    }

}
