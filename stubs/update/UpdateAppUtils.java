/*
 * A process-wide singleton gathers the URL, configs and texts through chained setters, and
 * update() needs init() first for its Context. The OK button is rebound after show(), so a click
 * keeps the dialog open. The click downloads on a background thread into a .part file, which is
 * renamed on success. Back on the main thread it dismisses the dialog and toasts the file name, or
 * the URL on failure.
 */
package update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import model.UiConfig;
import model.UpdateConfig;

/**
 * Stand-in for the UpdateAppUtils library (not on Maven Central): shows the update's title and
 * changelog, and on the user's go downloads the APK into the configured folder as
 * &lt;apkSaveName&gt;.apk. Installing it is left to the device.
 */
public final class UpdateAppUtils {
    private static Context context;
    private static UpdateAppUtils instance;
    private String apkUrl;
    private UpdateConfig updateConfig = new UpdateConfig();
    private UiConfig uiConfig = new UiConfig();
    private String title = "";
    private String content = "";

    private UpdateAppUtils() {
    }

    public static void init(Context context) {
        UpdateAppUtils.context = context;
    }

    public static UpdateAppUtils getInstance() {
        if (instance == null) {
            instance = new UpdateAppUtils();
        }
        return instance;
    }

    public UpdateAppUtils apkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public UpdateAppUtils updateConfig(UpdateConfig updateConfig) {
        this.updateConfig = updateConfig;
        return this;
    }

    public UpdateAppUtils uiConfig(UiConfig uiConfig) {
        this.uiConfig = uiConfig;
        return this;
    }

    public UpdateAppUtils updateTitle(String title) {
        this.title = title;
        return this;
    }

    public UpdateAppUtils updateContent(String content) {
        this.content = content;
        return this;
    }

    public void update() {
        String url = apkUrl;
        UpdateConfig config = updateConfig;
        String downloading = uiConfig.getDownloadingBtnText();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(!config.isForce())
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        Button go = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        go.setOnClickListener(v -> {
            go.setEnabled(false);
            go.setText(downloading);
            if (config.isShowDownloadingToast()) {
                Toast.makeText(context, downloading, Toast.LENGTH_SHORT).show();
            }
            File apk = new File(config.getApkSavePath(), config.getApkSaveName() + ".apk");
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                boolean ok = download(url, apk);
                main.post(() -> {
                    dialog.dismiss();
                    Toast.makeText(context, ok ? apk.getName() : url, Toast.LENGTH_SHORT).show();
                });
            }, "apk-download").start();
        });
    }

    private static boolean download(String url, File apk) {
        File part = new File(apk.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            apk.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                in.transferTo(out);
            }
            return part.renameTo(apk);
        } catch (Exception e) {
            part.delete();
            return false;
        }
    }
}
