/*
 * A SQLite store that persists UploadImageBean objects in one table, keyed by request id. Each
 * bean is stored as a JSON text column alongside a date column and an autoincrement id. One shared
 * instance is obtained through getInstance. All methods except getByRequestId are synchronized on
 * that instance. Every operation catches its own exceptions and prints them, so a failure shows up
 * as false, null, an empty list or a silent no-op rather than an exception.
 */
package com.mitator.recognition.online.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitator.recognition.online.upload.bean.UploadImageBean;
import com.mitator.recognition.online.upload.util.UploadUtils;
import com.mitator.recognition.util.GsonUtils;
import com.mitator.recognition.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadImageDb extends SQLiteOpenHelper {

    /**
     * These static fields are set together, once, on the first getInstance call.
     */
    private static UploadImageDb instance;
    private static DatabaseContextWrapper contextWrapper;

    private UploadImageDb(Context context) {
        // The database file is "up_img.db" at schema version 1. Because onUpgrade only logs,
        // raising the version would leave an existing table unchanged.
        super(context, "up_img.db",
                null, 1);
    }

    /**
     * The context from the first call is the one that counts; contexts passed on later calls are
     * ignored.
     */
    public static synchronized UploadImageDb getInstance(Context context) {

        Log.i("sf_upload", "upload img getInstance :");

        if (instance == null) {

            // The wrapper is built from the application context rather than the caller's context.
            UploadImageDb.contextWrapper = new DatabaseContextWrapper(context.getApplicationContext());
            instance = new UploadImageDb(UploadImageDb.contextWrapper);
        }

        return instance;
    }

    /**
     * Deletes records whose date is before the given date; does nothing if it doesn't parse to a positive number.
     */
    public synchronized void deleteBeforeDate(String pre) {
        int date = UploadUtils.parseIntOrDefault(pre, -1);
        // For example, an input such as "abc" gives the default -1, and "0" gives 0; in both cases
        // the method returns here without touching the table.
        if (date <= 0) return;

        try {
            SQLiteDatabase db = getWritableDatabase();
            // The argument is bound as text. The column's integer affinity makes SQLite compare
            // numerically, which matches the digit strings that insertRecord stores.
            db.delete("upload_image", "up_img_date<?",
                    new String[]{String.valueOf(date)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteByRequestId(String requestId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("upload_image", "up_img_req_id=?",
                    new String[]{requestId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on the request id, combined with CONFLICT_REPLACE in insertRecord,
        // means saving a bean whose id already exists replaces the old row with a new up_img_id.
        db.execSQL("CREATE TABLE if not exists upload_image (up_img_id integer PRIMARY KEY AUTOINCREMENT, up_img_req_id varchar(30) NOT NULL UNIQUE, up_img_date integer, up_img_bean text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration runs here, only logging.
        LogUtils.print("upload img db update old:" + oldVersion + ", new:" + newVersion);
    }

    @Override
    public String toString() {
        return "U_I" + super.toString();
    }

    /**
     * The method returns false for a null bean or an exception, and true whenever insertRecord
     * completes without throwing.
     */
    public synchronized boolean save(UploadImageBean bean) {
        if (bean == null) return false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            insertRecord( db, bean);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized void clearAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // All rows are removed, but the table and its AUTOINCREMENT counter stay, so new rows
            // continue numbering from before.
            db.execSQL("delete from upload_image");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void insertRecord(SQLiteDatabase db, UploadImageBean bean) {
        ContentValues cv = new ContentValues();
        cv.put("up_img_req_id", bean.getRequestId());
        // The row date is taken at save time from UploadUtils rather than from the bean, and
        // deleteBeforeDate compares against this value.
        cv.put("up_img_date", UploadUtils.getDateString());
        String json = GsonUtils.toJson(bean);
        cv.put("up_img_bean", json);
        // With REPLACE, a second save for the same request id overwrites the first row rather than
        // failing.
        db.insertWithOnConflict("upload_image", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public UploadImageBean getByRequestId(String requestId) {
        UploadImageBean bean = null;
        Cursor cursor = null;
        try {
            String sql = "select * from upload_image where up_img_req_id = ?";
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{requestId});
            // The method returns null when no row matches, when the JSON cannot be parsed, or when
            // the query throws.
            if (cursor == null) return bean;
            while (cursor.moveToNext()) {
                String json = cursor.getString(cursor.
                        getColumnIndex("up_img_bean"));
                bean = GsonUtils.fromJson(json, UploadImageBean.class);
                // Since the request id is UNIQUE, at most one row can match, and the break exits
                // after the first one.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bean;
    }

    public synchronized ArrayList<UploadImageBean> getAll() {

        ArrayList<UploadImageBean> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            String sql = "select * from upload_image";
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor == null) return list;
            while (cursor.moveToNext()) {
                UploadImageBean bean;
                // The try is per row, so a row with unparseable JSON is skipped and the remaining
                // rows still load.
                try {
                    String json = cursor.getString(cursor.
                            getColumnIndex("up_img_bean"));
                    bean = GsonUtils.fromJson(json, UploadImageBean.class);
                    if (bean != null) {
                        list.add(bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Each delete runs separately with no transaction. A failure on one bean, including a null
     * element, is printed and the loop continues, while deletions already made stay in place.
     */
    public synchronized void deleteByRequestIds(List<UploadImageBean> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (UploadImageBean bean : list) {
                try {
                    db.delete("upload_image", "up_img_req_id=?",
                            new String[]{bean.getRequestId()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
