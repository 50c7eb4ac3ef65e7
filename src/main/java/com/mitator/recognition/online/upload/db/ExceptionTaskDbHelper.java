/*
 * Keeps recognition-exception tasks in a local SQLite table. Each row holds the request id, the
 * yyyyMMdd day it was inserted, and the whole ExceptionTaskBean as JSON from GsonUtils.
 * getInstance hands out one shared helper. It wraps the application context in
 * DatabaseContextWrapper, so the database file goes into UploadPaths.uploadDir rather than
 * app-private storage. Callers add beans with insert and read them back with queryAll or
 * queryByRequestId. They remove rows by request id, by a list of beans, by age with deleteByDate,
 * or all at once with clearAll. Every public data method except queryByRequestId is synchronized,
 * and all of them except insert catch and print their own exceptions.
 */
package com.mitator.recognition.online.upload.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitator.recognition.online.upload.bean.ExceptionTaskBean;
import com.mitator.recognition.online.upload.util.UploadUtils;
import com.mitator.recognition.util.GsonUtils;
import com.mitator.recognition.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别异常 任务
 */
public class ExceptionTaskDbHelper extends SQLiteOpenHelper {
    private static ExceptionTaskDbHelper instance;
    private static DatabaseContextWrapper contextWrapper;

    private ExceptionTaskDbHelper(Context context) {
        // The database name and version 1 are fixed here; the Context passed in is the wrapper,
        // which decides where the file lives.
        super(context, "up_excep_tsk_v2.db", null, 1);
    }


    public static synchronized ExceptionTaskDbHelper getInstance(Context mContext) {
        Log.i("sf_upload", "upload excep tsk getInstance :");

        // Only the first call builds the helper, so the context given on later calls is ignored;
        // taking the application context keeps the singleton from holding a shorter-lived context.
        if (instance == null) {
            contextWrapper = new DatabaseContextWrapper(mContext.getApplicationContext());
            instance = new ExceptionTaskDbHelper(contextWrapper);
        }
        return instance;
    }

    public synchronized void deleteByDate(String date) {
        // Non-numeric input parses to -1, and any value of zero or below returns early, so a bad
        // argument deletes nothing. For a valid yyyyMMdd argument, rows stamped on earlier days
        // are removed and rows from that day on are kept, because the integer column compares
        // numerically and yyyyMMdd numbers sort in calendar order.
        int dateInt = UploadUtils.parseIntOrDefault(date, -1);
        if (dateInt <= 0) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            String selection = "up_excep_tsk_date<?";
            String[] selectionArgs = {String.valueOf(dateInt)};
            db.delete("up_excep_tsk", selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteByRequestId(String requestId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The request-id column is not UNIQUE, so several rows can share one id, and this
            // removes all of them.
            String selection = "up_excep_tsk_req_id=?";
            String[] selectionArgs = {requestId};
            db.delete("up_excep_tsk", selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // Request ids carry no UNIQUE constraint and insertRecord never supplies the autoincrement
        // key, so CONFLICT_REPLACE finds nothing to replace and each insert adds a new row.
        db.execSQL("CREATE TABLE if not exists up_excep_tsk (" +
                "up_excep_tsk_id integer PRIMARY KEY AUTOINCREMENT, " +
                "up_excep_tsk_req_id varchar(30) NOT NULL, " +
                "up_excep_tsk_date integer, " +
                "up_excep_tsk_bean text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The schema is still at version 1, so this only logs and leaves the table as it is.
        LogUtils.print("upload excep tsk db update old:" + oldVersion + ", new:" + newVersion);
    }


    @Override
    public String toString() {
        return "U_E_T" + super.toString();
    }

    /**
     * 返回 false 表示 bean 为空
     * 抛出 RuntimeException 表示 无法打开或新建数据库
     */
    public synchronized boolean insert(ExceptionTaskBean bean) throws RuntimeException {
        if (bean == null) {
            return false;
        }

        // Unlike the other writers, nothing is caught here, so a failure to open the database or
        // to insert reaches the caller.
        SQLiteDatabase db = getWritableDatabase();
        insertRecord(db, bean);
        return true;
    }

    private synchronized void insertRecord(SQLiteDatabase db,ExceptionTaskBean recordBean) {

        ContentValues values = new ContentValues();
        values.put("up_excep_tsk_req_id", recordBean.getRequestId());

        // The stored date is the day of insertion, not a field of the bean, so deleteByDate ages
        // rows by when they were saved.
        String date = UploadUtils.getDateString();
        values.put("up_excep_tsk_date", date);

        // Only this JSON column is read back by the queries; the id and date columns serve lookup
        // and deletion.
        String beanJson = GsonUtils.toJson(recordBean);
        values.put("up_excep_tsk_bean", beanJson);

        db.insertWithOnConflict("up_excep_tsk", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void clearAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "delete from up_excep_tsk";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized ArrayList<ExceptionTaskBean> queryAll() {
        ArrayList<ExceptionTaskBean> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String querySql = "select * from up_excep_tsk";
            cursor = db.rawQuery(querySql, null);

            // A row whose JSON fails to parse, or parses to null, is skipped without stopping the
            // loop. If opening or querying fails, the list gathered so far is returned, so the
            // result is never null.
            while (cursor != null && cursor.moveToNext()) {
                try {
                    String beanJson = cursor.getString(cursor.getColumnIndex("up_excep_tsk_bean"));
                    ExceptionTaskBean taskBean = GsonUtils.fromJson(beanJson, ExceptionTaskBean.class);
                    if (taskBean != null) {
                        result.add(taskBean);
                    }
                }  catch (Exception e) {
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

    public synchronized void deleteAll(List<ExceptionTaskBean> uploadTaskBeanList) {
        if (uploadTaskBeanList == null || uploadTaskBeanList.isEmpty()) {
            return;
        }

        try {
            SQLiteDatabase db = getWritableDatabase();
            for (ExceptionTaskBean taskBean : uploadTaskBeanList) {
                try {
                    String selection = "up_excep_tsk_req_id=?";
                    // Each bean is deleted on its own, so a failing entry, including a null
                    // element, is logged and the remaining beans are still processed.
                    String[] selectionArgs = {taskBean.getRequestId()};
                    db.delete("up_excep_tsk", selection, selectionArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ExceptionTaskBean queryByRequestId(String requestId) {
        ExceptionTaskBean result = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String querySql = "select * from up_excep_tsk where up_excep_tsk_req_id = ?";

            String[] args = {requestId};
            cursor = db.rawQuery(querySql, args);

            // Only the first matching row is parsed; null is returned when nothing matches or when
            // any step throws.
            while (cursor != null && cursor.moveToNext()) {
                String beanJson = cursor.getString(cursor.getColumnIndex("up_excep_tsk_bean"));
                result = GsonUtils.fromJson(beanJson, ExceptionTaskBean.class);

                break;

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
}
