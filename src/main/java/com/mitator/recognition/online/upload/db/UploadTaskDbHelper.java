/*
 * Stores pending upload tasks in SQLite, one row per request id, with the yyyyMMdd day it was
 * saved and the UploadTaskBean as JSON. getInstance hands out one shared helper whose context is a
 * DatabaseContextWrapper, so the file sits in UploadPaths.uploadDir. Unlike the exception-task
 * table, request ids here are UNIQUE, so saving a task again overwrites its earlier row. Every
 * data method is synchronized and catches and prints its own exceptions. Callers therefore see
 * failure only as an empty or partial list, or a false return from insert.
 */
package com.mitator.recognition.online.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitator.recognition.online.upload.bean.UploadTaskBean;
import com.mitator.recognition.online.upload.util.UploadUtils;
import com.mitator.recognition.util.GsonUtils;
import com.mitator.recognition.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传任务
 */
public class UploadTaskDbHelper extends SQLiteOpenHelper {
    private static UploadTaskDbHelper instance;
    private static DatabaseContextWrapper contextWrapper;

    private UploadTaskDbHelper(Context context) {
        super(context, "up_tsk.db", null, 1);
    }


    public static synchronized UploadTaskDbHelper getInstance(Context mContext) {
        Log.i("sf_upload", "upload tsk getInstance :");

        // The first caller's context fixes the database location; contexts given on later calls
        // are ignored.
        if (instance == null) {
            contextWrapper = new DatabaseContextWrapper(mContext.getApplicationContext());
            instance = new UploadTaskDbHelper(contextWrapper);
        }
        return instance;
    }

    public synchronized void deleteByRequestId(String requestId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Because request ids are unique, at most one row matches.
            String selection = "up_tsk_req_id=?";
            String[] selectionArgs = {requestId};
            db.delete("upload_task", selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE request id is what lets CONFLICT_REPLACE in insertRecord replace an existing
        // task instead of adding a second row.
        db.execSQL("CREATE TABLE if not exists upload_task (" +
                "up_tsk_id integer PRIMARY KEY AUTOINCREMENT, " +
                "up_tsk_req_id varchar(30) NOT NULL UNIQUE, " +
                "up_tsk_date integer, " +
                "up_tsk_bean text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.print("upload tsk db update old:" + oldVersion + ", new:" + newVersion);
    }


    @Override
    public String toString() {
        return "U_I" + super.toString();
    }


    public synchronized void clearAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();

            String sql = "delete from upload_task";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public synchronized boolean insert(UploadTaskBean bean) {
        // Returns false for a null bean or when opening or writing the database throws. The row id
        // from insertWithOnConflict is not checked, so true only means no exception was thrown.
        if (bean == null) {
            return false;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            insertRecord(db, bean);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private synchronized void insertRecord(SQLiteDatabase db,UploadTaskBean recordBean) {

        ContentValues values = new ContentValues();
        values.put("up_tsk_req_id", recordBean.getRequestId());

        String date = UploadUtils.getDateString();
        values.put("up_tsk_date", date);

        String beanJson = GsonUtils.toJson(recordBean);
        values.put("up_tsk_bean", beanJson);

        // On a repeated request id, REPLACE deletes the old row and inserts a new one with a fresh
        // autoincrement id and today's date. For example, re-saving a task first stored two days
        // ago makes deleteByDate treat it as saved today.
        db.insertWithOnConflict("upload_task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized ArrayList<UploadTaskBean> queryAll() {
        ArrayList<UploadTaskBean> result = new ArrayList<>();

        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            String querySql = "select * from upload_task";
            cursor = db.rawQuery(querySql, null);

            // Rows whose JSON cannot be parsed are left out of the result; a failure to open or
            // query returns whatever was collected so far.
            while (cursor != null && cursor.moveToNext()) {
                try {
                    String beanJson = cursor.getString(cursor.getColumnIndex("up_tsk_bean"));
                    UploadTaskBean taskBean = GsonUtils.fromJson(beanJson, UploadTaskBean.class);
                    if (taskBean != null) {
                        result.add(taskBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return result;
    }

    public synchronized void deleteAll(List<UploadTaskBean> uploadTaskBeanList) {
        if (uploadTaskBeanList == null || uploadTaskBeanList.isEmpty()) {
            return;
        }

        try {
            SQLiteDatabase db = getWritableDatabase();
            // Deletion runs per bean, so a bad entry such as a null element is logged and the rest
            // are still deleted.
            for (UploadTaskBean taskBean : uploadTaskBeanList) {
                try {
                    String selection = "up_tsk_req_id=?";
                    String[] selectionArgs = {taskBean.getRequestId()};
                    db.delete("upload_task", selection, selectionArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteByDate(String date) {
        // Anything that is not a positive integer, such as an empty or non-numeric string, stops
        // here. Otherwise rows saved on days before the given yyyyMMdd value are deleted, since
        // the integer column compares numerically.
        int dateInt = UploadUtils.parseIntOrDefault(date, -1);
        if (dateInt <= 0) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            String selection = "up_tsk_date<?";
            String[] selectionArgs = {String.valueOf(dateInt)};
            db.delete("upload_task", selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
