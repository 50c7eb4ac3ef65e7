/*
 * Shows a dialog listing app releases fetched from the POS server and lets the user pick one to
 * download. show displays the dialog right away with a loading spinner, then requests the release
 * list asynchronously; both callbacks post back to the UI thread before touching any view.
 * bindReleases runs the response through parseReleases and fills the list with ReleaseAdapter,
 * which marks the installed version. Tapping a row goes through confirmDownload, which closes the
 * release dialog and passes the chosen build to startDownload. startDownload configures
 * UpdateAppUtils to fetch the APK into a cache subfolder chosen by resolveApkSaveDir.
 */
package com.lanvavia.sas.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanvavia.sas.R;
import com.lanvavia.sas.bean.AppReleaseBean;
import com.lanvavia.sas.bean.AppReleaseListResponse;
import com.lanvavia.sas.http.OkHttpUtil;
import com.lanvavia.sas.http.POSApiSerview;
import com.lanvavia.sas.utils.Utilis;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.UiConfig;
import model.UpdateConfig;

import update.UpdateAppUtils;

/**
 * 系统升级 Dialog。
 */
public final class AppReleaseDialog {

    private AppReleaseDialog() {
    }

    /**
     * Must be called on the UI thread because it inflates views and shows a dialog. It returns
     * without doing anything when the activity is null or already finishing, so no dialog is
     * attached to a window that is going away.
     */
    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_app_release, null);
        TextView tvCurrentVersion = content.findViewById(R.id.tvCurrentVersion);
        ProgressBar progressLoading = content.findViewById(R.id.progressLoading);
        TextView tvEmpty = content.findViewById(R.id.tvEmpty);
        ListView lvReleases = content.findViewById(R.id.lvReleases);

        // Captured once as a final value so that the async callback and the adapter compare every
        // release against the same installed version name.
        final String currentVersion = Utilis.getVersionName(activity);
        tvCurrentVersion.setText(activity.getString(R.string.app_update_current, currentVersion));

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Width is 72% of the screen width, truncated to an int; on a 1080-pixel-wide screen
            // that is 777 pixels. Height wraps the content.
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.72f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        content.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        // The dialog is shown before the request starts, so the spinner is visible while loading;
        // the callbacks later update the views of this already visible dialog.
        dialog.show();

        String url = POSApiSerview.POS_URL + "public/v1/app-releases?app=retail_weigh";
        // The callback's thread is not assumed to be the UI thread, so every view change below is
        // posted with runOnUiThread.
        OkHttpUtil.getAsync(url, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String responseBody) {
                activity.runOnUiThread(() -> bindReleases(activity, dialog, responseBody, currentVersion,
                        progressLoading, tvEmpty, lvReleases));
            }

            @Override
            public void onFailure(IOException e) {
                // On a network failure the spinner is hidden and the empty-state text is replaced
                // with the failure message, which includes the exception text.
                activity.runOnUiThread(() -> {
                    progressLoading.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText(activity.getString(R.string.app_update_failed, e.getMessage()));
                });
            }
        });
    }

    /**
     * Hides the spinner and then shows either the empty-state text or the list. The click listener
     * indexes the same list that the adapter displays, so a row's position maps directly to its
     * bean.
     */
    private static void bindReleases(Activity activity,
                                     Dialog dialog,
                                     String json,
                                     String currentVersion,
                                     ProgressBar progressLoading,
                                     TextView tvEmpty,
                                     ListView lvReleases) {
        progressLoading.setVisibility(View.GONE);
        List<AppReleaseBean> list = parseReleases(json);
        // An empty list comes from a blank body, a nonzero code, a parse error or no entries with
        // a download URL. In every one of these cases tvEmpty keeps the text the layout gives it.
        if (list.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            lvReleases.setVisibility(View.GONE);
            return;
        }
        tvEmpty.setVisibility(View.GONE);
        lvReleases.setVisibility(View.VISIBLE);
        lvReleases.setAdapter(new ReleaseAdapter(activity, list, currentVersion));
        lvReleases.setOnItemClickListener((parent, view, position, id) -> {
            AppReleaseBean bean = list.get(position);
            // A release without a download URL cannot be fetched, so the user only gets a short
            // toast and the list stays open.
            if (bean == null || TextUtils.isEmpty(bean.download_url)) {
                Toast.makeText(activity, R.string.app_update_no_url, Toast.LENGTH_SHORT).show();
                return;
            }
            confirmDownload(activity, dialog, bean);
        });
    }

    /**
     * Never returns null: each rejection path returns the empty list, so callers only need an
     * isEmpty check.
     */
    private static List<AppReleaseBean> parseReleases(String json) {
        List<AppReleaseBean> list = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            AppReleaseListResponse response = new Gson().fromJson(json, AppReleaseListResponse.class);
            // The release list is accepted only when the response parses, carries data and
            // releases, and has code 0; any other code yields an empty list.
            if (response == null || response.data == null || response.data.releases == null || response.code != 0) {
                return list;
            }
            for (AppReleaseBean bean : response.data.releases) {
                // Null entries and entries without download_url are dropped, so every row shown
                // has a URL the updater can use.
                if (bean != null && !TextUtils.isEmpty(bean.download_url)) {
                    list.add(bean);
                }
            }
        } catch (Exception ignored) {
        }
        // A malformed body makes Gson throw; the exception is swallowed and the list built so far
        // is returned, which is empty when parsing itself failed.
        return list;
    }

    /**
     * Asks for confirmation before downloading. Cancel dismisses only this alert and leaves the
     * release list open for another choice.
     */
    private static void confirmDownload(Activity activity, Dialog dialog, AppReleaseBean bean) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_title)
                .setMessage(activity.getString(R.string.app_update_confirm, bean.version_name))
                .setPositiveButton(R.string.app_update_download, (d, which) -> {
                    // The release list is closed before the download begins, so only the updater's
                    // own dialog remains on screen.
                    dialog.dismiss();
                    startDownload(activity, bean);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void startDownload(Activity activity, AppReleaseBean bean) {
        // The timestamp uses hyphens and an underscore instead of spaces and colons, so the name
        // is file-system friendly. Each download therefore gets a distinct name of the form
        // posvox-weigh-<version>-<yyyy-MM-dd_HH-mm-ss>.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        String apkName = "posvox-weigh-" + bean.version_name + "-" + dataFormat.format(new Date());

        // The updater is initialised with the activity before getInstance is configured and
        // started below.
        UpdateAppUtils.init(activity);
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setAlwaysShow(true);
        updateConfig.setAlwaysShowDownLoadDialog(true);
        // Not forced, so the user can dismiss the update. The update dialog and the download
        // progress dialog are both set to always show.
        updateConfig.setForce(false);
        updateConfig.setApkSaveName(apkName);
        updateConfig.setApkSavePath(resolveApkSaveDir(activity).getAbsolutePath());
        updateConfig.isShowNotification();
        updateConfig.setShowDownloadingToast(true);
        updateConfig.setServerVersionName(bean.version_name);

        UiConfig uiConfig = new UiConfig();
        uiConfig.setDownloadingBtnText(activity.getString(R.string.app_update_downloading));
        uiConfig.setUiType("PLENTIFUL");

        // A blank changelog is replaced with a default string, so the update dialog never shows
        // empty content.
        String changelog = TextUtils.isEmpty(bean.changelog)
                ? activity.getString(R.string.app_update_changelog_default)
                : bean.changelog;

        // update() starts the process with the URL, configs, title and content set above.
        UpdateAppUtils.getInstance()
                .apkUrl(bean.download_url)
                .updateConfig(updateConfig)
                .uiConfig(uiConfig)
                .updateTitle(activity.getString(R.string.app_update_download_title, bean.version_name))
                .updateContent(changelog)
                .update();
    }

    /**
     * The external cache is preferred. getExternalCacheDir returns null when shared storage is
     * unavailable, and then the internal cache is used. The mkdirs result is ignored, so the path
     * is returned even if the folder could not be created.
     */
    private static File resolveApkSaveDir(Activity activity) {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        dir = new File(dir, "apk_update");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Renders one row per release. It shares its list with the click listener in bindReleases, so
     * adapter positions match the click positions.
     */
    private static final class ReleaseAdapter extends BaseAdapter {
        private final Activity activity;
        private final List<AppReleaseBean> items;
        private final String currentVersion;
        /**
         * Read once at construction. It is 0 when the package lookup fails, and 0 disables
         * comparison by version code.
         */
        private final int currentVersionCode;

        ReleaseAdapter(Activity activity, List<AppReleaseBean> items, String currentVersion) {
            this.activity = activity;
            this.items = items;
            this.currentVersion = currentVersion;
            this.currentVersionCode = readVersionCode(activity);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AppReleaseBean getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The release's own id serves as the row id.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only inflated when there is none. For this reason every
            // visibility below is set in both directions, so a row never keeps a badge from its
            // previous bean.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_app_release, parent, false);
            }
            AppReleaseBean bean = getItem(position);
            TextView tvVersionName = convertView.findViewById(R.id.tvVersionName);
            TextView tvVersionMeta = convertView.findViewById(R.id.tvVersionMeta);
            TextView tvChangelog = convertView.findViewById(R.id.tvChangelog);
            TextView tvBadgeRecommended = convertView.findViewById(R.id.tvBadgeRecommended);
            TextView tvBadgeCurrent = convertView.findViewById(R.id.tvBadgeCurrent);

            tvVersionName.setText(bean.version_name);
            tvVersionMeta.setText(activity.getString(R.string.app_update_meta,
                    bean.version_code,
                    formatSize(bean.file_size)));
            boolean isCurrent = isCurrentVersion(bean);
            // The recommended badge is suppressed on the installed version, which shows the
            // current badge instead.
            tvBadgeRecommended.setVisibility(bean.is_recommended && !isCurrent ? View.VISIBLE : View.GONE);
            tvBadgeCurrent.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(bean.changelog)) {
                tvChangelog.setVisibility(View.VISIBLE);
                tvChangelog.setText(bean.changelog);
            } else {
                tvChangelog.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Version codes are compared only when both are positive. Otherwise the names are compared
         * ignoring case: with bean code 0, "1.2.0" and "1.2.0" count as current, while a blank
         * installed name never matches.
         */
        private boolean isCurrentVersion(AppReleaseBean bean) {
            if (bean.version_code > 0 && currentVersionCode > 0) {
                return bean.version_code == currentVersionCode;
            }
            return !TextUtils.isEmpty(currentVersion)
                    && currentVersion.equalsIgnoreCase(bean.version_name);
        }

        private static int readVersionCode(Activity activity) {
            try {
                android.content.pm.PackageInfo info = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                return info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        /**
         * Zero or negative sizes show a dash. Below 1048576 bytes the size is in KB with one
         * decimal (1536 gives "1.5 KB"); from there on it is in MB with two decimals (2621440
         * gives "2.50 MB"). The decimal separator follows the default locale.
         */
        private static String formatSize(long bytes) {
            if (bytes <= 0) return "—";
            if (bytes < 1024 * 1024) {
                return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024f);
            }
            return String.format(Locale.getDefault(), "%.2f MB", bytes / (1024f * 1024f));
        }
    }
}
