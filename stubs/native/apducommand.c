/*
 * Stand-in for libapducommand, the e-KTP card library behind lib.apdu.apdu: the reader's SAM and
 * an e-KTP (Indonesian electronic identity) card in the reader's field. What the reader holds comes
 * from the folder named by the system property stubs.input (default stubs/input), read at each step:
 *     ektp.samid      the SAM's id (bytes); no file: no SAM in the reader
 *     ektp.hwid       the reader's hardware id (bytes)
 *     ektp.uid        the card's UID in hex; no file: no card in the field
 *     ektp.photo      the card's photo (JPEG bytes)
 *     ektp.bio        the card's bio data: one field a line, in the order of apdu's data_* fields
 *                     (NIK, name, place/date of birth, religion, address, village, sex, RT/RW,
 *                     marital status, occupation, citizenship, regency, province, blood group,
 *                     district, valid until)
 *     ektp.signature  the card's signature image
 *     ektp.fp1        the card's primary fingerprint template
 *     ektp.fp2        the card's secondary fingerprint template
 * A missing data file is a field the card does not give (its length stays 0).
 * Steps (InitCardProcedure): 0 opens the SAM (SAMID and HWID, empty without a SAM); after GetUID and
 * InitICC with the card's UID have opened the card through the SAM, 1 reads the photo (foto,
 * LenPhoto), 2 the bio data (bioData, bioDataLen, data_*), 4 the signature (Signature, SigLen),
 * 5 and 6 the fingerprints (fingerprint1/fp1Len, fingerprint2/fp2Len). InitICC answers the status
 * words 90 00, or 69 85 without an open SAM, 6A 82 when the card is not (or no longer) in the field.
 * The fields are replaced by arrays of the data's own size.
 */
#include <jni.h>
#include "stubs_input.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int sam_open = 0;
static int card_open = 0;
static unsigned char card_uid[64];
static int card_uid_len = 0;

static void input_path(JNIEnv *env, const char *name, char *out, size_t len)
{
    char dir[1024];
    stubs_input_dir(env, dir, sizeof dir);
    snprintf(out, len, "%s/%s", dir, name);
}

/* The whole file, or NULL when it is missing; *n gets its size. */
static unsigned char *read_input(JNIEnv *env, const char *name, long *n)
{
    char path[1100];
    input_path(env, name, path, sizeof path);
    *n = 0;
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    unsigned char *buf = NULL;
    long size = 0, cap = 0;
    for (;;) {
        if (size == cap) {
            cap = cap ? cap * 2 : 4096;
            unsigned char *b = realloc(buf, cap + 1);
            if (b == NULL) { free(buf); fclose(f); return NULL; }
            buf = b;
        }
        size_t r = fread(buf + size, 1, cap - size, f);
        if (r == 0) break;
        size += (long) r;
    }
    fclose(f);
    buf[size] = 0;
    *n = size;
    return buf;
}

/* The card's UID from ektp.uid (hex); 0 when no card is in the field. */
static int field_uid(JNIEnv *env, unsigned char *uid, int max)
{
    long n;
    unsigned char *text = read_input(env, "ektp.uid", &n);
    if (text == NULL) return 0;
    int len = 0, half = -1;
    for (long i = 0; i < n && len < max; i++) {
        int c = text[i], v;
        if (c >= '0' && c <= '9') v = c - '0';
        else if (c >= 'a' && c <= 'f') v = c - 'a' + 10;
        else if (c >= 'A' && c <= 'F') v = c - 'A' + 10;
        else continue;
        if (half < 0) half = v;
        else { uid[len++] = (unsigned char) (half << 4 | v); half = -1; }
    }
    free(text);
    return len;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, long n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    if (a != NULL && n > 0) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) data);
    return a;
}

static void set_array(JNIEnv *env, jobject thiz, const char *field, const unsigned char *data, long n)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "[B");
    if (id != NULL) (*env)->SetObjectField(env, thiz, id, bytes(env, data, n));
}

static void set_int(JNIEnv *env, jobject thiz, const char *field, int v)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "I");
    if (id != NULL) (*env)->SetIntField(env, thiz, id, v);
}

/* Reads an input file into an array field and its length field (0 when missing). */
static void read_into(JNIEnv *env, jobject thiz, const char *name, const char *field, const char *len_field)
{
    long n;
    unsigned char *data = read_input(env, name, &n);
    set_array(env, thiz, field, data, data ? n : 0);
    set_int(env, thiz, len_field, data ? (int) n : 0);
    free(data);
}

static const char *bio_fields[] = {"data_nik", "data_nama", "data_ttl", "data_agama", "data_alamat",
    "data_desa", "data_jk", "data_rtrw", "data_kawin", "data_kerja", "data_wn", "data_kabupaten",
    "data_provinsi", "data_darah", "data_camat", "data_berlaku"};

static void read_bio(JNIEnv *env, jobject thiz)
{
    long n;
    unsigned char *data = read_input(env, "ektp.bio", &n);
    set_array(env, thiz, "bioData", data, data ? n : 0);
    set_int(env, thiz, "bioDataLen", data ? (int) n : 0);
    long start = 0;
    for (int f = 0; f < (int) (sizeof bio_fields / sizeof bio_fields[0]); f++) {
        long end = start;
        while (data != NULL && end < n && data[end] != '\n') end++;
        long len = end - start;
        if (len > 0 && data[end - 1] == '\r') len--;
        set_array(env, thiz, bio_fields[f], data ? data + start : NULL, data && start < n ? len : 0);
        start = end < n ? end + 1 : n;
    }
    free(data);
}

/* The card is open while it stays in the field with the UID it was opened with. */
static int card_in_field(JNIEnv *env)
{
    unsigned char uid[64];
    int len = field_uid(env, uid, sizeof uid);
    return card_open && len == card_uid_len && memcmp(uid, card_uid, len) == 0;
}

JNIEXPORT void JNICALL Java_lib_apdu_apdu_InitCardProcedure(JNIEnv *env, jobject thiz, jbyte task)
{
    long n;
    switch (task) {
    case 0: {
        unsigned char *sam = read_input(env, "ektp.samid", &n);
        sam_open = sam != NULL;
        card_open = 0;
        set_array(env, thiz, "SAMID", sam, sam ? n : 0);
        free(sam);
        unsigned char *hw = read_input(env, "ektp.hwid", &n);
        set_array(env, thiz, "HWID", hw, hw ? n : 0);
        free(hw);
        break;
    }
    case 1:
        if (card_in_field(env)) read_into(env, thiz, "ektp.photo", "foto", "LenPhoto");
        else set_int(env, thiz, "LenPhoto", 0);
        break;
    case 2:
        if (card_in_field(env)) read_bio(env, thiz);
        else set_int(env, thiz, "bioDataLen", 0);
        break;
    case 4:
        if (card_in_field(env)) read_into(env, thiz, "ektp.signature", "Signature", "SigLen");
        else set_int(env, thiz, "SigLen", 0);
        break;
    case 5:
        if (card_in_field(env)) read_into(env, thiz, "ektp.fp1", "fingerprint1", "fp1Len");
        else set_int(env, thiz, "fp1Len", 0);
        break;
    case 6:
        if (card_in_field(env)) read_into(env, thiz, "ektp.fp2", "fingerprint2", "fp2Len");
        else set_int(env, thiz, "fp2Len", 0);
        break;
    default:
        break;
    }
}

JNIEXPORT jbyteArray JNICALL Java_lib_apdu_apdu_GetUID(JNIEnv *env, jobject thiz)
{
    unsigned char uid[64];
    int len = field_uid(env, uid, sizeof uid);
    return bytes(env, uid, len);
}

JNIEXPORT void JNICALL Java_lib_apdu_apdu_setcarduid(JNIEnv *env, jobject thiz, jbyteArray uid, jint len)
{
    jsize have = uid ? (*env)->GetArrayLength(env, uid) : 0;
    if (len > have) len = have;
    if (len > (jint) sizeof card_uid) len = sizeof card_uid;
    if (len > 0) (*env)->GetByteArrayRegion(env, uid, 0, len, (jbyte *) card_uid);
    card_uid_len = len > 0 ? len : 0;
    card_open = 0;
}

JNIEXPORT jbyteArray JNICALL Java_lib_apdu_apdu_InitICC(JNIEnv *env, jobject thiz, jbyteArray uid)
{
    static const unsigned char ok[2] = {0x90, 0x00}, no_sam[2] = {0x69, 0x85}, no_card[2] = {0x6A, 0x82};
    unsigned char field[64];
    int len = field_uid(env, field, sizeof field);
    jsize n = uid ? (*env)->GetArrayLength(env, uid) : 0;
    card_open = 0;
    if (!sam_open) return bytes(env, no_sam, 2);
    if (len == 0 || n != len || n > (jsize) sizeof card_uid) return bytes(env, no_card, 2);
    (*env)->GetByteArrayRegion(env, uid, 0, n, (jbyte *) card_uid);
    if (memcmp(card_uid, field, len) != 0) return bytes(env, no_card, 2);
    card_uid_len = len;
    card_open = 1;
    return bytes(env, ok, 2);
}
