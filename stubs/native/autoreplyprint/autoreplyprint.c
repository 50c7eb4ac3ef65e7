/*
 * Stand-in for libautoreplyprint, the label printer's native driver library (a device driver that
 * can't be had here). It exports the functions the JNA bindings AutoReplyPrint, NZPrivate,
 * NZQrcode and NZImage declare, plus the JNI native of com.lvrenyang.nzio.NZNative.
 *
 * Ports are handles. A USB port ("VID:0x....,PID:0x....[,MI:nn]") talks to one stand-in printer
 * whose state (status, resolution, battery, serial number, settings) answers the queries; a
 * memory buffer is a port with no printer behind it. Raster images, density, alignment, feed, cut
 * and raw writes are recorded as ESC/POS bytes into the port; a memory buffer hands them back.
 * A label page (texts, positions, barcode) printed, each cut, and each raster image with the feed
 * and cut after it, on a USB port is also appended as text (TSPL-like lines) to the file named by
 * the environment variable AUTOREPLYPRINT_OUTPUT.
 * QR codes are made by libqrencode, JBIG images by jbigkit.
 */
#include <jni.h>
#include <jbig.h>
#include <pthread.h>
#include <qrencode.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned char *data;
    size_t len, cap;
} bytes_t;

typedef struct port {
    struct port *next;
    int memory;         /* 1: memory buffer, 0: the USB printer */
    size_t limit;       /* a memory buffer holds at most this many bytes */
    bytes_t out;        /* every byte sent to the port */
    int encoding;       /* multi-byte encoding, -1 until set */
    bytes_t page;       /* label page being built, as text */
} port_t;

static struct {
    long long offline, error, paper;
    int width_mm, height_mm, dots_per_mm, battery, speed;
    char name[64], serial[64], bt_name[64], bt_password[64];
    int ptp[9];
} printer = {0, 0, 0, 50, 30, 8, 100, 100, "AutoReplyPrint", "", "", "", {0}};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static port_t *ports = NULL;

static void append(bytes_t *b, const void *p, size_t n)
{
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 64;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void appendf(bytes_t *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void appendf(bytes_t *b, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    append(b, line, n < (int) sizeof line ? (size_t) n : sizeof line - 1);
}

/* A live port for the handle, or NULL; called under lock. */
static port_t *find(void *h)
{
    for (port_t *p = ports; p; p = p->next)
        if (p == h) return p;
    return NULL;
}

/* A live port with the printer behind it; called under lock. */
static port_t *printer_port(void *h)
{
    port_t *p = find(h);
    return p && !p->memory ? p : NULL;
}

static void output(const bytes_t *text)
{
    const char *path = getenv("AUTOREPLYPRINT_OUTPUT");
    FILE *f = path && *path ? fopen(path, "ab") : NULL;
    if (f) {
        fwrite(text->data, 1, text->len, f);
        fclose(f);
    }
}

/* Appends each raster image (GS v 0) in bytes sent to the printer to the output file, as
 * "BITMAP <width> <height>" and a line per row ('#' black, '.' white), then the feeds (ESC J) and
 * cuts (GS V) that follow it in the same bytes. */
static void output_raster(const unsigned char *b, size_t n)
{
    bytes_t text = {0};
    int image = 0;
    for (size_t i = 0; i + 3 <= n; i++) {
        if (i + 8 <= n && b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
            size_t row = b[i + 4] | b[i + 5] << 8, rows = b[i + 6] | b[i + 7] << 8;
            if (i + 8 + row * rows > n) break;
            appendf(&text, "BITMAP %zu %zu\n", row * 8, rows);
            for (size_t y = 0; y < rows; y++) {
                for (size_t x = 0; x < row * 8; x++)
                    append(&text, b[i + 8 + y * row + x / 8] & (0x80 >> (x % 8)) ? "#" : ".", 1);
                append(&text, "\n", 1);
            }
            i += 7 + row * rows;
            image = 1;
        } else if (image && b[i] == 0x1B && b[i + 1] == 0x4A) {
            appendf(&text, "FEED %d\n", b[i += 2]);
        } else if (image && b[i] == 0x1D && b[i + 1] == 0x56) {
            appendf(&text, b[i += 2] ? "HALF CUT\n" : "CUT\n");
        }
    }
    if (text.len) output(&text);
    free(text.data);
}

static int send_bytes(void *h, const unsigned char *data, size_t n)
{
    pthread_mutex_lock(&lock);
    port_t *p = find(h);
    int sent = -1;
    if (p) {
        if (p->memory && p->out.len + n > p->limit) n = p->limit - p->out.len;
        append(&p->out, data, n);
        if (!p->memory) output_raster(data, n);
        sent = (int) n;
    }
    pthread_mutex_unlock(&lock);
    return sent;
}

#define SEND(h, ...) (send_bytes(h, (const unsigned char[]){__VA_ARGS__}, sizeof((const unsigned char[]){__VA_ARGS__})) > 0)

static port_t *open_port(int memory, size_t limit)
{
    port_t *p = calloc(1, sizeof *p);
    p->memory = memory;
    p->limit = limit;
    p->encoding = -1;
    pthread_mutex_lock(&lock);
    p->next = ports;
    ports = p;
    pthread_mutex_unlock(&lock);
    return p;
}

void *CP_Port_OpenUsb(const char *name, int autoreplymode)
{
    unsigned vid, pid, mi;
    char tail;
    (void) autoreplymode;
    if (!name || (sscanf(name, "VID:0x%4x,PID:0x%4x%c", &vid, &pid, &tail) != 2
                  && sscanf(name, "VID:0x%4x,PID:0x%4x,MI:%2u%c", &vid, &pid, &mi, &tail) != 3))
        return NULL;
    return open_port(0, 0);
}

void *CP_Port_OpenMemoryBuffer(int buffer_size)
{
    return buffer_size > 0 ? open_port(1, (size_t) buffer_size) : NULL;
}

int CP_Port_IsOpened(void *h)
{
    pthread_mutex_lock(&lock);
    int opened = find(h) != NULL;
    pthread_mutex_unlock(&lock);
    return opened;
}

int CP_Port_Close(void *h)
{
    pthread_mutex_lock(&lock);
    port_t **pp = &ports;
    while (*pp && *pp != h) pp = &(*pp)->next;
    port_t *p = *pp;
    if (p) *pp = p->next;
    pthread_mutex_unlock(&lock);
    if (!p) return 0;
    free(p->out.data);
    free(p->page.data);
    free(p);
    return 1;
}

int CP_Port_Write(void *h, const unsigned char *buffer, int count, int timeout)
{
    (void) timeout;
    return count < 0 || !buffer ? -1 : send_bytes(h, buffer, (size_t) count);
}

/* Copies up to buffer_size bytes of what the memory buffer holds; returns how many it holds. */
int CP_Port_GetMemoryBufferData(void *h, unsigned char *buffer, int buffer_size)
{
    pthread_mutex_lock(&lock);
    port_t *p = find(h);
    int len = -1;
    if (p && p->memory) {
        len = (int) p->out.len;
        if (buffer && buffer_size > 0) memcpy(buffer, p->out.data, len < buffer_size ? len : buffer_size);
    }
    pthread_mutex_unlock(&lock);
    return len;
}

int CP_Printer_GetPrinterStatusInfo(void *h, long long *offline, long long *error, long long *paper)
{
    pthread_mutex_lock(&lock);
    int ok = printer_port(h) != NULL;
    if (ok) {
        *offline = printer.offline;
        *error = printer.error;
        *paper = printer.paper;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

int CP_Printer_GetPrinterResolutionInfo(void *h, int *width_mm, int *height_mm, int *dots_per_mm)
{
    pthread_mutex_lock(&lock);
    int ok = printer_port(h) != NULL;
    if (ok) {
        *width_mm = printer.width_mm;
        *height_mm = printer.height_mm;
        *dots_per_mm = printer.dots_per_mm;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

int CP_Pos_QueryPrintResult(void *h, int timeout)
{
    (void) timeout;
    pthread_mutex_lock(&lock);
    int ok = printer_port(h) != NULL && printer.error == 0 && printer.offline == 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

int CP_Pos_PrintSelfTestPage(void *h) { return SEND(h, 0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02); }
int CP_Pos_SetPrintDensity(void *h, int density) { return SEND(h, 0x1D, 0x7C, density); }
int CP_Pos_SetPrintAreaLeftMargin(void *h, int n) { return SEND(h, 0x1D, 0x4C, n & 0xFF, (n >> 8) & 0xFF); }
int CP_Pos_SetPrintAreaWidth(void *h, int n) { return SEND(h, 0x1D, 0x57, n & 0xFF, (n >> 8) & 0xFF); }
int CP_Pos_SetAlignment(void *h, int alignment) { return SEND(h, 0x1B, 0x61, alignment); }
int CP_BlackMark_FindNextBlackMark(void *h) { return SEND(h, 0x1D, 0x0C); }
int CP_Pos_HalfCutPaper(void *h) { return SEND(h, 0x1D, 0x56, 0x01); }
int CP_Pos_SetMultiByteMode(void *h) { return SEND(h, 0x1C, 0x26); }

int CP_Pos_KickOutDrawer(void *h, int drawer, int on_ms, int off_ms)
{
    return SEND(h, 0x1B, 0x70, drawer, on_ms / 2 > 255 ? 255 : on_ms / 2, off_ms / 2 > 255 ? 255 : off_ms / 2);
}

int CP_Pos_FeedDot(void *h, int dots)
{
    int ok = 1;
    for (; dots > 0 && ok; dots -= 255) ok = SEND(h, 0x1B, 0x4A, dots > 255 ? 255 : dots);
    return ok;
}

int CP_Pos_FullCutPaper(void *h)
{
    if (!SEND(h, 0x1D, 0x56, 0x00)) return 0;
    pthread_mutex_lock(&lock);
    if (printer_port(h)) output(&(bytes_t){(unsigned char *) "CUT\n", 4, 4});
    pthread_mutex_unlock(&lock);
    return 1;
}

int CP_Pos_SetMultiByteEncoding(void *h, int encoding)
{
    if (!SEND(h, 0x1C, 0x43, encoding)) return 0;
    pthread_mutex_lock(&lock);
    port_t *p = find(h);
    if (p) p->encoding = encoding;
    pthread_mutex_unlock(&lock);
    return p != NULL;
}

/* Scales the ARGB image to dstw x dsth, makes it black and white and sends it as GS v 0. */
int CP_Pos_PrintRasterImageFromData(void *h, int dstw, int dsth, const unsigned int *argb, int width, int height,
                                    int binaryzation_method, int compress_method)
{
    (void) binaryzation_method;
    (void) compress_method;
    if (!argb || width <= 0 || height <= 0 || dstw <= 0 || dsth <= 0 || dstw > 0xFFFF * 8 || dsth > 0xFFFF) return 0;
    int row = (dstw + 7) / 8;
    size_t n = 8 + (size_t) row * dsth;
    unsigned char *cmd = calloc(1, n);
    memcpy(cmd, (unsigned char[]){0x1D, 0x76, 0x30, 0x00, row & 0xFF, row >> 8, dsth & 0xFF, dsth >> 8}, 8);
    for (int y = 0; y < dsth; y++)
        for (int x = 0; x < dstw; x++) {
            unsigned c = argb[(size_t) (y * height / dsth) * width + x * width / dstw];
            unsigned lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            if ((c >> 24) >= 0x80 && lum < 0x80) cmd[8 + (size_t) y * row + x / 8] |= 0x80 >> (x % 8);
        }
    int ok = send_bytes(h, cmd, n) == (int) n;
    free(cmd);
    return ok;
}

int CP_Label_PageBegin(void *h, int x, int y, int width, int height, int rotation)
{
    pthread_mutex_lock(&lock);
    port_t *p = find(h);
    if (p) {
        p->page.len = 0;
        appendf(&p->page, "SIZE %d dot,%d dot\nREFERENCE %d,%d\nDIRECTION %d\n", width, height, x, y, rotation * 90);
        if (p->encoding == 1) appendf(&p->page, "CODEPAGE UTF-8\n");
        else if (p->encoding >= 0) appendf(&p->page, "CODEPAGE %d\n", p->encoding);
        appendf(&p->page, "CLS\n");
    }
    pthread_mutex_unlock(&lock);
    return p != NULL;
}

static int add_to_page(void *h, const char *line)
{
    pthread_mutex_lock(&lock);
    port_t *p = find(h);
    int ok = p && p->page.len > 0;
    if (ok) append(&p->page, line, strlen(line));
    pthread_mutex_unlock(&lock);
    return ok;
}

int CP_Label_DrawText(void *h, int x, int y, int font, int style, const char *str)
{
    char line[1024];
    snprintf(line, sizeof line, "TEXT %d,%d,\"%d\",%d,\"%s\"\n", x, y, font, style, str ? str : "");
    return add_to_page(h, line);
}

int CP_Label_DrawBarcode(void *h, int x, int y, int type, int text_position, int height, int unit_width,
                         int rotation, const char *str)
{
    char line[1024], kind[16];
    if (type == 8) strcpy(kind, "128");
    else snprintf(kind, sizeof kind, "%d", type);
    snprintf(line, sizeof line, "BARCODE %d,%d,\"%s\",%d,%d,%d,%d,%d,\"%s\"\n", x, y, kind, height, text_position,
             rotation * 90, unit_width, unit_width, str ? str : "");
    return add_to_page(h, line);
}

/* Sends the page to the port; a page on the printer is also appended to the output file. */
int CP_Label_PagePrint(void *h, int copies)
{
    pthread_mutex_lock(&lock);
    port_t *p = find(h);
    int ok = p && p->page.len > 0;
    if (ok) {
        appendf(&p->page, "PRINT %d\n", copies);
        size_t room = p->memory && p->out.len + p->page.len > p->limit ? p->limit - p->out.len : p->page.len;
        append(&p->out, p->page.data, room);
        if (!p->memory) output(&p->page);
        p->page.len = 0;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

int CP_Proto_QueryBatteryLevel(void *h, int timeout)
{
    (void) timeout;
    pthread_mutex_lock(&lock);
    int level = printer_port(h) ? printer.battery : -1;
    pthread_mutex_unlock(&lock);
    return level;
}

int CP_Proto_QuerySerialNumber(void *h, char *buffer, int count, int timeout)
{
    (void) timeout;
    pthread_mutex_lock(&lock);
    int len = -1;
    if (printer_port(h) && buffer && count > 0) {
        len = (int) strlen(printer.serial);
        if (len > count) len = count;
        memcpy(buffer, printer.serial, len);
    }
    pthread_mutex_unlock(&lock);
    return len;
}

static int set_pair(void *h, char *a, const char *va, char *b, const char *vb)
{
    pthread_mutex_lock(&lock);
    int ok = printer_port(h) && va && vb && strlen(va) < 64 && strlen(vb) < 64;
    if (ok) {
        strcpy(a, va);
        strcpy(b, vb);
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

int CP_Proto_SetSystemNameAndSerialNumber(void *h, const char *name, const char *serial)
{
    return set_pair(h, printer.name, name, printer.serial, serial);
}

int CP_Proto_SetBluetoothNameAndPassword(void *h, const char *name, const char *password)
{
    return set_pair(h, printer.bt_name, name, printer.bt_password, password);
}

int CP_Proto_SetPTPBasicParameters(void *h, int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8)
{
    pthread_mutex_lock(&lock);
    int ok = printer_port(h) != NULL;
    if (ok) memcpy(printer.ptp, (int[]){p0, p1, p2, p3, p4, p5, p6, p7, p8}, sizeof printer.ptp);
    pthread_mutex_unlock(&lock);
    return ok;
}

int CP_Settings_Hardware_SetPrintSpeed(void *h, int speed)
{
    pthread_mutex_lock(&lock);
    int ok = printer_port(h) != NULL && speed > 0;
    if (ok) printer.speed = speed;
    pthread_mutex_unlock(&lock);
    return ok;
}

/* QR codes, through libqrencode. version -1 picks one; level 0-3 is L, M, Q, H and 4 lets it choose. */
static QRcode *qrcode(const char *content, int version, int level)
{
    if (!content || version < -1 || version > 40 || level < 0 || level > 4) return NULL;
    return QRcode_encodeString(content, version < 0 ? 0 : version, level == 4 ? QR_ECLEVEL_L : (QRecLevel) level,
                               QR_MODE_8, 1);
}

int CP_Qrcode_GetQrcodeWidth(const char *content, int version, int level)
{
    QRcode *qr = qrcode(content, version, level);
    int width = qr ? qr->width : 0;
    QRcode_free(qr);
    return width;
}

int CP_Qrcode_GetQrcodeRGBAData(const char *content, int version, int level, int node_size, int border,
                                unsigned int *buffer, int buffer_size, int *width, int *height)
{
    QRcode *qr = node_size > 0 && border >= 0 ? qrcode(content, version, level) : NULL;
    if (!qr) return 0;
    int side = border * 2 + node_size * qr->width;
    int ok = buffer && (long long) side * side * 4 <= buffer_size;
    *width = *height = side;
    for (int y = 0; ok && y < side; y++)
        for (int x = 0; x < side; x++) {
            int mx = (x - border) / node_size, my = (y - border) / node_size;
            int dark = x >= border && y >= border && mx < qr->width && my < qr->width
                       && (qr->data[my * qr->width + mx] & 1);
            buffer[y * side + x] = dark ? 0xFF000000u : 0xFFFFFFFFu;
        }
    QRcode_free(qr);
    return ok;
}

/* JBIG images, through jbigkit: the ARGB image is made black and white and coded as one plane. */
static void collect(unsigned char *start, size_t len, void *out) { append(out, start, len); }

static int jbig_encode(const unsigned int *argb, int size, int width, int height, int pitch, bytes_t *out)
{
    if (!argb || width <= 0 || height <= 0 || pitch < width * 4 || (long long) pitch * height > size) return 0;
    int row = (width + 7) / 8;
    unsigned char *bits = calloc((size_t) row, height);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            unsigned c = argb[(size_t) y * (pitch / 4) + x];
            unsigned lum = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            if ((c >> 24) >= 0x80 && lum < 0x80) bits[(size_t) y * row + x / 8] |= 0x80 >> (x % 8);
        }
    struct jbg_enc_state s;
    jbg_enc_init(&s, width, height, 1, &bits, collect, out);
    jbg_enc_out(&s);
    jbg_enc_free(&s);
    free(bits);
    return 1;
}

int CP_Image_GetCompressToJBIGDataLength(const unsigned int *argb, int size, int width, int height, int pitch,
                                         int color_mode, int level)
{
    (void) color_mode;
    (void) level;
    bytes_t out = {0};
    int len = jbig_encode(argb, size, width, height, pitch, &out) ? (int) out.len : -1;
    free(out.data);
    return len;
}

int CP_Image_GetCompressToJBIGDataBytes(const unsigned int *argb, int size, int width, int height, int pitch,
                                        int color_mode, int level, unsigned char *buffer, int buffer_size)
{
    (void) color_mode;
    (void) level;
    bytes_t out = {0};
    int len = jbig_encode(argb, size, width, height, pitch, &out) && buffer && (int) out.len <= buffer_size
              ? (int) out.len : 0;
    if (len) memcpy(buffer, out.data, len);
    free(out.data);
    return len;
}

static int jbig_decode(struct jbg_dec_state *s, unsigned char *data, int size)
{
    jbg_dec_init(s);
    return data && size > 0 && jbg_dec_in(s, data, (size_t) size, NULL) == JBG_EOK;
}

int CP_Image_DecodeImageSizeFromJBIGData(unsigned char *data, int size, int *width, int *height)
{
    struct jbg_dec_state s;
    int ok = jbig_decode(&s, data, size);
    if (ok) {
        *width = (int) jbg_dec_getwidth(&s);
        *height = (int) jbg_dec_getheight(&s);
    }
    jbg_dec_free(&s);
    return ok;
}

int CP_Image_DecodeRGBAImageFromJBIGData(unsigned char *data, int size, int options, int plane, unsigned int *argb,
                                         int *width, int *height)
{
    (void) options;
    struct jbg_dec_state s;
    int ok = jbig_decode(&s, data, size) && argb && plane >= 0 && plane < jbg_dec_getplanes(&s);
    if (ok) {
        int w = (int) jbg_dec_getwidth(&s), hgt = (int) jbg_dec_getheight(&s), row = (w + 7) / 8;
        unsigned char *bits = jbg_dec_getimage(&s, plane);
        for (int y = 0; y < hgt; y++)
            for (int x = 0; x < w; x++)
                argb[(size_t) y * w + x] = bits[(size_t) y * row + x / 8] & (0x80 >> (x % 8)) ? 0xFF000000u : 0xFFFFFFFFu;
        *width = w;
        *height = hgt;
    }
    jbg_dec_free(&s);
    return ok;
}

/* JNI: hands a Wi-Fi Direct peer found by NZWiFiP2PDeviceEnumerator to the C callback given to StartScan. */
typedef void (*wifi_p2p_scan_callback)(const char *name, const char *address, const char *type, void *private_data);

JNIEXPORT void JNICALL Java_com_lvrenyang_nzio_NZNative_OnWiFiP2PDeviceScan(JNIEnv *env, jclass cls, jlong function_ptr,
        jlong private_data, jstring name, jstring address, jstring type)
{
    (void) cls;
    if (!function_ptr) return;
    const char *n = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    const char *a = address ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    const char *t = type ? (*env)->GetStringUTFChars(env, type, NULL) : NULL;
    ((wifi_p2p_scan_callback) (intptr_t) function_ptr)(n, a, t, (void *) (intptr_t) private_data);
    if (n) (*env)->ReleaseStringUTFChars(env, name, n);
    if (a) (*env)->ReleaseStringUTFChars(env, address, a);
    if (t) (*env)->ReleaseStringUTFChars(env, type, t);
}
