package com.mitator.recognition.online.upload.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.mitator.recognition.online.upload.util.UploadPaths;

import java.io.File;
import java.io.IOException;

/**
 * 主要用于重载 数据库操作方法，以实现存储路径指定
 */
public class DatabaseContextWrapper extends ContextWrapper {
    private final String dir;

    public DatabaseContextWrapper(Context base) {
        this(base, UploadPaths.uploadDir);
    }

    public DatabaseContextWrapper(Context base, String dir) {
        super(base);
        this.dir = dir;
    }

    /**
     * Redirects every database file into the given folder (UploadPaths.uploadDir by default) instead of app-private storage.
     * Failures to create the directory or file are only printed, so an unusable path surfaces when
     * SQLite opens it.
     */
    @Override
    public File getDatabasePath(String name) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }

        File databaseFile = new File(dir, name);
        if (!databaseFile.exists()) {
            try {
                databaseFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return databaseFile;
    }

    /**
     * Both overloads ignore mode, factory and errorHandler and open the redirected file directly.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // 注意这里的这个方法，官方说的 open a database. 实际上还是 创建的 SQLiteDatabase
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }
}
