/*
 * Stores product feature vectors for recognition in an SQLite database through a single shared
 * helper, along with a recent-SKU list, label-to-SKU maps for two models and a list of ignored
 * products. Vectors of 128 floats are written as big-endian byte blobs by writeFeature and turned
 * back into float arrays by decodeFeature. Instance write methods are synchronized on the helper,
 * while the static write helpers (writeFeature, writeFeatures, writeRecentSkus) lock the class, so
 * they can also run on a database handle passed in from elsewhere. Read methods are not
 * synchronized. loadAllFeatures hands blob decoding to a thread pool and then polls a shared
 * counter until the expected number of vectors has been decoded or its wait limit runs out.
 */
package com.mitator.recognition.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.mitator.recognition.bean.SFProductInfo;
import com.mitator.recognition.bean.jni.NativeLabel2Sku;
import com.mitator.recognition.config.SFConstant;
import com.mitator.recognition.config.SFFields;
import com.mitator.recognition.db.bean.ProductFeature;
import com.mitator.recognition.util.GsonUtils;
import com.mitator.recognition.util.LogUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper for one database file at schema version 1, reached only through getInstance because the
 * constructor is private.
 */
public class FeatureDatabase extends SQLiteOpenHelper {

    /**
     * Counts vectors decoded on pool threads by readFeatureAsync. It is atomic because pool
     * threads increment it while the loading thread polls it, and loadAllFeatures resets it to
     * zero at the start of each load.
     */
    private final AtomicInteger convertedCount = new AtomicInteger(0);

    /**
     * Lazily created singleton, built once by getInstance under the class lock.
     */
    private static FeatureDatabase instance;
    /**
     * Application-level context wrapper kept for as long as the singleton lives and passed to the
     * helper as its context.
     */
    private static SQLiteContext sqliteContext;

    /**
     * Creates the helper for the feature database at schema version 1.
     *
     * @param context the context to use to open or create the database
     * @param name    of the database file, specify null for an in-memory database
     */
    private FeatureDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    /**
     * 清掉所有表
     */
    public synchronized boolean clearAll() {
        return clearAllTables();
    }

    /**
     * Delegates to writeFeature, which skips the record without writing if the product code is
     * empty or the vector is not exactly 128 floats long. The result only shows that a non-null
     * record was passed in; a skipped or failed write shows up only in the log.
     */
    public synchronized boolean saveFeature(ProductFeature productFeature) {
        if (productFeature == null) {
            return false;
        }
        try {
            SQLiteDatabase database = getWritableDatabase();
            writeFeature(database, productFeature);
            flushAll();
        } catch (Exception e) {
            LogUtils.print("save feature failed productFeature:" + productFeature + ", exception:" + Log.getStackTraceString(e));
        }
        return true;
    }

    /**
     * Each record is written by writeFeatures, which catches failures per record, so one bad
     * record does not stop the rest. The whole list is not wrapped in a transaction.
     */
    public synchronized boolean saveFeatures(List<ProductFeature> productFeatures) {
        if (productFeatures == null || productFeatures.isEmpty()) {
            return false;
        }

        try {
            SQLiteDatabase db = getWritableDatabase();
            writeFeatures(db, productFeatures);
            flush();
        } catch (Exception e) {
            LogUtils.print("save feature list exception:" + Log.getStackTraceString(e));
        }
        return true;
    }

    /**
     * All six deletes run inside one transaction. endTransaction in the finally block commits only
     * if setTransactionSuccessful was reached, so if any delete throws, every table keeps its rows
     * and the method returns false.
     */
    public synchronized boolean clearAllTables() {
        SQLiteDatabase db = null;
        try {
            LogUtils.print("remove all data");
            db = getWritableDatabase();
            db.beginTransaction();
            db.execSQL("delete from feature");
            db.execSQL("delete from mid_feature");
            db.execSQL("delete from recent_sku");
            db.execSQL("delete from basic_label_sku");
            db.execSQL("delete from snacks_label_sku");
            db.execSQL("delete from ignore_product");
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtils.print("deleteAllTable exception:" + Log.getStackTraceString(e));
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    LogUtils.print("deleteAllTable endTransaction exception:" + Log.getStackTraceString(e));
                }
            }
        }
        return false;
    }

    /**
     * The two deletes are separate statements with no transaction, so a failure on the second
     * leaves the feature rows already removed. A null code binds as NULL, and product_code = NULL
     * matches no row.
     */
    public synchronized boolean removeFeaturesByCode(String productCode) {
        try {
            Object[] args = {productCode};
            LogUtils.print("remove all feature by code:" + productCode);
            SQLiteDatabase db = getWritableDatabase();
            // 1. 删除特征表
            db.execSQL("delete from feature where product_code = ?", args);
            // 2. 删除中间特征
            db.execSQL("delete from mid_feature where product_code = ?", args);
            return true;
        } catch (Exception e) {
            LogUtils.print("remove feature by code, code:" + productCode + ", exception:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Builds one placeholder per code, so three codes give "?,?,?" inside IN (...), and the values
     * are bound instead of concatenated into the SQL. A list longer than SQLite's bound-parameter
     * limit makes delete throw, which is logged and returns false.
     */
    public synchronized boolean removeFeaturesByCodes(List<String> removeCodeList) {
        if (removeCodeList == null || removeCodeList.size() < 1) {
            return false;
        }
        StringBuilder builder = new StringBuilder();
        int size = removeCodeList.size();
        String[] args = new String[size];
        for (int i = 0; i < size; i++) {
            args[i] = removeCodeList.get(i);
            if (i < size - 1) {
                builder.append("?,");
            } else {
                builder.append("?");
            }
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // 1. 删除特征表
            db.delete("feature", "product_code IN (" + builder + ")", args);
            // 2. 删除中间特征
            db.delete("mid_feature", "product_code IN (" + builder + ")", args);
            return true;
        } catch (Exception e) {
            LogUtils.print("remove feature by code list, removeCodeList:" + GsonUtils.toJson(removeCodeList) +
                    ", exception:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Ids that are zero or negative are dropped before the query. For {5, 0, -2, 9} the bound args
     * are "5" and "9" with "?,?". If no positive id remains, the method returns false without
     * opening the database.
     */
    public synchronized boolean removeFeaturesByIds(long[] idArray) {
        if (idArray == null || idArray.length < 1) {
            return false;
        }
        List<Long> ids = new ArrayList<>();
        for (long id : idArray) {
            if (id > 0) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return false;
        }

        StringBuilder builder = new StringBuilder();
        int size = ids.size();
        String[] args = new String[size];
        for (int i = 0; i < size; i++) {
            args[i] = String.valueOf(ids.get(i));
            if (i < size - 1) {
                builder.append("?,");
            } else {
                builder.append("?");
            }
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            // 1. 删除特征表
            db.delete("feature", "feature_id IN (" + builder + ")", args);
            // 2. 删除中间特征
            db.delete("mid_feature", "feature_id IN (" + builder + ")", args);
            return true;
        } catch (Exception e) {
            LogUtils.print("remove feature by ids, ids:" + GsonUtils.toJson(idArray) +
                    ", exception:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * An empty or null list returns false and leaves the stored list untouched.
     */
    public synchronized boolean saveRecentSkus(ArrayList<String> skus) {
        if (skus == null || skus.isEmpty()) {
            return false;
        }
        return writeRecentSkus(getWritableDatabase(), skus);
    }

    /**
     * Clears only the intermediate feature table. In this class, mid_feature rows are only ever
     * deleted, never written.
     */
    public synchronized boolean removeMidFeatures() {
        try {
            LogUtils.print("only remove mid feature");
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from mid_feature");
            return true;
        } catch (Exception e) {
            LogUtils.print("only remove mid feature" + Log.getStackTraceString(e));
        }
        return false;
    }

    public synchronized boolean removeBasicLabelSkus() {
        try {
            LogUtils.print("remove all bls product");
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from basic_label_sku");
            return true;
        } catch (Exception e) {
            LogUtils.print("remove all bls product exception: " + Log.getStackTraceString(e));
        }
        return false;
    }

    public synchronized boolean removeIgnoreProducts() {
        try {
            LogUtils.print("remove all ig product");
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from ignore_product");
            return true;
        } catch (Exception e) {
            LogUtils.print("remove all ig product exception: " + Log.getStackTraceString(e));
        }
        return false;
    }


    /**
     * Called by SQLiteOpenHelper only when the database file is first created, the first time a
     * database handle is requested.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Only logs the versions. No table is changed when the version number rises.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        LogUtils.print("product feature db csm update old:" + oldV + ", new:" + newV);
    }

    @Override
    public String toString() {
        return "csm" + super.toString();
    }

    /**
     * The file name is read once, on the first call. Later calls return the same instance and
     * ignore their context argument. The application context is used so that the singleton does
     * not hold on to the caller's context.
     */
    public static synchronized FeatureDatabase getInstance(Context context) {
        if (instance == null) {
            sqliteContext = new SQLiteContext(context.getApplicationContext());
            instance = new FeatureDatabase(sqliteContext, SFConstant.readCurrentFeatureFileName(true));
        }
        return instance;
    }

    /**
     * Returns 0 both for an empty table and when the query fails.
     */
    public int getFeatureCount() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select count(*) from feature", null);
            int count = 0;
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            return count;
        } catch (Exception e) {
            LogUtils.print("getProductFeatureCount " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Reads only the first row. Because writeRecentSkus always uses the same key, there is at most
     * one row. Returns null when there is no row, the stored JSON is empty, or an exception
     * occurs.
     */
    public ArrayList<String> getRecentSkus() {
        Cursor cursor = null;
        ArrayList<String> skus = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("recent_sku", new String[]{"recent_sku"}, null, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("recent_sku");
                String json = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(json)) {
                    skus = GsonUtils.fromJson(json, new TypeToken<ArrayList<String>>() {
                    }.getType());
                }
            }
        } catch (Exception e) {
            LogUtils.print("get recent sku exception " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return skus;
    }

    /**
     * Maps one cursor row onto the bean using the column names from createTables, decoding the
     * blob right away on the calling thread.
     */
    private static void readFeature(Cursor cursor, ProductFeature feature) {
        if (feature == null || cursor == null) {
            return;
        }
        feature.setFeatureId(cursor.getLong(cursor.getColumnIndex("feature_id")));
        feature.setProductCode(cursor.getString(cursor.getColumnIndex("product_code")));
        feature.setName(cursor.getString(cursor.getColumnIndex("product_name")));
        feature.setModelVersion(cursor.getString(cursor.getColumnIndex("model_version")));
        feature.setFeature(decodeFeature(cursor.getBlob(cursor.getColumnIndex("feature"))));
        feature.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
    }

    /**
     * Fills the scalar fields at once but decodes the vector on SFFields.ThreadPoolLoadData. The
     * blob bytes are copied out of the cursor first, because the cursor is closed before the pool
     * task runs. Until the task finishes, the bean's vector is unset, and each finished task
     * increments convertedCount.
     */
    private void readFeatureAsync(Cursor cursor, final ProductFeature feature) {
        if (feature == null || cursor == null) {
            return;
        }
        feature.setFeatureId(cursor.getLong(cursor.getColumnIndex("feature_id")));
        feature.setProductCode(cursor.getString(cursor.getColumnIndex("product_code")));
        feature.setName(cursor.getString(cursor.getColumnIndex("product_name")));
        feature.setModelVersion(cursor.getString(cursor.getColumnIndex("model_version")));
        final byte[] bytes = cursor.getBlob(cursor.getColumnIndex("feature"));
        SFFields.ThreadPoolLoadData.execute(new Runnable() {
            @Override
            public void run() {
                feature.setFeature(decodeFeature(bytes));
                convertedCount.incrementAndGet();
            }
        });
        feature.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
    }


    /**
     * Reverses writeFeature. Both sides use ByteBuffer's default big-endian order, so a 512-byte
     * blob becomes 128 floats. A length that is not a multiple of 4 loses its trailing bytes, and
     * a null or empty blob gives null.
     */
    public static float[] decodeFeature(byte[] bytes) {
        if (bytes == null || bytes.length < 1) {
            return null;
        }
        FloatBuffer floatBuffer = ByteBuffer.wrap(bytes).asFloatBuffer();
        float[] feature = new float[floatBuffer.limit()];
        floatBuffer.get(feature);
        return feature;
    }

    /**
     * Creates all of the tables if they do not exist.
     *
     * @param db the database context
     */
    public static void createTables(SQLiteDatabase db) {
        // The "if not exists" clauses make repeated calls harmless. Because the method is static,
        // it can also build the schema on a database that was not opened by this helper.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE if not exists feature (")
                .append("feature_id long primary key, ")
                .append("product_code varchar(30) , ")
                .append("product_name varchar(30) , ")
                .append("feature blob, ")
                .append("model_version varchar(30), ")
                .append("timestamp long, ")
                .append("extra_info varchar")
                .append(")");
        db.execSQL(builder.toString());

        // 中间特征表
        db.execSQL("CREATE TABLE if not exists mid_feature (feature_id long primary key, product_code varchar(30) , product_name varchar(30) , mid_feature blob, model_version varchar(30), timestamp long, extra_info varchar)");

        // 最近出现的SKU
        db.execSQL("CREATE TABLE if not exists recent_sku (recent_id int primary key, recent_sku varchar )");

        // 基础模型的标签对应的SKU
        db.execSQL("CREATE TABLE if not exists basic_label_sku (basic_label int primary key, basic_sku varchar(20) )");

        // 零食模型的标签对应的SKU
        db.execSQL("CREATE TABLE if not exists snacks_label_sku (snacks_label int primary key, snacks_sku varchar(20) )");

        // 过滤商品表
        db.execSQL("CREATE TABLE if not exists ignore_product (p_code varchar(20) PRIMARY KEY, p_name varchar(30), p_price double )");
    }

    /**
     * 最近的SKU列表以JSON形式存成一行
     */
    public static synchronized boolean writeRecentSkus(SQLiteDatabase database, ArrayList<String> skus) {
        // Every call writes the key 1001 with CONFLICT_REPLACE, so the table keeps a single row
        // and each save overwrites the previous list. The string "1001" is stored as an integer
        // because the column has integer affinity.
        if (skus == null || skus.isEmpty()) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("recent_id", "1001");
            values.put("recent_sku", GsonUtils.toJson(skus, new TypeToken<ArrayList<String>>() {
            }.getType()));
            database.insertWithOnConflict("recent_sku", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (Exception e) {
            LogUtils.print("updateRecentSku " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * CONFLICT_REPLACE on the basic_label primary key means that saving a label that already
     * exists overwrites its SKU.
     */
    public synchronized boolean saveBasicLabelSku(NativeLabel2Sku labelSku) {
        if (labelSku == null) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("basic_label", labelSku.label);
            values.put("basic_sku", labelSku.sku);
            SQLiteDatabase db = getWritableDatabase();
            db.insertWithOnConflict("basic_label_sku", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (Exception e) {
            LogUtils.print("updateBasicLabel2Sku " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * The inserts run one by one with no transaction. If one throws, for example on a null array
     * element, the earlier labels stay saved, the rest are skipped, and the method returns false.
     */
    public synchronized boolean saveSnacksLabelSkus(NativeLabel2Sku[] labelSkus) {
        if (labelSkus == null || labelSkus.length < 1) {
            return false;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            for (NativeLabel2Sku labelSku : labelSkus) {
                ContentValues values = new ContentValues();
                values.put("snacks_label", labelSku.label);
                values.put("snacks_sku", labelSku.sku);
                db.insertWithOnConflict("snacks_label_sku", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            return true;
        } catch (Exception e) {
            LogUtils.print("updateSnacksLabel2Sku array:" + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Deletes every ignored product, then inserts the new list. An empty or null list returns
     * false before anything is deleted, so clearing the table needs removeIgnoreProducts. If an
     * insert throws, only the products inserted before it remain.
     */
    public synchronized boolean replaceIgnoreProducts(List<SFProductInfo> ignoreProducts) {
        if (ignoreProducts == null || ignoreProducts.isEmpty()) {
            return false;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from ignore_product");
            for (SFProductInfo product : ignoreProducts) {
                ContentValues values = new ContentValues();
                values.put("p_code", product.getCode());
                values.put("p_name", product.getName());
                values.put("p_price", product.getPrice());
                db.insertWithOnConflict("ignore_product", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            return true;
        } catch (Exception e) {
            LogUtils.print("update ig product " + Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 根据编码查询所有商品特征
     *
     * @param db          DB
     * @param productCode 商品编码
     * @return 该商品的特征集合
     */
    public static List<ProductFeature> queryFeaturesByCode(SQLiteDatabase db, String productCode) {
        // Returns null for a missing database or an empty code, but an empty list when no rows
        // match. A row that fails to decode is logged and skipped, so the list may be shorter than
        // the number of matching rows.
        if (db == null || TextUtils.isEmpty(productCode)) {
            return null;
        }
        List<ProductFeature> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from feature where product_code = ?", new String[]{productCode});
            while (cursor != null && cursor.moveToNext()) {
                try {
                    ProductFeature feature = new ProductFeature();
                    readFeature(cursor, feature);
                    list.add(feature);
                } catch (Exception e) {
                    LogUtils.print("find all by code inner exception:" + Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            LogUtils.print("find all by code exception " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Uses the same placeholder scheme as removeFeaturesByCodes, so two codes give "in (?,?)". The
     * null and empty-list rules and the per-row skipping match queryFeaturesByCode.
     */
    public static List<ProductFeature> queryFeaturesByCodes(SQLiteDatabase db, List<String> codes) {
        if (db == null || codes == null || codes.isEmpty()) {
            return null;
        }
        List<ProductFeature> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            StringBuilder condition = new StringBuilder();
            condition.append("(");
            for (int i = 0; i < codes.size(); i++) {
                condition.append("?");
                if (i < (codes.size() - 1)) {
                    condition.append(",");
                }
            }
            condition.append(")");
            cursor = db.rawQuery("select * from feature where product_code in " + condition, codes.toArray(new String[0]));
            while (cursor != null && cursor.moveToNext()) {
                try {
                    ProductFeature feature = new ProductFeature();
                    readFeature(cursor, feature);
                    list.add(feature);
                } catch (Exception e) {
                    LogUtils.print("find all by code list inner exception:" + Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            LogUtils.print("find all by code list exception " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Exceptions are caught per record, so a failing record is logged and the loop continues with
     * the next one.
     */
    public static synchronized void writeFeatures(SQLiteDatabase database, List<ProductFeature> productFeatures) {
        if (productFeatures == null || productFeatures.isEmpty()) {
            return;
        }
        for (ProductFeature productFeature : productFeatures) {
            try {
                writeFeature(database, productFeature);
            } catch (Exception e) {
                LogUtils.print("exec insert product for exception:" + e.getMessage());
            }
        }
    }

    /**
     * Only 128-float vectors are written, as 512-byte big-endian blobs. INSERT OR REPLACE keys on
     * feature_id, so a record with an existing id overwrites that row instead of adding one.
     * extra_info is always written as an empty string.
     */
    public static synchronized void writeFeature(SQLiteDatabase database, ProductFeature productFeature) {
        if (productFeature == null || TextUtils.isEmpty(productFeature.getProductCode())) {
            return;
        }
        float[] toWriteFeature = productFeature.getFeature();
        if (toWriteFeature == null || toWriteFeature.length != 128) {
            return;
        }

        Long featureId = productFeature.getFeatureId();
        String productCode = productFeature.getProductCode();
        String productName = productFeature.getName();
        byte[] featureArray = null;
        if (toWriteFeature.length >= 1) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(toWriteFeature.length * Float.BYTES);
            FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
            floatBuffer.put(toWriteFeature);
            featureArray = byteBuffer.array();
        }
        database.execSQL("INSERT OR REPLACE INTO feature (feature_id, product_code, product_name, feature, model_version, timestamp, extra_info ) values(?,?,?,?,?,?,?)",
                new Object[]{featureId, productCode, productName,
                        featureArray,
                        productFeature.getModelVersion(),
                        productFeature.getTimeStamp(), ""});
    }

    /**
     * productTotal counts every row read, including rows that fail to decode, while the logged
     * load figure is the number of distinct codes. Five rows over two codes log total 5 and load
     * 2.
     */
    public HashMap<String, List<ProductFeature>> groupFeaturesByCode() {
        HashMap<String, List<ProductFeature>> group = new HashMap<>();
        int productTotal = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select * from feature", null);
            while (cursor != null && cursor.moveToNext()) {
                productTotal++;
                try {
                    ProductFeature feature = new ProductFeature();
                    readFeature(cursor, feature);
                    String code = feature.getProductCode();
                    if (group.containsKey(code)) {
                        group.get(code).add(feature);
                    } else {
                        List<ProductFeature> features = new ArrayList<>();
                        features.add(feature);
                        group.put(code, features);
                    }
                } catch (Exception e) {
                    LogUtils.print("get all group by code inner exception:" + Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            LogUtils.print("get all group by code exception " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.print("get all group by code product total:" + productTotal + ", load:" + group.size());
        return group;
    }

    /**
     * Returns true as soon as any row exists for the code, and false on an empty result or an
     * error.
     */
    public boolean hasFeature(String code) {
        Cursor cursor = null;
        boolean has = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select * from feature where product_code = ?", new String[]{code});
            has = cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            LogUtils.print("haveFeature exception:" + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }

    /**
     * Picks the id at position offset in descending order and deletes every smaller id. With ids 1
     * to 10 and offset 3, it picks 7 and keeps 7 to 10, which is offset + 1 rows. If there are no
     * more than offset rows, nothing is deleted and the result is still true.
     */
    public boolean removeFeaturesBeforeOffset(int offset) {
        String sql = "select feature_id from feature order by feature_id desc limit 1 offset " + offset;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                long featureId = cursor.getLong(cursor.getColumnIndex("feature_id"));
                // The read cursor is closed before the write runs. It is then set to null so that
                // the finally block does not close it a second time.
                cursor.close();
                cursor = null;
                try {
                    LogUtils.print("get exceed time stamp before remove:" + featureId);
                    getWritableDatabase().execSQL("delete from feature where feature_id < " + featureId);
                    LogUtils.print("get exceed time stamp after remove");
                } catch (Exception e) {
                    LogUtils.print("get exceed time stamp exception " + Log.getStackTraceString(e));
                    return false;
                }
            }
        } catch (Exception e) {
            LogUtils.print("get exceed time stamp exception " + Log.getStackTraceString(e));
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * productTotal is the number of decoded vectors to wait for. A value of 0 returns as soon as
     * the rows are read. A value above the number of rows read makes the wait run until its cap,
     * and the returned beans may then still have no vector.
     */
    public ArrayList<ProductFeature> loadAllFeatures(int productTotal) {
        // 重置已转换的特征计数
        convertedCount.set(0);
        ArrayList<ProductFeature> allFeatures = new ArrayList<>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select * from feature", null);
            while (cursor != null && cursor.moveToNext()) {
                try {
                    ProductFeature feature = new ProductFeature();
                    readFeatureAsync(cursor, feature);
                    allFeatures.add(feature);
                } catch (Exception e) {
                    LogUtils.print("load all inner exception:" + e.getMessage());
                }
            }
        } catch (Exception e) {
            LogUtils.print("load all exception " + Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // 等待特征转换完成
        int waitTime = 0;
        // waitTime is incremented before each 10 ms sleep, so the wait is capped at 3000 sleeps,
        // about 30 seconds. If every vector is already decoded, the loop ends without sleeping.
        while (convertedCount.get() < productTotal && (waitTime = waitTime + 1) <= 3000) {
            SystemClock.sleep(10);
        }
        if (waitTime >= 3000) {
            LogUtils.print("【异常】学习数据加载不全，总:" + productTotal + ", 加载:" + convertedCount);
        }
        LogUtils.print("load all product load:" + allFeatures.size() +
                ", total:" + productTotal + ", convert:" + convertedCount + ", wait:" + waitTime);
        return allFeatures;
    }

    public static synchronized void flush() {
    }

    public static synchronized void flushAll() {
    }
}
