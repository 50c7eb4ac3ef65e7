/*
 * Stand-in for libsfnative, the vendor's native recognition engine (not to be had here).
 * It implements every native of com.mitator.recognition.SFRecognitionApi with simple real work:
 * a 128-bin colour histogram (R 8 x G 4 x B 4, L2-normalised) as the feature of the image read from
 * the cv::Mat whose address Java passes, a gallery of learned features loaded and saved through the
 * Java callback, matching by cosine similarity with the thresholds given (best first), blank-tray
 * detection by the grey-level spread, and a small built-in label list as the "basic model" that
 * product names are matched against.
 *
 * Return codes: 0 ok, -6001 not initialised, -6002 model, -6003 parameter, -6004 image,
 * -6007 blank tray, -6008 trial limit.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DIM 128
#define ERR_NOT_INIT (-6001)
#define ERR_MODEL (-6002)
#define ERR_PARAM (-6003)
#define ERR_IMAGE (-6004)
#define ERR_BLANK (-6007)
#define ERR_TRIAL (-6008)
#define BLANK_STD 6.0f
#define TRIAL_CODES 10

/* The leading members of OpenCV 4's cv::Mat. */
typedef struct {
    int flags, dims, rows, cols;
    unsigned char *data;
    const unsigned char *datastart, *dataend, *datalimit;
    void *allocator, *u;
    int *size_p;
    size_t *step_p;
    size_t step_buf[2];
} MatHeader;

typedef struct {
    char *code, *name;
    jlong id;
    float f[DIM];
} Entry;

static const char *LABELS[] = {
    "苹果", "香蕉", "橙", "梨", "葡萄", "西瓜", "草莓", "芒果", "桃", "菠萝",
    "番茄", "黄瓜", "土豆", "胡萝卜", "白菜", "茄子", "洋葱", "辣椒", "南瓜", "玉米"
};
#define LABEL_COUNT ((int) (sizeof(LABELS) / sizeof(LABELS[0])))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Entry *gallery;
static int count, capacity;
static int inited, trial;
static float base_threshold, compare_threshold;
static jobject callback;
static jlong local_id;
static char *label_sku[LABEL_COUNT];

#define PREFIX(name) Java_com_mitator_recognition_SFRecognitionApi_##name

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void clear_gallery(void) {
    for (int i = 0; i < count; i++) {
        free(gallery[i].code);
        free(gallery[i].name);
    }
    count = 0;
}

static void clear_labels(void) {
    for (int i = 0; i < LABEL_COUNT; i++) {
        free(label_sku[i]);
        label_sku[i] = NULL;
    }
}

static int has_code(const char *code) {
    for (int i = 0; i < count; i++)
        if (strcmp(gallery[i].code, code) == 0) return 1;
    return 0;
}

static int distinct_codes(void) {
    int n = 0;
    for (int i = 0; i < count; i++) {
        int seen = 0;
        for (int j = 0; j < i && !seen; j++) seen = strcmp(gallery[i].code, gallery[j].code) == 0;
        n += !seen;
    }
    return n;
}

static Entry *append(const char *code, const char *name, jlong id, const float *f) {
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 64;
        gallery = realloc(gallery, sizeof(Entry) * capacity);
    }
    Entry *e = &gallery[count++];
    e->code = strdup(code);
    e->name = name ? strdup(name) : NULL;
    e->id = id;
    memcpy(e->f, f, sizeof(float) * DIM);
    return e;
}

/* Learns a feature: the callback persists it and hands back its id. */
static int learn(JNIEnv *env, const char *code, const char *name, const float *f, jlong *id_out) {
    if (trial && !has_code(code) && distinct_codes() >= TRIAL_CODES) return ERR_TRIAL;
    jlong id = ++local_id;
    if (callback != NULL) {
        jclass cls = (*env)->GetObjectClass(env, callback);
        jmethodID m = (*env)->GetMethodID(env, cls, "onFeatureAdded", "(Ljava/lang/String;Ljava/lang/String;[F)J");
        jfloatArray arr = (*env)->NewFloatArray(env, DIM);
        (*env)->SetFloatArrayRegion(env, arr, 0, DIM, f);
        jstring jcode = (*env)->NewStringUTF(env, code);
        jstring jname = name ? (*env)->NewStringUTF(env, name) : NULL;
        id = (*env)->CallLongMethod(env, callback, m, jcode, jname, arr);
        if ((*env)->ExceptionCheck(env)) return ERR_PARAM;
    }
    append(code, name, id, f);
    if (id_out) *id_out = id;
    return 0;
}

/* Histogram feature of the Mat inside box (x1,y1,x2,y2; NULL = whole image) and its grey spread. */
static int mat_feature(jlong ptr, const float *box, float *out, float *spread) {
    MatHeader *m = (MatHeader *) (intptr_t) ptr;
    if (m == NULL || m->data == NULL || m->dims != 2 || m->rows <= 0 || m->cols <= 0) return ERR_IMAGE;
    int depth = m->flags & 7, cn = ((m->flags & 0xFF8) >> 3) + 1;
    if (depth != 0 || cn < 3) return ERR_IMAGE;
    int x0 = 0, y0 = 0, x1 = m->cols, y1 = m->rows;
    if (box != NULL) {
        x0 = box[0] > 0 ? (int) box[0] : 0;
        y0 = box[1] > 0 ? (int) box[1] : 0;
        x1 = box[2] < m->cols ? (int) box[2] : m->cols;
        y1 = box[3] < m->rows ? (int) box[3] : m->rows;
    }
    if (x1 <= x0 || y1 <= y0) return ERR_PARAM;
    double hist[DIM] = {0}, sum = 0, sum2 = 0, norm = 0;
    size_t step = m->step_p[0];
    for (int y = y0; y < y1; y++) {
        const unsigned char *row = m->data + (size_t) y * step;
        for (int x = x0; x < x1; x++) {
            const unsigned char *p = row + (size_t) x * cn;
            hist[(p[0] >> 5) * 16 + (p[1] >> 6) * 4 + (p[2] >> 6)] += 1;
            double grey = 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
            sum += grey;
            sum2 += grey * grey;
        }
    }
    double n = (double) (x1 - x0) * (y1 - y0), mean = sum / n, var = sum2 / n - mean * mean;
    *spread = (float) sqrt(var > 0 ? var : 0);
    for (int i = 0; i < DIM; i++) norm += hist[i] * hist[i];
    norm = sqrt(norm);
    for (int i = 0; i < DIM; i++) out[i] = (float) (hist[i] / norm);
    return 0;
}

static float similarity(const float *a, const float *b) {
    float s = 0;
    for (int i = 0; i < DIM; i++) s += a[i] * b[i];
    return s;
}

static void set_features(JNIEnv *env, jobject result, const float *f, float w, float h) {
    jclass cls = (*env)->GetObjectClass(env, result);
    jfloatArray arr = (*env)->NewFloatArray(env, DIM);
    (*env)->SetFloatArrayRegion(env, arr, 0, DIM, f);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "features", "[F"), arr);
    float b[4] = {0, 0, w, h};
    jfloatArray boxes = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, boxes, 0, 4, b);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "boxes", "[F"), boxes);
}

static void read_param(JNIEnv *env, jobject param) {
    jclass cls = (*env)->GetObjectClass(env, param);
    base_threshold = (*env)->GetFloatField(env, param, (*env)->GetFieldID(env, cls, "baseThreshold", "F"));
    compare_threshold = (*env)->GetFloatField(env, param, (*env)->GetFieldID(env, cls, "compareThreshold", "F"));
}

JNIEXPORT jint JNICALL PREFIX(SFInit)(JNIEnv *env, jobject thiz, jobject context, jobject param, jobject cb) {
    if (param == NULL) return ERR_PARAM;
    pthread_mutex_lock(&lock);
    read_param(env, param);
    if (callback != NULL) (*env)->DeleteGlobalRef(env, callback);
    callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    inited = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jboolean JNICALL PREFIX(SFIsInitSuccess)(JNIEnv *env, jobject thiz) {
    return inited ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL PREFIX(SFRelease)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    clear_gallery();
    clear_labels();
    if (callback != NULL) (*env)->DeleteGlobalRef(env, callback);
    callback = NULL;
    inited = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SFClearFeature)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    clear_gallery();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SFAddFeature)(JNIEnv *env, jobject thiz, jstring code, jlong ptr, jfloatArray box,
                                            jlongArray out) {
    if (code == NULL) return ERR_PARAM;
    float b[4], f[DIM], spread;
    if (box != NULL && (*env)->GetArrayLength(env, box) >= 4) (*env)->GetFloatArrayRegion(env, box, 0, 4, b);
    pthread_mutex_lock(&lock);
    int ret = inited ? mat_feature(ptr, box != NULL ? b : NULL, f, &spread) : ERR_NOT_INIT;
    jlong id = 0;
    if (ret == 0) {
        char *c = dup_jstring(env, code);
        ret = learn(env, c, NULL, f, &id);
        free(c);
    }
    pthread_mutex_unlock(&lock);
    if (ret == 0 && out != NULL && (*env)->GetArrayLength(env, out) > 0) (*env)->SetLongArrayRegion(env, out, 0, 1, &id);
    return ret;
}

JNIEXPORT jint JNICALL PREFIX(SFRemoveFeature)(JNIEnv *env, jobject thiz, jstring code) {
    if (code == NULL) return ERR_PARAM;
    char *c = dup_jstring(env, code);
    pthread_mutex_lock(&lock);
    int kept = 0;
    for (int i = 0; i < count; i++) {
        if (strcmp(gallery[i].code, c) == 0) {
            free(gallery[i].code);
            free(gallery[i].name);
        } else {
            gallery[kept++] = gallery[i];
        }
    }
    count = kept;
    pthread_mutex_unlock(&lock);
    free(c);
    return 0;
}

typedef struct {
    int index;
    float score;
} Score;

static int by_score(const void *a, const void *b) {
    float d = ((const Score *) b)->score - ((const Score *) a)->score;
    return d > 0 ? 1 : d < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL PREFIX(SFRecognize)(JNIEnv *env, jobject thiz, jlong ptr, jint box_count, jobject result,
                                           jboolean need_feature) {
    if (result == NULL) return ERR_PARAM;
    float f[DIM], spread;
    pthread_mutex_lock(&lock);
    int ret = inited ? mat_feature(ptr, NULL, f, &spread) : ERR_NOT_INIT;
    if (ret == 0 && spread < BLANK_STD) ret = ERR_BLANK;
    if (ret != 0) {
        pthread_mutex_unlock(&lock);
        return ret;
    }
    /* Best score per code, one slot per code at the index of its first entry. */
    Score *scores = malloc(sizeof(Score) * (count ? count : 1));
    int n = 0;
    for (int i = 0; i < count; i++) {
        float s = similarity(f, gallery[i].f);
        int j = 0;
        while (j < n && strcmp(gallery[scores[j].index].code, gallery[i].code) != 0) j++;
        if (j == n) {
            scores[n].index = i;
            scores[n++].score = s;
        } else if (s > scores[j].score) {
            scores[j].score = s;
        }
    }
    qsort(scores, n, sizeof(Score), by_score);
    int kept = 0;
    if (n > 0 && scores[0].score >= compare_threshold) {
        while (kept < n && scores[kept].score >= base_threshold && (box_count <= 0 || kept < box_count)) kept++;
    }
    jclass pcls = (*env)->FindClass(env, "com/mitator/recognition/bean/jni/NativeRecognizedResult$NativeRecognizedProduct");
    jmethodID ctor = (*env)->GetMethodID(env, pcls, "<init>", "()V");
    jfieldID fcode = (*env)->GetFieldID(env, pcls, "code", "Ljava/lang/String;");
    jfieldID fname = (*env)->GetFieldID(env, pcls, "name", "Ljava/lang/String;");
    jfieldID fscore = (*env)->GetFieldID(env, pcls, "score", "F");
    jobjectArray products = (*env)->NewObjectArray(env, kept, pcls, NULL);
    for (int k = 0; k < kept; k++) {
        Entry *e = &gallery[scores[k].index];
        jobject p = (*env)->NewObject(env, pcls, ctor);
        (*env)->SetObjectField(env, p, fcode, (*env)->NewStringUTF(env, e->code));
        if (e->name) (*env)->SetObjectField(env, p, fname, (*env)->NewStringUTF(env, e->name));
        (*env)->SetFloatField(env, p, fscore, scores[k].score);
        (*env)->SetObjectArrayElement(env, products, k, p);
        (*env)->DeleteLocalRef(env, p);
    }
    free(scores);
    MatHeader *m = (MatHeader *) (intptr_t) ptr;
    jclass rcls = (*env)->GetObjectClass(env, result);
    (*env)->SetObjectField(env, result,
                           (*env)->GetFieldID(env, rcls, "products",
                                              "[Lcom/mitator/recognition/bean/jni/NativeRecognizedResult$NativeRecognizedProduct;"),
                           products);
    if (need_feature) set_features(env, result, f, (float) m->cols, (float) m->rows);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SFCheckPan)(JNIEnv *env, jobject thiz, jlong ptr) {
    float f[DIM], spread;
    int ret = mat_feature(ptr, NULL, f, &spread);
    return ret != 0 ? ret : spread < BLANK_STD ? ERR_BLANK : 0;
}

JNIEXPORT jint JNICALL PREFIX(SFClearBasicLabel2SkuRelation)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    clear_labels();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SFFeedback)(JNIEnv *env, jobject thiz, jfloatArray features, jfloatArray boxes,
                                          jobjectArray products, jstring ocr, jstring uuid, jlongArray char_stream) {
    if (features == NULL || (*env)->GetArrayLength(env, features) < DIM || products == NULL ||
        (*env)->GetArrayLength(env, products) < 1)
        return ERR_PARAM;
    jobject chosen = (*env)->GetObjectArrayElement(env, products, 0);
    if (chosen == NULL) return ERR_PARAM;
    jclass pcls = (*env)->GetObjectClass(env, chosen);
    jstring jcode = (*env)->GetObjectField(env, chosen, (*env)->GetFieldID(env, pcls, "code", "Ljava/lang/String;"));
    jstring jname = (*env)->GetObjectField(env, chosen, (*env)->GetFieldID(env, pcls, "name", "Ljava/lang/String;"));
    if (jcode == NULL) return ERR_PARAM;
    float f[DIM];
    (*env)->GetFloatArrayRegion(env, features, 0, DIM, f);
    char *code = dup_jstring(env, jcode), *name = dup_jstring(env, jname);
    pthread_mutex_lock(&lock);
    int ret = inited ? learn(env, code, name, f, NULL) : ERR_NOT_INIT;
    pthread_mutex_unlock(&lock);
    free(code);
    free(name);
    if (char_stream != NULL && (*env)->GetArrayLength(env, char_stream) > 0) {
        jlong zero = 0;
        (*env)->SetLongArrayRegion(env, char_stream, 0, 1, &zero);
    }
    return ret;
}

JNIEXPORT jint JNICALL PREFIX(SFGetFeature)(JNIEnv *env, jobject thiz, jlong ptr, jobject result) {
    if (result == NULL) return ERR_PARAM;
    float f[DIM], spread;
    int ret = inited ? mat_feature(ptr, NULL, f, &spread) : ERR_NOT_INIT;
    if (ret == 0 && spread < BLANK_STD) ret = ERR_BLANK;
    if (ret == 0) {
        MatHeader *m = (MatHeader *) (intptr_t) ptr;
        set_features(env, result, f, (float) m->cols, (float) m->rows);
    }
    return ret;
}

JNIEXPORT jint JNICALL PREFIX(SFSetParam)(JNIEnv *env, jobject thiz, jobject param) {
    if (param == NULL) return ERR_PARAM;
    pthread_mutex_lock(&lock);
    read_param(env, param);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SFSetTrialVersion)(JNIEnv *env, jobject thiz, jboolean is_trial) {
    trial = is_trial ? 1 : 0;
    return 0;
}

/* Similarity of the closest features of two learned codes, -1 when either is unknown. */
JNIEXPORT jfloat JNICALL PREFIX(SFTest)(JNIEnv *env, jobject thiz, jstring p1, jstring p2, jstring p3) {
    if (p1 == NULL || p2 == NULL) return -1;
    char *a = dup_jstring(env, p1), *b = dup_jstring(env, p2);
    float best = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < count; i++) {
        if (strcmp(gallery[i].code, a) != 0) continue;
        for (int j = 0; j < count; j++) {
            if (strcmp(gallery[j].code, b) != 0) continue;
            float s = similarity(gallery[i].f, gallery[j].f);
            if (s > best) best = s;
        }
    }
    pthread_mutex_unlock(&lock);
    free(a);
    free(b);
    return best;
}

/* Replaces the gallery with the stored features the callback hands over; returns their count. */
JNIEXPORT jint JNICALL PREFIX(SFLoadData)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (!inited || callback == NULL) {
        pthread_mutex_unlock(&lock);
        return ERR_NOT_INIT;
    }
    clear_gallery();
    jclass cls = (*env)->GetObjectClass(env, callback);
    jobjectArray all = (*env)->CallObjectMethod(env, callback, (*env)->GetMethodID(env, cls, "onLoadFeatures",
                                                    "()[Lcom/mitator/recognition/db/bean/ProductFeature;"));
    if ((*env)->ExceptionCheck(env)) {
        pthread_mutex_unlock(&lock);
        return ERR_MODEL;
    }
    int n = all ? (*env)->GetArrayLength(env, all) : 0;
    for (int i = 0; i < n; i++) {
        jobject pf = (*env)->GetObjectArrayElement(env, all, i);
        jclass pcls = (*env)->GetObjectClass(env, pf);
        jstring jcode = (*env)->CallObjectMethod(env, pf, (*env)->GetMethodID(env, pcls, "getProductCode", "()Ljava/lang/String;"));
        jstring jname = (*env)->CallObjectMethod(env, pf, (*env)->GetMethodID(env, pcls, "getName", "()Ljava/lang/String;"));
        jfloatArray jf = (*env)->CallObjectMethod(env, pf, (*env)->GetMethodID(env, pcls, "getFeature", "()[F"));
        jlong id = (*env)->CallLongMethod(env, pf, (*env)->GetMethodID(env, pcls, "getFeatureId", "()J"));
        if (jcode != NULL && jf != NULL && (*env)->GetArrayLength(env, jf) == DIM) {
            float f[DIM];
            (*env)->GetFloatArrayRegion(env, jf, 0, DIM, f);
            char *code = dup_jstring(env, jcode), *name = dup_jstring(env, jname);
            append(code, name, id, f);
            free(code);
            free(name);
        }
        (*env)->DeleteLocalRef(env, jcode);
        (*env)->DeleteLocalRef(env, jname);
        (*env)->DeleteLocalRef(env, jf);
        (*env)->DeleteLocalRef(env, pcls);
        (*env)->DeleteLocalRef(env, pf);
    }
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jint JNICALL PREFIX(SFLoadCustomizedModel)(JNIEnv *env, jobject thiz, jstring path) {
    char *p = dup_jstring(env, path);
    FILE *f = p ? fopen(p, "rb") : NULL;
    free(p);
    if (f == NULL) return ERR_MODEL;
    fclose(f);
    return 0;
}

/*
 * products holds one "code<TAB>name" line per product. Each label of the built-in list is tied to
 * the first product whose name contains it, and the pair is reported through onBasicLabelSku.
 * Returns the number of labels matched.
 */
JNIEXPORT jint JNICALL PREFIX(SFMatchProductNameWithBasicModel)(JNIEnv *env, jobject thiz, jstring products,
                                                                 jstring path) {
    if (products == NULL) return ERR_PARAM;
    char *text = dup_jstring(env, products);
    int matched = 0;
    pthread_mutex_lock(&lock);
    jmethodID m = NULL;
    if (callback != NULL) {
        m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onBasicLabelSku", "(ILjava/lang/String;)V");
    }
    for (int l = 0; l < LABEL_COUNT; l++) {
        int found = 0;
        for (char *line = text; line != NULL && *line && !found;) {
            char *end = strchr(line, '\n'), *tab = strchr(line, '\t');
            if (end) *end = 0;
            if (tab && strstr(tab + 1, LABELS[l]) != NULL) {
                *tab = 0;
                free(label_sku[l]);
                label_sku[l] = strdup(line);
                *tab = '\t';
                found = 1;
            }
            if (end) *end = '\n';
            line = end ? end + 1 : NULL;
        }
        if (found) {
            matched++;
            if (m != NULL) (*env)->CallVoidMethod(env, callback, m, (jint) l, (*env)->NewStringUTF(env, label_sku[l]));
        }
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return matched;
}
