/*
 * Keeps the bookkeeping for recognition uploads in one process-wide object that fronts three
 * stores: image records, upload task records and exception task records, all opened with the
 * application context. Callers get the shared object from getInstance, then read, insert or delete
 * records by request id or in bulk. Date cleanup uses yyyyMMdd strings: removeUploadData passes a
 * cutoff day to each store, while removeUploadImage compares numeric folder names in the upload
 * directory with the same kind of cutoff. Error handling differs per method: some return null or
 * false, and one logs and rethrows.
 */
package com.mitator.recognition.online.upload;

import android.content.Context;
import android.text.TextUtils;

import com.mitator.auth.utils.SFUtils;
import com.mitator.recognition.config.KeepPublic;
import com.mitator.recognition.online.upload.bean.ExceptionTaskBean;
import com.mitator.recognition.online.upload.bean.UploadImageBean;
import com.mitator.recognition.online.upload.bean.UploadTaskBean;
import com.mitator.recognition.online.upload.db.ExceptionTaskDbHelper;
import com.mitator.recognition.online.upload.db.UploadImageDb;
import com.mitator.recognition.online.upload.db.UploadTaskDbHelper;
import com.mitator.recognition.online.upload.util.UploadPaths;
import com.mitator.recognition.online.upload.util.UploadUtils;
import com.mitator.recognition.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 上传数据管理
 */
public class UploadDataManager implements KeepPublic {

    private static UploadDataManager instance;
    private static final Object instanceLock = new Object();

    /**
     * Held as the application context, so the long-lived singleton keeps no reference to the
     * caller's Activity or Service.
     */
    private Context appContext;
    private UploadImageDb imageDb;
    private UploadTaskDbHelper taskDb;
    private ExceptionTaskDbHelper exceptionTaskDb;

    private UploadDataManager(Context context) {
        appContext = context.getApplicationContext();
        imageDb = UploadImageDb.getInstance(appContext);
        taskDb = UploadTaskDbHelper.getInstance(appContext);
        exceptionTaskDb = ExceptionTaskDbHelper.getInstance(appContext);
    }

    /**
     * Only the first call's context builds the instance; later context arguments are ignored. The
     * lock is taken on every call, so two threads cannot each create a manager.
     */
    public static UploadDataManager getInstance(Context c) {
        synchronized (instanceLock) {
            if (instance == null)
                instance = new UploadDataManager(c);
            return instance;
        }
    }

    /**
     * Clears database records only; image files on disk stay until clearUploadImage is called.
     */
    public void clearUploadData() {
        imageDb.clearAll();
        taskDb.clearAll();
        exceptionTaskDb.clearAll();
    }

    /**
     * clear upload image photos
     */
    public void clearUploadImage() {
        File uploadDIr = new File(UploadPaths.androidUploadDir);
        SFUtils.deleteAllInDir(uploadDIr);
    }

    public ArrayList<ExceptionTaskBean> getAllUploadExceptionTaskDb() {
        return exceptionTaskDb.queryAll();
    }

    /**
     * 读取UploadImageDb表中全部数据
     */
    public ArrayList<UploadImageBean> getAllUploadImageDb() {

        return imageDb.getAll();
    }

    public ArrayList<UploadTaskBean> getAllUploadTaskDb() {
        return taskDb.queryAll();
    }

    public ExceptionTaskBean getExceptionByRequestId(String requestId) {
        try {
            // A null or empty id returns null without a query. Any store exception is printed and
            // also becomes null, so callers cannot tell a missing record from a failed lookup.
            if (TextUtils.isEmpty(requestId)) {
                return null;
            }

            return exceptionTaskDb.queryByRequestId(requestId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据请求号获取imageBean
     **/
    public UploadImageBean getImageByRequestId(String requestId) {

        try {
            if (TextUtils.isEmpty(requestId)) {
                return null;
            }

            return imageDb.getByRequestId(requestId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void removeExceptionTaskByRequestId(String requestId) {
        exceptionTaskDb.deleteByRequestId(requestId);
    }

    /**
     * 根据请求号删除imageBean
     */
    public void removeImageByRequestId(String requestId) {
        imageDb.deleteByRequestId(requestId);
    }

    /**
     * 删除指定请求号的数据
     */
    public void removeTaskByRequestId(String requestId) {
        taskDb.deleteByRequestId(requestId);
    }

    /**
     * clear data that is older than the given number of days
     */
    public void removeUploadData(int days) {
        // If today's date string does not parse as an integer, the method returns and nothing is
        // deleted.
        int now_int = UploadUtils.parseIntOrDefault(UploadUtils.getDateString(), -1);
        if (now_int < 0) {
            return;
        }
        Calendar mCalendar = Calendar.getInstance();
        // For days = 7 the calendar moves back one week, and that day, formatted as yyyyMMdd,
        // becomes the cutoff handed to all three stores.
        mCalendar.add(Calendar.DATE, -days);
        Date time = mCalendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateBf = sdf.format(time);
        imageDb.deleteBeforeDate(dateBf);
        taskDb.deleteByDate(dateBf);
        exceptionTaskDb.deleteByDate(dateBf);
    }

    public void removeUploadExceptionTasks(List<ExceptionTaskBean> tasks) {
        exceptionTaskDb.deleteAll(tasks);
    }

    /**
     * delete the date-named image folders older than the given number of days
     */
    public void removeUploadImage(int days) {
        int now_int = UploadUtils.parseIntOrDefault(UploadUtils.getDateString(), -1);
        if (now_int < 0) {
            return;
        }

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.add(Calendar.DATE, -days);
        Date time = mCalendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateBf = sdf.format(time);
        // yyyyMMdd puts year, month and day in falling order of weight, so comparing these
        // integers matches calendar order.
        int date_int = UploadUtils.parseIntOrDefault(dateBf, -1);
        File imageDir = new File(UploadPaths.androidUploadDir);
        if(!imageDir.exists()) {
            return;
        }
        // listFiles gives null when the path is not a readable directory, so both null and empty
        // end the method.
        File[] files = imageDir.listFiles();
        if (files == null || files.length < 1) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Entries whose names are not integers, such as other files, are skipped.
            int f_date_int = UploadUtils.parseIntOrDefault(f.getName(), -1);
            if (f_date_int < 0) {
                continue;
            }

            // Only folders strictly before the cutoff day are deleted; the cutoff day's own folder
            // is kept.
            if (f_date_int < date_int) {
                LogUtils.print("app clear task imfolder:" + f.getName());
                SFUtils.delete(f);
            }
        }
    }

    /**
     * Removes the record only; the image file is left on disk.
     */
    public void removeUploadImage(UploadImageBean imageBean) {
        imageDb.deleteByRequestId(imageBean.getRequestId());
    }

    public void removeUploadImages(List<UploadImageBean> imgs) {
        imageDb.deleteByRequestIds(imgs);
    }

    public void removeUploadTasks(List<UploadTaskBean> tasks) {
        taskDb.deleteAll(tasks);
    }

    /**
     * Unlike the two fresh-insert methods below, this one logs the failure and then rethrows it to
     * the caller.
     */
    public boolean updateExceptionTaskDB(ExceptionTaskBean task) {
        try {
            return exceptionTaskDb.insert(task);
        } catch (Throwable e) {
            UploadUtils.logError("upload manager update exception taskDB exception:", e);
            throw e;
        }
    }

    public boolean updateFreshImageDB(UploadImageBean b) {

        // Starts as false, so a thrown error is logged and reported as an unsaved image.
        boolean save = false;
        try {
            save = imageDb.save(b);
        } catch (Throwable e) {
            UploadUtils.logError("upload manager update fresh imageDB exception:", e);
        }
        return save;
    }

    public boolean updateFreshTaskDB(UploadTaskBean task) {
        try {
            // Any throwable from the insert is logged and turned into false.
            return taskDb.insert(task);
        } catch (Throwable e) {
            UploadUtils.logError("upload manager update fresh taskDB exception:", e);
            return false;
        }
    }
}
