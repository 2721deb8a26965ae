/*
 * Stand-in for the Athena CCID driver library (libaseccid.so), the JNI side of
 * com.selnovel.ccid.AthenaCCID: a CCID smart-card reader with one slot.
 *
 * The reader: every USB device of vendor 0x24DC or 0x0DC3 on the host's USB bus is one reader,
 * listed as "Athena CCID Reader <bus> <address> 0". The bus is the one the Android host lists:
 * its UsbManager (reached through JNI, as this library has no usbfs to scan), with bus and
 * address taken from the device name /dev/bus/usb/<bus>/<address>.
 *
 * The card: its files are in the folder named by the system property stubs.input (default
 * stubs/input), read through JNI when called:
 *   card.atr     the card's ATR in hex; no file = an empty slot (its coming and going are the
 *                insert and removal events);
 *   card.mifare  the memory of a MIFARE Classic card (16 bytes a block, 1 KiB or 4 KiB), which the
 *                reader's pseudo-APDUs reach: FF 82 load key, FF 86 authenticate a sector with a
 *                host key (P1 60/61 key A/B, P2 the sector, or from 32 on a block of the sector,
 *                key as data), FF 88 authenticate with a loaded key, FF B0 read a block, FF D6
 *                write a block;
 *   card/        the card's ISO 7816-4 files: the folder is the MF, each sub-folder a DF named by
 *                its file id or AID in hex, each other file a transparent EF named by its file id
 *                in hex (e.g. 011E); the card answers SELECT (by file id, by AID, by path), READ
 *                BINARY, UPDATE BINARY and GET RESPONSE, in T=0 with 61 xx / 6C xx as ISO 7816-3
 *                has it, and 6D 00 / 6E 00 to what it does not know.
 * Writes go to the card's memory for the life of the process, not back to the files.
 * Out-parameters are written into the java.lang.Long objects handed in; error codes are the
 * 32-bit ATHENACCID_E_* codes, sign-extended.
 */
#include <jni.h>
#include "stubs_input.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>
#include <ctype.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <time.h>
#include <sys/stat.h>

#define E(code) ((jlong) (int32_t) (code))
#define E_NO_CCID_DEV_FOUND        E(0x80000101u)
#define E_WRONG_DEV_BUS_ADDRESS    E(0x80000102u)
#define E_SLOT_TIMEOUT             E(0x80000107u)
#define E_SLOT_ERROR               E(0x80000108u)
#define E_SLOT_NOT_FOUND           E(0x80000109u)
#define E_TRANSMIT_BUFFER_TOO_SMALL E(0x8000010Bu)
#define E_PROTOCOL_MISMATCH        E(0x8000010Cu)
#define E_MEMORY_BUFFER_TOO_SMALL  E(0x8000010Du)
#define E_CARD_WAS_REMOVED         E(0x8000010Eu)
#define E_NO_ATR                   E(0x80000110u)

#define PROTOCOL_T0 1
#define PROTOCOL_T1 2
#define CARD_OUT 0
#define CARD_IN 1
#define CARD_UNAWARE 2
#define MAX_READERS 8
#define MAX_IO 65538
#define MAX_EFS 64

typedef struct {
    int used;
    jlong handle;
    int bus, address;
    int powered;
    int protocol;
    /* card session, reset at power on */
    char df[PATH_MAX];          /* current DF */
    char ef[PATH_MAX];          /* current EF, "" for none */
    uint8_t pending[MAX_IO];    /* response data waiting for GET RESPONSE */
    int pending_len;
    int auth_sector;            /* MIFARE sector authenticated, -1 for none */
    uint8_t keys[32][6];        /* the reader's key slots (FF 82) */
} reader_t;

typedef struct {
    char path[PATH_MAX];
    uint8_t *data;
    int size;
} ef_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static reader_t readers[MAX_READERS];
static char input[PATH_MAX];    /* folder whose card is held below */
static uint8_t mifare[4096];
static int mifare_len = -1;     /* -1: not read yet */
static ef_t efs[MAX_EFS];       /* EFs read so far, with what was written to them */

/* ---------- host side: the stubs.input folder and the USB bus ---------- */

static void clear_card(void)
{
    for (int i = 0; i < MAX_EFS; i++) {
        free(efs[i].data);
        efs[i].data = NULL;
        efs[i].path[0] = '\0';
    }
    mifare_len = -1;
    for (int i = 0; i < MAX_READERS; i++) {
        readers[i].powered = 0;
    }
}

/* Reads stubs.input; another folder than last time holds another card. */
static void refresh_input(JNIEnv *env)
{
    char dir[PATH_MAX];
    stubs_input_dir(env, dir, sizeof dir);
    if (strcmp(dir, input) != 0) {
        clear_card();
        snprintf(input, sizeof input, "%s", dir);
    }
}

static void input_path(char *out, size_t n, const char *name)
{
    snprintf(out, n, "%s/%s", input, name);
}

static int is_file(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

static int is_dir(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int card_present(void)
{
    char path[PATH_MAX];
    input_path(path, sizeof path, "card.atr");
    return is_file(path);
}

/* Reads the card's ATR from card.atr (hex); returns its length, 0 for none. */
static int read_atr(uint8_t *atr, int max)
{
    char path[PATH_MAX];
    input_path(path, sizeof path, "card.atr");
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return 0;
    }
    int n = 0, half = -1, c;
    while ((c = fgetc(f)) != EOF && n < max) {
        if (!isxdigit(c)) {
            continue;
        }
        int v = isdigit(c) ? c - '0' : tolower(c) - 'a' + 10;
        if (half < 0) {
            half = v;
        } else {
            atr[n++] = (uint8_t) (half << 4 | v);
            half = -1;
        }
    }
    fclose(f);
    return n;
}

static int clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/*
 * Lists the readers on the host's USB bus: bus and address of each device of the Athena vendor
 * ids in the UsbManager of the running application. Returns how many were found.
 */
static int list_bus(JNIEnv *env, int *bus, int *address, int max)
{
    int n = 0;
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    if (clear_exception(env) || at == NULL) {
        return 0;
    }
    jmethodID cur = (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;");
    if (clear_exception(env) || cur == NULL) {
        return 0;
    }
    jobject app = (*env)->CallStaticObjectMethod(env, at, cur);
    if (clear_exception(env) || app == NULL) {
        return 0;
    }
    jclass ctx = (*env)->FindClass(env, "android/content/Context");
    jmethodID gss = (*env)->GetMethodID(env, ctx, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;");
    jstring usb = (*env)->NewStringUTF(env, "usb");
    jobject manager = (*env)->CallObjectMethod(env, app, gss, usb);
    if (clear_exception(env) || manager == NULL) {
        return 0;
    }
    jclass um = (*env)->GetObjectClass(env, manager);
    jmethodID gdl = (*env)->GetMethodID(env, um, "getDeviceList", "()Ljava/util/HashMap;");
    jobject map = gdl ? (*env)->CallObjectMethod(env, manager, gdl) : NULL;
    if (clear_exception(env) || map == NULL) {
        return 0;
    }
    jclass hm = (*env)->FindClass(env, "java/util/HashMap");
    jobject values = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, hm, "values", "()Ljava/util/Collection;"));
    jclass coll = (*env)->FindClass(env, "java/util/Collection");
    jobjectArray devices = (jobjectArray) (*env)->CallObjectMethod(env, values,
            (*env)->GetMethodID(env, coll, "toArray", "()[Ljava/lang/Object;"));
    if (clear_exception(env) || devices == NULL) {
        return 0;
    }
    jclass ud = (*env)->FindClass(env, "android/hardware/usb/UsbDevice");
    jmethodID vid = (*env)->GetMethodID(env, ud, "getVendorId", "()I");
    jmethodID name = (*env)->GetMethodID(env, ud, "getDeviceName", "()Ljava/lang/String;");
    if (clear_exception(env) || vid == NULL || name == NULL) {
        return 0;
    }
    jsize count = (*env)->GetArrayLength(env, devices);
    for (jsize i = 0; i < count && n < max; i++) {
        jobject d = (*env)->GetObjectArrayElement(env, devices, i);
        jint v = (*env)->CallIntMethod(env, d, vid);
        jstring s = (jstring) (*env)->CallObjectMethod(env, d, name);
        if (!clear_exception(env) && s != NULL && (v == 0x24DC || v == 0x0DC3)) {
            const char *p = (*env)->GetStringUTFChars(env, s, NULL);
            int b, a;
            const char *last = p ? strrchr(p, '/') : NULL;
            if (last != NULL && last > p) {
                const char *prev = last - 1;
                while (prev > p && *prev != '/') {
                    prev--;
                }
                if (sscanf(prev, "/%d/%d", &b, &a) == 2) {
                    bus[n] = b;
                    address[n] = a;
                    n++;
                }
            }
            if (p != NULL) {
                (*env)->ReleaseStringUTFChars(env, s, p);
            }
        }
        (*env)->DeleteLocalRef(env, d);
        if (s != NULL) {
            (*env)->DeleteLocalRef(env, s);
        }
    }
    return n;
}

static int on_bus(JNIEnv *env, int b, int a)
{
    int bus[16], address[16];
    int n = list_bus(env, bus, address, 16);
    for (int i = 0; i < n; i++) {
        if (bus[i] == b && address[i] == a) {
            return 1;
        }
    }
    return 0;
}

static void set_long(JNIEnv *env, jobject box, jlong value)
{
    if (box == NULL) {
        return;
    }
    jclass c = (*env)->FindClass(env, "java/lang/Long");
    jfieldID f = c ? (*env)->GetFieldID(env, c, "value", "J") : NULL;
    if (f != NULL) {
        (*env)->SetLongField(env, box, f, value);
    }
    clear_exception(env);
}

static reader_t *find_reader(jlong handle)
{
    for (int i = 0; i < MAX_READERS; i++) {
        if (readers[i].used && readers[i].handle == handle) {
            return &readers[i];
        }
    }
    return NULL;
}

/* ---------- the MIFARE memory, reached by the reader's pseudo-APDUs ---------- */

static int load_mifare(void)
{
    if (mifare_len < 0) {
        char path[PATH_MAX];
        input_path(path, sizeof path, "card.mifare");
        FILE *f = fopen(path, "rb");
        mifare_len = 0;
        if (f != NULL) {
            mifare_len = (int) fread(mifare, 1, sizeof mifare, f) / 16 * 16;
            fclose(f);
        }
    }
    return mifare_len;
}

static int sector_of(int block)
{
    return block < 128 ? block / 4 : 32 + (block - 128) / 16;
}

static int trailer_of(int sector)
{
    return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
}

static int sw(uint8_t *out, int at, int sw12)
{
    out[at] = (uint8_t) (sw12 >> 8);
    out[at + 1] = (uint8_t) sw12;
    return at + 2;
}

static int authenticate(reader_t *r, int sector, int key_b, const uint8_t *key, uint8_t *out)
{
    int t = trailer_of(sector);
    r->auth_sector = -1;
    if (sector < 0 || (t + 1) * 16 > load_mifare()) {
        return sw(out, 0, 0x6300);
    }
    if (memcmp(mifare + t * 16 + (key_b ? 10 : 0), key, 6) != 0) {
        return sw(out, 0, 0x6300);
    }
    r->auth_sector = sector;
    return sw(out, 0, 0x9000);
}

/* Answers a CLA FF command as the reader does; returns the response length. */
static int reader_command(reader_t *r, const uint8_t *c, int n, uint8_t *out)
{
    int ins = c[1], p1 = c[2], p2 = c[3];
    int lc = n > 5 ? c[4] : 0;
    if (n > 5 && n != 5 + lc) {
        return sw(out, 0, 0x6700);
    }
    switch (ins) {
    case 0x82: /* load key P2 */
        if (lc != 6 || p2 >= 32) {
            return sw(out, 0, lc != 6 ? 0x6700 : 0x6A86);
        }
        memcpy(r->keys[p2], c + 5, 6);
        return sw(out, 0, 0x9000);
    case 0x86: /* authenticate: P1 60/61 key A/B and P2 the sector below 32, else a block of the sector */
        if (lc != 6) {
            return sw(out, 0, 0x6700);
        }
        return authenticate(r, p2 < 32 ? p2 : sector_of(p2), p1 == 0x61, c + 5, out);
    case 0x88: /* authenticate with loaded key P2, the sector as data */
        if (lc != 1 || p2 >= 32) {
            return sw(out, 0, lc != 1 ? 0x6700 : 0x6A86);
        }
        return authenticate(r, c[5], p1 == 0x61, r->keys[p2], out);
    case 0xB0: { /* read block P2 */
        int le = n == 5 ? (c[4] == 0 ? 16 : c[4]) : 16;
        if (n != 5 || le > 16) {
            return sw(out, 0, 0x6700);
        }
        if (load_mifare() == 0) {
            return sw(out, 0, 0x6A81);
        }
        if (p1 != 0 || (p2 + 1) * 16 > mifare_len || sector_of(p2) != r->auth_sector) {
            return sw(out, 0, 0x6300);
        }
        memcpy(out, mifare + p2 * 16, le);
        if (p2 == trailer_of(sector_of(p2))) {
            memset(out, 0, le < 6 ? le : 6); /* key A never reads back */
        }
        return sw(out, le, 0x9000);
    }
    case 0xD6: /* write block P2 */
        if (lc != 16) {
            return sw(out, 0, 0x6700);
        }
        if (load_mifare() == 0) {
            return sw(out, 0, 0x6A81);
        }
        if (p1 != 0 || p2 == 0 || (p2 + 1) * 16 > mifare_len || sector_of(p2) != r->auth_sector) {
            return sw(out, 0, 0x6300);
        }
        memcpy(mifare + p2 * 16, c + 5, 16);
        return sw(out, 0, 0x9000);
    default:
        return sw(out, 0, 0x6D00);
    }
}

/* ---------- the card's ISO 7816-4 files ---------- */

static ef_t *ef_open(const char *path)
{
    ef_t *freeslot = NULL;
    for (int i = 0; i < MAX_EFS; i++) {
        if (efs[i].data != NULL && strcmp(efs[i].path, path) == 0) {
            return &efs[i];
        }
        if (efs[i].data == NULL && freeslot == NULL) {
            freeslot = &efs[i];
        }
    }
    FILE *f = fopen(path, "rb");
    if (f == NULL || freeslot == NULL) {
        if (f != NULL) {
            fclose(f);
        }
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    freeslot->data = malloc(size > 0 ? size : 1);
    freeslot->size = (int) fread(freeslot->data, 1, size > 0 ? size : 0, f);
    fclose(f);
    snprintf(freeslot->path, sizeof freeslot->path, "%s", path);
    return freeslot;
}

static int is_hex_name(const char *s, int len)
{
    int n = (int) strlen(s);
    if (len > 0 && n != len) {
        return 0;
    }
    if (n == 0 || n % 2 != 0) {
        return 0;
    }
    for (int i = 0; i < n; i++) {
        if (!isxdigit((unsigned char) s[i])) {
            return 0;
        }
    }
    return 1;
}

static void to_hex(const uint8_t *b, int n, char *out)
{
    for (int i = 0; i < n; i++) {
        sprintf(out + 2 * i, "%02X", b[i]);
    }
    out[2 * n] = '\0';
}

/* Finds the entry of dir named (case-insensitively) name; want 1 = folder, 2 = file, 0 = either. */
static int child(const char *dir, const char *name, int want, char *out, size_t n)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    int found = 0;
    if (d == NULL) {
        return 0;
    }
    while (!found && (e = readdir(d)) != NULL) {
        if (strcasecmp(e->d_name, name) == 0) {
            snprintf(out, n, "%s/%s", dir, e->d_name);
            found = (want != 2 && is_dir(out)) || (want != 1 && is_file(out));
        }
    }
    closedir(d);
    return found;
}

/* Finds a DF whose name (its AID) starts with aid, anywhere under dir. */
static int find_aid(const char *dir, const char *aid, char *out, size_t n)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    int found = 0;
    if (d == NULL) {
        return 0;
    }
    while (!found && (e = readdir(d)) != NULL) {
        char path[PATH_MAX];
        if (e->d_name[0] == '.') {
            continue;
        }
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (!is_dir(path)) {
            continue;
        }
        if (is_hex_name(e->d_name, 0) && strncasecmp(e->d_name, aid, strlen(aid)) == 0) {
            snprintf(out, n, "%s", path);
            found = 1;
        } else {
            found = find_aid(path, aid, out, n);
        }
    }
    closedir(d);
    return found;
}

/* Lays out the FCP (tag 62) or FCI (tag 6F) of a file; returns its length. */
static int file_control(const char *path, int tag, uint8_t *out)
{
    const char *base = strrchr(path, '/') + 1;
    uint8_t body[64];
    int n = 0;
    if (is_dir(path)) {
        body[n++] = 0x82; body[n++] = 1; body[n++] = 0x38;
        if (is_hex_name(base, 4)) {
            body[n++] = 0x83; body[n++] = 2;
            body[n++] = (uint8_t) strtol((char[]) {base[0], base[1], 0}, NULL, 16);
            body[n++] = (uint8_t) strtol((char[]) {base[2], base[3], 0}, NULL, 16);
        } else if (is_hex_name(base, 0) && strlen(base) <= 32) {
            int len = (int) strlen(base) / 2;
            body[n++] = 0x84; body[n++] = (uint8_t) len;
            for (int i = 0; i < len; i++) {
                body[n++] = (uint8_t) strtol((char[]) {base[2 * i], base[2 * i + 1], 0}, NULL, 16);
            }
        }
    } else {
        ef_t *ef = ef_open(path);
        int size = ef ? ef->size : 0;
        body[n++] = 0x80; body[n++] = 2; body[n++] = (uint8_t) (size >> 8); body[n++] = (uint8_t) size;
        body[n++] = 0x82; body[n++] = 1; body[n++] = 0x01;
        body[n++] = 0x83; body[n++] = 2;
        body[n++] = (uint8_t) strtol((char[]) {base[0], base[1], 0}, NULL, 16);
        body[n++] = (uint8_t) strtol((char[]) {base[2], base[3], 0}, NULL, 16);
    }
    out[0] = (uint8_t) tag;
    out[1] = (uint8_t) n;
    memcpy(out + 2, body, n);
    return n + 2;
}

typedef struct {
    int cla, ins, p1, p2;
    const uint8_t *data;
    int nc;
    int ne;          /* 0 when no Le */
    int le_wild;     /* Le was 00 (as many as there are) */
} apdu_t;

static int parse_apdu(const uint8_t *c, int n, apdu_t *a)
{
    memset(a, 0, sizeof *a);
    if (n < 4) {
        return 0;
    }
    a->cla = c[0]; a->ins = c[1]; a->p1 = c[2]; a->p2 = c[3];
    if (n == 4) {
        return 1;
    }
    if (n == 5) {
        a->ne = c[4] == 0 ? 256 : c[4];
        a->le_wild = c[4] == 0;
        return 1;
    }
    if (c[4] != 0) {
        a->nc = c[4];
        a->data = c + 5;
        if (n == 5 + a->nc) {
            return 1;
        }
        if (n == 6 + a->nc) {
            a->ne = c[n - 1] == 0 ? 256 : c[n - 1];
            a->le_wild = c[n - 1] == 0;
            return 1;
        }
        return 0;
    }
    if (n < 7) {
        return 0;
    }
    int l = c[5] << 8 | c[6];
    if (n == 7) {
        a->ne = l == 0 ? 65536 : l;
        a->le_wild = l == 0;
        return 1;
    }
    a->nc = l;
    a->data = c + 7;
    if (l != 0 && n == 7 + l) {
        return 1;
    }
    if (l != 0 && n == 9 + l) {
        l = c[n - 2] << 8 | c[n - 1];
        a->ne = l == 0 ? 65536 : l;
        a->le_wild = l == 0;
        return 1;
    }
    return 0;
}

/*
 * Returns data to the host as the protocol allows: in T=0 a command without Le gets 61 xx and
 * the data waits for GET RESPONSE, and a wrong Le gets 6C xx; in T=1 the data goes with the
 * answer when Le asks for it.
 */
static int give(reader_t *r, const apdu_t *a, const uint8_t *data, int len, int short_sw, uint8_t *out)
{
    if (len == 0) {
        return sw(out, 0, 0x9000);
    }
    if (r->protocol == PROTOCOL_T0) {
        if (a->ne == 0) {
            memcpy(r->pending, data, len);
            r->pending_len = len;
            return sw(out, 0, 0x6100 | (len > 255 ? 0 : len));
        }
        if (a->ne > len) {
            return sw(out, 0, 0x6C00 | len);
        }
    } else if (a->ne == 0) {
        return sw(out, 0, 0x9000);
    }
    int n = a->ne < len ? a->ne : len;
    memcpy(out, data, n);
    if (n < len) {
        memcpy(r->pending, data + n, len - n);
        r->pending_len = len - n;
        return sw(out, n, 0x6100 | (len - n > 255 ? 0 : len - n));
    }
    return sw(out, n, (n < a->ne && !a->le_wild) ? short_sw : 0x9000);
}

static int select_file(reader_t *r, const apdu_t *a, uint8_t *out)
{
    char mf[PATH_MAX], path[PATH_MAX], name[80];
    input_path(mf, sizeof mf, "card");
    int found = 0;
    if (a->nc > 32) {
        return sw(out, 0, 0x6700);
    }
    to_hex(a->data ? a->data : (const uint8_t *) "", a->nc, name);
    switch (a->p1) {
    case 0x00: /* file id: the MF, or a file in the current DF, or one beside it */
        if (a->nc == 0 || strcasecmp(name, "3F00") == 0) {
            snprintf(path, sizeof path, "%s", mf);
            found = 1;
        } else if (a->nc == 2) {
            found = child(r->df, name, 0, path, sizeof path);
            if (!found && strcmp(r->df, mf) != 0) {
                char parent[PATH_MAX];
                snprintf(parent, sizeof parent, "%s", r->df);
                *strrchr(parent, '/') = '\0';
                found = child(parent, name, 0, path, sizeof path);
            }
        }
        break;
    case 0x01: /* DF in the current DF */
    case 0x02: /* EF in the current DF */
        found = a->nc == 2 && child(r->df, name, a->p1, path, sizeof path);
        break;
    case 0x04: /* DF by name (AID) */
        found = a->nc > 0 && find_aid(mf, name, path, sizeof path);
        break;
    case 0x08: /* path from the MF */
    case 0x09: /* path from the current DF */
        if (a->nc == 0 || a->nc % 2 != 0) {
            return sw(out, 0, 0x6700);
        }
        snprintf(path, sizeof path, "%s", a->p1 == 0x08 ? mf : r->df);
        found = 1;
        for (int i = 0; found && i < a->nc; i += 2) {
            char step[8], next[PATH_MAX];
            to_hex(a->data + i, 2, step);
            found = child(path, step, 0, next, sizeof next);
            snprintf(path, sizeof path, "%s", next);
        }
        break;
    default:
        return sw(out, 0, 0x6A86);
    }
    if (!found || !is_dir(mf)) {
        return sw(out, 0, 0x6A82);
    }
    if (is_dir(path)) {
        snprintf(r->df, sizeof r->df, "%s", path);
        r->ef[0] = '\0';
    } else {
        snprintf(r->ef, sizeof r->ef, "%s", path);
    }
    uint8_t fc[80];
    int n;
    switch (a->p2 & 0x0C) {
    case 0x00: n = file_control(path, 0x6F, fc); break;
    case 0x04: n = file_control(path, 0x62, fc); break;
    default: n = 0; break;
    }
    return give(r, a, fc, n, 0x9000, out);
}

/* Answers an interindustry command as the card does; returns the response length. */
static int card_command(reader_t *r, const uint8_t *c, int n, uint8_t *out)
{
    apdu_t a;
    if (!parse_apdu(c, n, &a)) {
        return sw(out, 0, 0x6700);
    }
    if ((a.cla & 0xE0) != 0) {
        return sw(out, 0, 0x6E00);
    }
    if (a.ins == 0xC0) { /* GET RESPONSE */
        if (r->pending_len == 0) {
            return sw(out, 0, 0x6985);
        }
        uint8_t data[MAX_IO];
        int len = r->pending_len;
        if (a.ne == 0) {
            a.ne = len;
        }
        if (r->protocol == PROTOCOL_T0 && a.ne > len) {
            return sw(out, 0, 0x6C00 | len); /* the data still waits */
        }
        memcpy(data, r->pending, len);
        r->pending_len = 0;
        return give(r, &a, data, len, 0x9000, out);
    }
    r->pending_len = 0;
    switch (a.ins) {
    case 0xA4:
        return select_file(r, &a, out);
    case 0xB0:
    case 0xD6: {
        if (a.p1 & 0x80) {
            return sw(out, 0, 0x6A81); /* short EF ids: not on this card */
        }
        ef_t *ef = r->ef[0] ? ef_open(r->ef) : NULL;
        int offset = a.p1 << 8 | a.p2;
        if (ef == NULL) {
            return sw(out, 0, 0x6986);
        }
        if (a.ins == 0xD6) {
            if (a.nc == 0) {
                return sw(out, 0, 0x6700);
            }
            if (offset + a.nc > ef->size) {
                return sw(out, 0, 0x6A84);
            }
            memcpy(ef->data + offset, a.data, a.nc);
            return sw(out, 0, 0x9000);
        }
        if (a.ne == 0) {
            return sw(out, 0, 0x6700);
        }
        if (offset >= ef->size) {
            return sw(out, 0, 0x6B00);
        }
        int len = ef->size - offset;
        if (len > a.ne) {
            len = a.ne;
        }
        return give(r, &a, ef->data + offset, len, 0x6282, out);
    }
    default:
        return sw(out, 0, 0x6D00);
    }
}

/* ---------- JNI ---------- */

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nEstablishLibusb(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nCloseLibusb(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    memset(readers, 0, sizeof readers);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_selnovel_ccid_AthenaCCID_nListDrives(JNIEnv *env, jclass cls)
{
    int bus[16], address[16];
    int n = list_bus(env, bus, address, 16);
    jobjectArray names = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; names != NULL && i < n; i++) {
        char name[64];
        snprintf(name, sizeof name, "Athena CCID Reader %d %d 0", bus[i], address[i]);
        jstring s = (*env)->NewStringUTF(env, name);
        (*env)->SetObjectArrayElement(env, names, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return names;
}

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nSetDevice(JNIEnv *env, jobject self, jint fd, jint bus,
        jint address, jint iface, jobject driveHandle)
{
    if (!on_bus(env, bus, address)) {
        return E_WRONG_DEV_BUS_ADDRESS;
    }
    jlong handle = (jlong) bus * 65536 + address * 256 + iface;
    pthread_mutex_lock(&lock);
    reader_t *r = find_reader(handle);
    for (int i = 0; r == NULL && i < MAX_READERS; i++) {
        if (!readers[i].used) {
            r = &readers[i];
            memset(r, 0, sizeof *r);
            r->used = 1;
            r->handle = handle;
            r->bus = bus;
            r->address = address;
        }
    }
    pthread_mutex_unlock(&lock);
    if (r == NULL) {
        return E_NO_CCID_DEV_FOUND;
    }
    set_long(env, driveHandle, handle);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nCloseDevice(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    reader_t *r = find_reader(handle);
    if (r != NULL) {
        r->used = 0;
    }
    pthread_mutex_unlock(&lock);
    return r != NULL ? 0 : E_SLOT_NOT_FOUND;
}

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nWasReaderDisconnected(JNIEnv *env, jobject self,
        jlong handle)
{
    pthread_mutex_lock(&lock);
    reader_t *r = find_reader(handle);
    int bus = r ? r->bus : -1, address = r ? r->address : -1;
    pthread_mutex_unlock(&lock);
    return (r != NULL && on_bus(env, bus, address)) ? 0 : 1;
}

JNIEXPORT jboolean JNICALL Java_com_selnovel_ccid_AthenaCCID_nSlotCardIsInserted(JNIEnv *env, jobject self,
        jlong handle)
{
    pthread_mutex_lock(&lock);
    refresh_input(env);
    int present = find_reader(handle) != NULL && card_present();
    pthread_mutex_unlock(&lock);
    return present ? JNI_TRUE : JNI_FALSE;
}

/* 0 a powered card, 1 a card not powered, 2 no card. */
JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nGetCardStatus(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    refresh_input(env);
    reader_t *r = find_reader(handle);
    jlong status;
    if (r == NULL) {
        status = E_SLOT_NOT_FOUND;
    } else if (!card_present()) {
        r->powered = 0;
        status = 2;
    } else {
        status = r->powered ? 0 : 1;
    }
    pthread_mutex_unlock(&lock);
    return status;
}

/* Waits until the slot is as iEvent asks (CARD_IN, CARD_OUT; CARD_UNAWARE: as it is now). */
JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nSlotWaitForCardEvent(JNIEnv *env, jobject self,
        jlong handle, jlong timeout, jlong event, jobject oCardEvent)
{
    struct timespec start, now, tick = {0, 20 * 1000 * 1000};
    clock_gettime(CLOCK_MONOTONIC, &start);
    while (1) {
        pthread_mutex_lock(&lock);
        refresh_input(env);
        reader_t *r = find_reader(handle);
        int present = card_present();
        if (r != NULL && !present) {
            r->powered = 0;
        }
        pthread_mutex_unlock(&lock);
        if (r == NULL) {
            return E_SLOT_NOT_FOUND;
        }
        set_long(env, oCardEvent, present ? CARD_IN : CARD_OUT);
        if (event == CARD_UNAWARE || (event == CARD_IN) == present) {
            return 0;
        }
        clock_gettime(CLOCK_MONOTONIC, &now);
        long elapsed = (now.tv_sec - start.tv_sec) * 1000 + (now.tv_nsec - start.tv_nsec) / 1000000;
        if (timeout >= 0 && elapsed >= timeout) {
            return E_SLOT_TIMEOUT;
        }
        nanosleep(&tick, NULL);
    }
}

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nSlotPowerOn(JNIEnv *env, jobject self, jlong handle,
        jbyteArray oATR, jobject oAtrLen, jlong preferred, jobject oActiveProtocol)
{
    uint8_t atr[64];
    jlong res = 0;
    pthread_mutex_lock(&lock);
    refresh_input(env);
    reader_t *r = find_reader(handle);
    int n = card_present() ? read_atr(atr, sizeof atr) : 0;
    if (r == NULL) {
        res = E_SLOT_NOT_FOUND;
    } else if (!card_present()) {
        res = E_CARD_WAS_REMOVED;
    } else if (n < 2) {
        res = E_NO_ATR;
    } else if (oATR == NULL || (*env)->GetArrayLength(env, oATR) < n) {
        res = E_MEMORY_BUFFER_TOO_SMALL;
    } else {
        /* the protocols the ATR offers (TD1, TD2, ...); none named means T=0 only */
        int offered = 0, first = -1, y = atr[1] >> 4, i = 2;
        while (y & 0x8) {
            i += ((y & 1) != 0) + ((y & 2) != 0) + ((y & 4) != 0);
            if (i >= n) {
                break;
            }
            int t = atr[i] & 0x0F;
            if (t <= 1) {
                offered |= 1 << t;
                if (first < 0) {
                    first = t;
                }
            }
            y = atr[i] >> 4;
            i++;
        }
        if (offered == 0) {
            offered = 1;
            first = 0;
        }
        int protocol = 0;
        if ((preferred & (1 << first)) != 0) {
            protocol = 1 << first;
        } else if ((preferred & offered & PROTOCOL_T0) != 0) {
            protocol = PROTOCOL_T0;
        } else if ((preferred & offered & PROTOCOL_T1) != 0) {
            protocol = PROTOCOL_T1;
        }
        if (protocol == 0) {
            res = E_PROTOCOL_MISMATCH;
        } else {
            r->powered = 1;
            r->protocol = protocol;
            input_path(r->df, sizeof r->df, "card");
            r->ef[0] = '\0';
            r->pending_len = 0;
            r->auth_sector = -1;
            (*env)->SetByteArrayRegion(env, oATR, 0, n, (const jbyte *) atr);
            set_long(env, oAtrLen, n);
            set_long(env, oActiveProtocol, protocol);
        }
    }
    pthread_mutex_unlock(&lock);
    return res;
}

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nSlotPowerOff(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    reader_t *r = find_reader(handle);
    if (r != NULL) {
        r->powered = 0;
    }
    pthread_mutex_unlock(&lock);
    return r != NULL ? 0 : E_SLOT_NOT_FOUND;
}

JNIEXPORT jlong JNICALL Java_com_selnovel_ccid_AthenaCCID_nSlotTransmit(JNIEnv *env, jobject self, jlong handle,
        jcharArray iCommand, jint iCommandLen, jbyteArray oResponse, jobject oResponseLen)
{
    static uint8_t command[MAX_IO], response[MAX_IO];
    jlong res = 0;
    pthread_mutex_lock(&lock);
    refresh_input(env);
    reader_t *r = find_reader(handle);
    if (r == NULL) {
        res = E_SLOT_NOT_FOUND;
    } else if (!card_present()) {
        r->powered = 0;
        res = E_CARD_WAS_REMOVED;
    } else if (!r->powered) {
        res = E_SLOT_ERROR;
    } else if (iCommand == NULL || iCommandLen < 0 || iCommandLen > MAX_IO
            || (*env)->GetArrayLength(env, iCommand) < iCommandLen) {
        res = E_SLOT_ERROR;
    } else {
        jchar *chars = (*env)->GetCharArrayElements(env, iCommand, NULL);
        for (int i = 0; i < iCommandLen; i++) {
            command[i] = (uint8_t) chars[i];
        }
        (*env)->ReleaseCharArrayElements(env, iCommand, chars, JNI_ABORT);
        int n = iCommandLen < 4 ? sw(response, 0, 0x6700)
                : command[0] == 0xFF ? reader_command(r, command, iCommandLen, response)
                : card_command(r, command, iCommandLen, response);
        if (oResponse == NULL || (*env)->GetArrayLength(env, oResponse) < n) {
            res = E_TRANSMIT_BUFFER_TOO_SMALL;
        } else {
            (*env)->SetByteArrayRegion(env, oResponse, 0, n, (const jbyte *) response);
            set_long(env, oResponseLen, n);
        }
    }
    pthread_mutex_unlock(&lock);
    return res;
}
