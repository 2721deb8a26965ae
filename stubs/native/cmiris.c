/*
 * Stand-in for libcmiris.so, the JNI bridge of the Talvato CMI iris SDK (com.talvato.sdk.CMI).
 * It plays the BMT iris camera, USB 0x24C4:0xC001, with a subject in front of it:
 *
 * - The camera is on the bus when the host's UsbManager lists it (reached through JNI from
 *   ActivityThread.currentApplication()). Its device info is what that UsbDevice tells: model
 *   name = product name, serial number, hardware and firmware revision = its USB version.
 * - What the camera sees comes from the folder named by the system property stubs.input
 *   (default stubs/input), read when a capture starts:
 *       left.pgm   the subject's left eye
 *       right.pgm  the subject's right eye
 *   each an 8-bit binary PGM file (magic P5, maxval 1..255, '#' comments allowed in the header).
 *   A missing file is an eye the camera does not see.
 * - A capture (startCapture) needs every eye chosen with setWhichEye; when one is missing the
 *   camera sees nobody to capture and readEvent only times out. Otherwise readEvent delivers, one
 *   per call: preview events (event 0) of the chosen eyes, 4 in BMT auto mode, 1 in fast auto
 *   mode, without end in manual mode; then capture done (1); then images selected (3), whose
 *   images are laid in the capture buffer handed to startCapture; then nothing more.
 * - Images are numbered (1..): fromImage(number, width, height) gives an image's 8-bit pixels as
 *   a direct ByteBuffer; releasePreviewBuffer hands a number back; stopCapture drops the rest.
 *   The camera holds at most MAX_IMAGES images: while the app keeps them all, frames are dropped.
 * - getBufferSize gives the size that holds the selected images of both eyes the camera sees,
 *   whatever eye and image are named.
 * - blit8To32 draws 8-bit pixels into an android.graphics.Bitmap as opaque grey through the
 *   Bitmap's own setPixels (the host JVM has no native bitmap API).
 * Iris centres are not located: they come as -1, -1 with radius 0.
 */
#include <jni.h>
#include "stubs_input.h"
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CAMERA_VID 0x24C4
#define CAMERA_PID 0xC001

#define SUCCESS 0
#define WAIT_TIMEOUT -1
#define INVALID_HANDLE -3
#define INVALID_MODEL -4
#define INVALID_BUFFER -6
#define CALL_GET_BUFFER_SIZE_FIRST -7
#define BUFFER_SIZE_TOO_SMALL -8
#define CANNOT_FIND_DEVICE -9
#define DEVICE_OPENED -10
#define DEVICE_CLOSED -11
#define DEVICE_STARTED -12
#define DEVICE_STOPPED -13
#define IN_ARGUMENTS -15
#define FAIL_TO_OPEN_IMAGER_DEVICE -16

#define CMI_DMX_EMX_MODEL 0
#define CMI_BMT_MODEL 1
#define BMT_AUTO_MODE 0
#define BMT_MANUAL_MODE 1
#define BMT_FAST_AUTO_MODE 2
#define LEFT_EYE 1
#define RIGHT_EYE 2

#define EVENT_PREVIEW 0
#define EVENT_CAPTURE_DONE 1
#define EVENT_SELECTED 3
#define DEVICE_ARRIVAL 5
#define DEVICE_REMOVAL 6

#define EVENT_INTS 13
#define MAX_SESSIONS 8
#define MAX_IMAGES 32
#define INFO_LEN 128
#define DM_POLL_MS 100

typedef struct {
    int used;
    int session;            /* owning session */
    int owned;              /* pixels malloc'ed here (previews) or inside the capture buffer */
    unsigned char *pixels;
    int width, height;
} image_t;

typedef struct {
    unsigned char *pixels;  /* NULL: the camera does not see this eye */
    int width, height;
} eye_t;

typedef struct {
    int used;
    int model;
    int arrived;            /* DEVICE_ARRIVAL reported, not yet DEVICE_REMOVAL */
    char info[4][INFO_LEN]; /* model, serial, hardware rev, firmware rev */
    int opened;
    int bmt_mode;
    int which_eye;
    int buffer_size;        /* -1 until getBufferSize */
    int started;
    unsigned char *buffer;
    long capacity;
    eye_t eyes[2];          /* the scene, read when the capture starts */
    int step;               /* events delivered so far */
} session_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static session_t sessions[MAX_SESSIONS];
static image_t images[MAX_IMAGES];

static session_t *session_of(int handle)
{
    if (handle < 1 || handle > MAX_SESSIONS || !sessions[handle - 1].used) {
        return NULL;
    }
    return &sessions[handle - 1];
}

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

/* ---- the host's USB bus ---- */

static void copy_string(JNIEnv *env, jobject str, char *out)
{
    out[0] = 0;
    if (str != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, str, NULL);
        if (s != NULL) {
            snprintf(out, INFO_LEN, "%s", s);
            (*env)->ReleaseStringUTFChars(env, str, s);
        }
    }
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (m == NULL) {
        clear_exception(env);
        return NULL;
    }
    jobject r = (*env)->CallObjectMethod(env, obj, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return r;
}

static int call_int(JNIEnv *env, jobject obj, const char *name)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()I");
    if (m == NULL) {
        clear_exception(env);
        return -1;
    }
    jint r = (*env)->CallIntMethod(env, obj, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return r;
}

/*
 * Looks for the camera in the host's UsbManager. Returns 1 when it is listed, with its device
 * info in info (may be NULL) and whether the app has permission for it in permission.
 */
static int find_camera(JNIEnv *env, char info[4][INFO_LEN], int *permission)
{
    int found = 0;
    if ((*env)->PushLocalFrame(env, 64) != 0) {
        clear_exception(env);
        return 0;
    }
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    jmethodID current = at ? (*env)->GetStaticMethodID(env, at, "currentApplication",
                                                       "()Landroid/app/Application;") : NULL;
    jobject app = current ? (*env)->CallStaticObjectMethod(env, at, current) : NULL;
    clear_exception(env);
    jobject manager = NULL;
    if (app != NULL) {
        jmethodID gss = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), "getSystemService",
                                            "(Ljava/lang/String;)Ljava/lang/Object;");
        if (gss != NULL) {
            manager = (*env)->CallObjectMethod(env, app, gss, (*env)->NewStringUTF(env, "usb"));
        }
        clear_exception(env);
    }
    jobject map = manager ? call_object(env, manager, "getDeviceList", "()Ljava/util/HashMap;") : NULL;
    jobject values = map ? call_object(env, map, "values", "()Ljava/util/Collection;") : NULL;
    jobjectArray devices = values ? (jobjectArray) call_object(env, values, "toArray", "()[Ljava/lang/Object;") : NULL;
    jsize n = devices ? (*env)->GetArrayLength(env, devices) : 0;
    for (jsize i = 0; i < n && !found; i++) {
        jobject d = (*env)->GetObjectArrayElement(env, devices, i);
        if (d == NULL || call_int(env, d, "getVendorId") != CAMERA_VID || call_int(env, d, "getProductId") != CAMERA_PID) {
            continue;
        }
        found = 1;
        if (info != NULL) {
            copy_string(env, call_object(env, d, "getProductName", "()Ljava/lang/String;"), info[0]);
            copy_string(env, call_object(env, d, "getSerialNumber", "()Ljava/lang/String;"), info[1]);
            copy_string(env, call_object(env, d, "getVersion", "()Ljava/lang/String;"), info[2]);
            memcpy(info[3], info[2], INFO_LEN);
        }
        if (permission != NULL) {
            jmethodID hp = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "hasPermission",
                                               "(Landroid/hardware/usb/UsbDevice;)Z");
            *permission = hp ? (*env)->CallBooleanMethod(env, manager, hp, d) : 0;
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                *permission = 0;
            }
        }
    }
    (*env)->PopLocalFrame(env, NULL);
    return found;
}

/* ---- the scene: the eye images in stubs.input ---- */

static void input_path(JNIEnv *env, const char *name, char *out, size_t len)
{
    char dir[1024];
    stubs_input_dir(env, dir, sizeof dir);
    snprintf(out, len, "%s/%s", dir, name);
}

/* Reads one header number of a PGM file, skipping white space and comments; -1 on error. */
static long pgm_number(FILE *f)
{
    int c = fgetc(f);
    while (c == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
        if (c == '#') {
            while (c != '\n' && c != EOF) {
                c = fgetc(f);
            }
        }
        c = fgetc(f);
    }
    if (c < '0' || c > '9') {
        return -1;
    }
    long v = 0;
    while (c >= '0' && c <= '9') {
        v = v * 10 + (c - '0');
        if (v > 100000) {
            return -1;
        }
        c = fgetc(f);
    }
    /* the single white space after the number is consumed with it */
    return v;
}

/*
 * Reads an eye image; with pixels NULL only its size. Returns 0 on success, -1 when the file is
 * missing or is not an 8-bit binary PGM.
 */
static int read_eye(JNIEnv *env, const char *name, eye_t *eye, int want_pixels)
{
    char path[1100];
    input_path(env, name, path, sizeof path);
    memset(eye, 0, sizeof *eye);
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    long w = -1, h = -1, maxval = -1;
    if (fgetc(f) == 'P' && fgetc(f) == '5') {
        w = pgm_number(f);
        h = pgm_number(f);
        maxval = pgm_number(f);
    }
    if (w <= 0 || h <= 0 || maxval <= 0 || maxval > 255 || w * h > 64L * 1024 * 1024) {
        fprintf(stderr, "cmiris stand-in: %s is not an 8-bit binary PGM file\n", path);
        fclose(f);
        return -1;
    }
    eye->width = (int) w;
    eye->height = (int) h;
    if (want_pixels) {
        eye->pixels = malloc((size_t) (w * h));
        if (eye->pixels == NULL || fread(eye->pixels, 1, (size_t) (w * h), f) != (size_t) (w * h)) {
            fprintf(stderr, "cmiris stand-in: %s is cut short\n", path);
            free(eye->pixels);
            memset(eye, 0, sizeof *eye);
            fclose(f);
            return -1;
        }
        if (maxval != 255) {
            for (long i = 0; i < w * h; i++) {
                int v = eye->pixels[i] > maxval ? (int) maxval : eye->pixels[i];
                eye->pixels[i] = (unsigned char) (v * 255 / maxval);
            }
        }
    }
    fclose(f);
    return 0;
}

static const char *EYE_FILES[2] = {"left.pgm", "right.pgm"};

static void drop_scene(session_t *s)
{
    for (int e = 0; e < 2; e++) {
        free(s->eyes[e].pixels);
        memset(&s->eyes[e], 0, sizeof s->eyes[e]);
    }
}

/* True when the camera sees every eye chosen. */
static int scene_complete(session_t *s)
{
    for (int e = 0; e < 2; e++) {
        if ((s->which_eye & (1 << e)) && s->eyes[e].pixels == NULL) {
            return 0;
        }
    }
    return 1;
}

/* ---- images ---- */

/* Adds an image and returns its number, or 0 when the camera holds no more. */
static int add_image(int session, unsigned char *pixels, int owned, int w, int h)
{
    for (int i = 0; i < MAX_IMAGES; i++) {
        if (!images[i].used) {
            images[i].used = 1;
            images[i].session = session;
            images[i].owned = owned;
            images[i].pixels = pixels;
            images[i].width = w;
            images[i].height = h;
            return i + 1;
        }
    }
    return 0;
}

static void drop_image(int i)
{
    if (images[i].owned) {
        free(images[i].pixels);
    }
    memset(&images[i], 0, sizeof images[i]);
}

static void drop_images(int session)
{
    for (int i = 0; i < MAX_IMAGES; i++) {
        if (images[i].used && images[i].session == session) {
            drop_image(i);
        }
    }
}

static void stop(session_t *s)
{
    drop_images((int) (s - sessions) + 1);
    drop_scene(s);
    s->started = 0;
    s->buffer = NULL;
    s->capacity = 0;
    s->step = 0;
}

/* ---- CMI natives ---- */

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_createCMIris(JNIEnv *env, jclass cls, jint model, jintArray handleOut)
{
    if (handleOut == NULL || (*env)->GetArrayLength(env, handleOut) < 1) {
        return IN_ARGUMENTS;
    }
    if (model != CMI_DMX_EMX_MODEL && model != CMI_BMT_MODEL) {
        return INVALID_MODEL;
    }
    pthread_mutex_lock(&lock);
    jint handle = 0;
    for (int i = 0; i < MAX_SESSIONS && handle == 0; i++) {
        if (!sessions[i].used) {
            memset(&sessions[i], 0, sizeof sessions[i]);
            sessions[i].used = 1;
            sessions[i].model = model;
            sessions[i].bmt_mode = BMT_AUTO_MODE;
            sessions[i].which_eye = LEFT_EYE | RIGHT_EYE;
            sessions[i].buffer_size = -1;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (handle == 0) {
        return -21; /* CANNOT_ALLOC_MEMORY */
    }
    (*env)->SetIntArrayRegion(env, handleOut, 0, 1, &handle);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_destroyCMIris(JNIEnv *env, jclass cls, jint handle)
{
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    if (s != NULL) {
        stop(s);
        memset(s, 0, sizeof *s);
    }
    pthread_mutex_unlock(&lock);
    return s == NULL ? INVALID_HANDLE : SUCCESS;
}

JNIEXPORT void JNICALL Java_com_talvato_sdk_CMI_getCMIrisVersion(JNIEnv *env, jclass cls, jintArray major, jintArray minor, jintArray revision)
{
    jint v[3] = {1, 0, 0};
    jintArray out[3] = {major, minor, revision};
    for (int i = 0; i < 3; i++) {
        if (out[i] != NULL && (*env)->GetArrayLength(env, out[i]) > 0) {
            (*env)->SetIntArrayRegion(env, out[i], 0, 1, &v[i]);
        }
    }
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_readDMEvent(JNIEnv *env, jclass cls, jint handle, jintArray eventOut, jobjectArray infoOut, jint timeOut)
{
    if (eventOut == NULL || (*env)->GetArrayLength(env, eventOut) < 1) {
        return IN_ARGUMENTS;
    }
    for (long waited = 0;; waited += DM_POLL_MS) {
        char info[4][INFO_LEN];
        int present = find_camera(env, info, NULL);
        pthread_mutex_lock(&lock);
        session_t *s = session_of(handle);
        jint event = -1;
        if (s != NULL && present != s->arrived) {
            event = present ? DEVICE_ARRIVAL : DEVICE_REMOVAL;
            s->arrived = present;
            if (present) {
                memcpy(s->info, info, sizeof info);
            } else {
                memcpy(info, s->info, sizeof info);
            }
        }
        pthread_mutex_unlock(&lock);
        if (s == NULL) {
            return INVALID_HANDLE;
        }
        if (event != -1) {
            (*env)->SetIntArrayRegion(env, eventOut, 0, 1, &event);
            jsize n = infoOut ? (*env)->GetArrayLength(env, infoOut) : 0;
            for (jsize i = 0; i < n && i < 4; i++) {
                jstring str = (*env)->NewStringUTF(env, info[i]);
                (*env)->SetObjectArrayElement(env, infoOut, i, str);
                (*env)->DeleteLocalRef(env, str);
            }
            return SUCCESS;
        }
        if (waited >= timeOut) {
            return WAIT_TIMEOUT;
        }
        usleep(DM_POLL_MS * 1000);
    }
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_openDevice(JNIEnv *env, jclass cls, jint handle, jstring modelName, jstring serialNumber, jstring hardwareRev, jstring firmwareRev)
{
    if (modelName == NULL || serialNumber == NULL) {
        return IN_ARGUMENTS;
    }
    char want[2][INFO_LEN];
    copy_string(env, modelName, want[0]);
    copy_string(env, serialNumber, want[1]);
    char info[4][INFO_LEN];
    int permission = 0;
    int present = find_camera(env, info, &permission);
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    int ret = SUCCESS;
    if (s == NULL) {
        ret = INVALID_HANDLE;
    } else if (s->opened) {
        ret = DEVICE_OPENED;
    } else if (!present || strcmp(want[0], info[0]) != 0 || strcmp(want[1], info[1]) != 0) {
        ret = CANNOT_FIND_DEVICE;
    } else if (!permission) {
        ret = FAIL_TO_OPEN_IMAGER_DEVICE;
    } else {
        s->opened = 1;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_closeDevice(JNIEnv *env, jclass cls, jint handle)
{
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    int ret = SUCCESS;
    if (s == NULL) {
        ret = INVALID_HANDLE;
    } else if (!s->opened) {
        ret = DEVICE_CLOSED;
    } else {
        stop(s);
        s->opened = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_setBMTMode(JNIEnv *env, jclass cls, jint handle, jint mode)
{
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    int ret = SUCCESS;
    if (s == NULL) {
        ret = INVALID_HANDLE;
    } else if (s->model != CMI_BMT_MODEL) {
        ret = INVALID_MODEL;
    } else if (mode != BMT_AUTO_MODE && mode != BMT_MANUAL_MODE && mode != BMT_FAST_AUTO_MODE) {
        ret = IN_ARGUMENTS;
    } else {
        s->bmt_mode = mode;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_setWhichEye(JNIEnv *env, jclass cls, jint handle, jint whichEye)
{
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    int ret = SUCCESS;
    if (s == NULL) {
        ret = INVALID_HANDLE;
    } else if (whichEye < LEFT_EYE || whichEye > (LEFT_EYE | RIGHT_EYE)) {
        ret = IN_ARGUMENTS;
    } else if (s->started) {
        ret = DEVICE_STARTED;
    } else {
        s->which_eye = whichEye;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_getBufferSize(JNIEnv *env, jclass cls, jint handle, jint whichEye, jint whichImage, jintArray sizeOut)
{
    if (sizeOut == NULL || (*env)->GetArrayLength(env, sizeOut) < 1) {
        return IN_ARGUMENTS;
    }
    jint size = 0;
    for (int e = 0; e < 2; e++) {
        eye_t eye;
        if (read_eye(env, EYE_FILES[e], &eye, 0) == 0) {
            size += eye.width * eye.height;
        }
    }
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    if (s != NULL) {
        s->buffer_size = size;
    }
    pthread_mutex_unlock(&lock);
    if (s == NULL) {
        return INVALID_HANDLE;
    }
    (*env)->SetIntArrayRegion(env, sizeOut, 0, 1, &size);
    return SUCCESS;
}

JNIEXPORT jobject JNICALL Java_com_talvato_sdk_CMI_malloc(JNIEnv *env, jclass cls, jint size)
{
    if (size < 0) {
        return NULL;
    }
    void *p = calloc(size > 0 ? (size_t) size : 1, 1);
    return p == NULL ? NULL : (*env)->NewDirectByteBuffer(env, p, size);
}

JNIEXPORT void JNICALL Java_com_talvato_sdk_CMI_free(JNIEnv *env, jclass cls, jobject buffer)
{
    if (buffer != NULL) {
        free((*env)->GetDirectBufferAddress(env, buffer));
    }
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_startCapture(JNIEnv *env, jclass cls, jint handle, jobject buffer)
{
    unsigned char *address = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    long capacity = buffer ? (long) (*env)->GetDirectBufferCapacity(env, buffer) : -1;
    int present = find_camera(env, NULL, NULL);
    eye_t eyes[2];
    for (int e = 0; e < 2; e++) {
        read_eye(env, EYE_FILES[e], &eyes[e], 1);
    }
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    int ret = SUCCESS;
    long needed = 0;
    for (int e = 0; e < 2; e++) {
        if (s != NULL && (s->which_eye & (1 << e))) {
            needed += (long) eyes[e].width * eyes[e].height;
        }
    }
    if (s == NULL) {
        ret = INVALID_HANDLE;
    } else if (!s->opened) {
        ret = DEVICE_CLOSED;
    } else if (s->started) {
        ret = DEVICE_STARTED;
    } else if (!present) {
        ret = CANNOT_FIND_DEVICE;
    } else if (s->buffer_size < 0) {
        ret = CALL_GET_BUFFER_SIZE_FIRST;
    } else if (address == NULL || capacity < 0) {
        ret = INVALID_BUFFER;
    } else if (capacity < s->buffer_size || capacity < needed) {
        ret = BUFFER_SIZE_TOO_SMALL;
    } else {
        s->started = 1;
        s->buffer = address;
        s->capacity = capacity;
        s->step = 0;
        memcpy(s->eyes, eyes, sizeof eyes);
    }
    pthread_mutex_unlock(&lock);
    if (ret != SUCCESS) {
        for (int e = 0; e < 2; e++) {
            free(eyes[e].pixels);
        }
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_stopCapture(JNIEnv *env, jclass cls, jint handle)
{
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    int ret = SUCCESS;
    if (s == NULL) {
        ret = INVALID_HANDLE;
    } else if (!s->started) {
        ret = DEVICE_STOPPED;
    } else {
        stop(s);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/*
 * Makes the next event of a started capture into ints (laid out as com.talvato.sdk.Event reads
 * them). Returns SUCCESS, or WAIT_TIMEOUT when there is none now.
 */
static int next_event(session_t *s, jint *ints)
{
    int handle = (int) (s - sessions) + 1;
    if (!scene_complete(s)) {
        return WAIT_TIMEOUT;
    }
    int previews = s->bmt_mode == BMT_FAST_AUTO_MODE ? 1 : 4;
    int manual = s->bmt_mode == BMT_MANUAL_MODE;
    for (int e = 0; e < 2; e++) {
        ints[7 + 3 * e] = -1;
        ints[8 + 3 * e] = -1;
        ints[9 + 3 * e] = 0;
    }
    if (manual || s->step < previews) {
        ints[0] = EVENT_PREVIEW;
        int numbers[2] = {0, 0};
        for (int e = 0; e < 2; e++) {
            eye_t *eye = &s->eyes[e];
            if (!(s->which_eye & (1 << e))) {
                continue;
            }
            unsigned char *copy = malloc((size_t) eye->width * eye->height);
            numbers[e] = copy ? add_image(handle, copy, 1, eye->width, eye->height) : 0;
            if (numbers[e] == 0) {
                /* no room: the frame is dropped */
                free(copy);
                for (int k = 0; k < e; k++) {
                    if (numbers[k] != 0) {
                        drop_image(numbers[k] - 1);
                    }
                }
                return WAIT_TIMEOUT;
            }
            memcpy(copy, eye->pixels, (size_t) eye->width * eye->height);
        }
        for (int e = 0; e < 2; e++) {
            if (numbers[e] != 0) {
                ints[1 + 3 * e] = numbers[e];
                ints[2 + 3 * e] = s->eyes[e].width;
                ints[3 + 3 * e] = s->eyes[e].height;
            }
        }
    } else if (s->step == previews) {
        ints[0] = EVENT_CAPTURE_DONE;
    } else if (s->step == previews + 1) {
        ints[0] = EVENT_SELECTED;
        long offset = 0;
        for (int e = 0; e < 2; e++) {
            eye_t *eye = &s->eyes[e];
            if (!(s->which_eye & (1 << e))) {
                continue;
            }
            long n = (long) eye->width * eye->height;
            memcpy(s->buffer + offset, eye->pixels, (size_t) n);
            int number = add_image(handle, s->buffer + offset, 0, eye->width, eye->height);
            if (number == 0) {
                return WAIT_TIMEOUT;
            }
            offset += n;
            ints[1 + 3 * e] = number;
            ints[2 + 3 * e] = eye->width;
            ints[3 + 3 * e] = eye->height;
        }
    } else {
        return WAIT_TIMEOUT;
    }
    s->step++;
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_readEvent(JNIEnv *env, jclass cls, jint handle, jintArray eventOut, jint timeOut)
{
    if (eventOut == NULL || (*env)->GetArrayLength(env, eventOut) < EVENT_INTS) {
        return IN_ARGUMENTS;
    }
    jint ints[EVENT_INTS];
    memset(ints, 0, sizeof ints);
    pthread_mutex_lock(&lock);
    session_t *s = session_of(handle);
    int ret;
    if (s == NULL) {
        ret = INVALID_HANDLE;
    } else if (!s->started) {
        ret = DEVICE_STOPPED;
    } else {
        ret = next_event(s, ints);
    }
    pthread_mutex_unlock(&lock);
    if (ret == WAIT_TIMEOUT && timeOut > 0) {
        /* the scene does not change during a capture: nothing can come while waiting */
        usleep((useconds_t) timeOut * 1000);
    }
    if (ret == SUCCESS) {
        (*env)->SetIntArrayRegion(env, eventOut, 0, EVENT_INTS, ints);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_talvato_sdk_CMI_releasePreviewBuffer(JNIEnv *env, jclass cls, jint handle, jint index)
{
    pthread_mutex_lock(&lock);
    int ret = SUCCESS;
    if (session_of(handle) == NULL) {
        ret = INVALID_HANDLE;
    } else if (index < 1 || index > MAX_IMAGES || !images[index - 1].used || images[index - 1].session != handle) {
        ret = IN_ARGUMENTS;
    } else {
        drop_image(index - 1);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jobject JNICALL Java_com_talvato_sdk_CMI_fromImage(JNIEnv *env, jclass cls, jint image, jint width, jint height)
{
    pthread_mutex_lock(&lock);
    unsigned char *pixels = NULL;
    if (image >= 1 && image <= MAX_IMAGES && images[image - 1].used && images[image - 1].width == width
            && images[image - 1].height == height) {
        pixels = images[image - 1].pixels;
    }
    pthread_mutex_unlock(&lock);
    if (pixels == NULL) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae != NULL) {
            (*env)->ThrowNew(env, iae, "no such image of that size");
        }
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, pixels, (jlong) width * height);
}

JNIEXPORT void JNICALL Java_com_talvato_sdk_CMI_blit8To32(JNIEnv *env, jclass cls, jobject dst, jobject src, jint width, jint height)
{
    const char *problem = NULL;
    unsigned char *pixels = src ? (*env)->GetDirectBufferAddress(env, src) : NULL;
    if (dst == NULL || pixels == NULL) {
        problem = "no bitmap or no direct buffer";
    } else if (width <= 0 || height <= 0 || (*env)->GetDirectBufferCapacity(env, src) < (jlong) width * height) {
        problem = "buffer smaller than width x height";
    }
    if (problem != NULL) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae != NULL) {
            (*env)->ThrowNew(env, iae, problem);
        }
        return;
    }
    jsize n = width * height;
    jintArray argb = (*env)->NewIntArray(env, n);
    if (argb == NULL) {
        return; /* OutOfMemoryError pending */
    }
    jint *out = (*env)->GetIntArrayElements(env, argb, NULL);
    for (jsize i = 0; i < n; i++) {
        jint g = pixels[i];
        out[i] = (jint) (0xFF000000u | (unsigned) (g << 16) | (unsigned) (g << 8) | (unsigned) g);
    }
    (*env)->ReleaseIntArrayElements(env, argb, out, 0);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dst), "setPixels", "([IIIIIII)V");
    if (setPixels != NULL) {
        /* an exception of setPixels (bitmap too small, immutable) stays pending for the caller */
        (*env)->CallVoidMethod(env, dst, setPixels, argb, 0, width, 0, 0, width, height);
    }
    (*env)->DeleteLocalRef(env, argb);
}
