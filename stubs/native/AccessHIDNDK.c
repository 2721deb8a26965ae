/*
 * Stand-in for libAccessHIDNDK (the native document parser behind
 * com.cysavio.device.AccessParserNDKInterface). AccessHIDParseOCR takes the MRZ lines of an
 * ICAO 9303 document (TD1: three lines of 30, TD2: two of 36, TD3: two of 44; a visa MRV-A/B
 * has no composite check) and returns its fields as one JSON object, each check digit with
 * whether it holds. looseError lets lines of the wrong length through (padded or cut).
 * It returns null when the lines are no MRZ; AccessHIDParseLastError then tells why.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>

static char last_error[256] = "";

#define MAX_LINE 64

static int char_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
    return 0; /* '<' */
}

/* The ICAO 9303 check digit (weights 7, 3, 1) over the given spans of text. */
static int check_digit(const char *text, int len)
{
    static const int weights[3] = {7, 3, 1};
    int sum = 0;
    for (int i = 0; i < len; i++)
        sum += char_value(text[i]) * weights[i % 3];
    return sum % 10;
}

/* True when digit holds the check digit of text; a '<' stands for an empty field's 0. */
static int check_ok(const char *text, int len, char digit)
{
    if (digit == '<') digit = '0';
    return digit >= '0' && digit <= '9' && check_digit(text, len) == digit - '0';
}

/* Copies len chars from src, fillers '<' to spaces, without trailing spaces. */
static void field(char *dst, const char *src, int len)
{
    int n = 0;
    for (int i = 0; i < len; i++)
        dst[n++] = src[i] == '<' ? ' ' : src[i];
    while (n > 0 && dst[n - 1] == ' ') n--;
    dst[n] = 0;
}

/* Splits the name zone into primary identifier (before "<<") and secondary identifier. */
static void names(char *surname, char *given, const char *src, int len)
{
    int split = len;
    for (int i = 0; i + 1 < len; i++) {
        if (src[i] == '<' && src[i + 1] == '<') {
            split = i;
            break;
        }
    }
    field(surname, src, split);
    if (split + 2 < len)
        field(given, src + split + 2, len - split - 2);
    else
        given[0] = 0;
}

/* Takes a Java string as an MRZ line: trimmed, upper case, padded or cut to want when loose. */
static int get_line(JNIEnv *env, jstring s, char *out, int want, int loose)
{
    out[0] = 0;
    if (s == NULL) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return 0;
    int start = 0, end = (int) strlen(c);
    while (start < end && isspace((unsigned char) c[start])) start++;
    while (end > start && isspace((unsigned char) c[end - 1])) end--;
    int n = end - start;
    if (n >= MAX_LINE) n = MAX_LINE - 1;
    for (int i = 0; i < n; i++) out[i] = (char) toupper((unsigned char) c[start + i]);
    out[n] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
    if (loose && want > 0 && n > 0) {
        while (n < want) out[n++] = '<';
        if (n > want) n = want;
        out[n] = 0;
    }
    return n;
}

static int valid_chars(const char *line)
{
    for (; *line; line++)
        if (!((*line >= '0' && *line <= '9') || (*line >= 'A' && *line <= 'Z') || *line == '<'))
            return 0;
    return 1;
}

static int line_length(JNIEnv *env, jstring s)
{
    char tmp[MAX_LINE];
    return get_line(env, s, tmp, 0, 0);
}

#define B(x) ((x) ? "true" : "false")

JNIEXPORT jstring JNICALL Java_com_cysavio_device_AccessParserNDKInterface_AccessHIDParseOCR(
        JNIEnv *env, jobject self, jstring line1, jstring line2, jstring line3, jboolean looseError)
{
    char l1[MAX_LINE], l2[MAX_LINE], l3[MAX_LINE];
    int loose = looseError == JNI_TRUE;
    int n1 = line_length(env, line1), n2 = line_length(env, line2), n3 = line_length(env, line3);
    int width;
    const char *format;

    if (n3 > 0 && (n1 == 30 || loose)) {
        width = 30; format = "TD1";
    } else if (n1 == 36 || n2 == 36) {
        width = 36; format = "TD2";
    } else if (n1 == 44 || n2 == 44) {
        width = 44; format = "TD3";
    } else {
        snprintf(last_error, sizeof last_error,
                 "Not an MRZ: line lengths %d, %d, %d (TD1 3x30, TD2 2x36, TD3 2x44)", n1, n2, n3);
        return NULL;
    }
    get_line(env, line1, l1, width, loose);
    get_line(env, line2, l2, width, loose);
    get_line(env, line3, l3, width, loose);
    if ((int) strlen(l1) != width || (int) strlen(l2) != width || (width == 30 && (int) strlen(l3) != width)) {
        snprintf(last_error, sizeof last_error, "%s lines must be %d characters long", format, width);
        return NULL;
    }
    if (!valid_chars(l1) || !valid_chars(l2) || !valid_chars(l3)) {
        snprintf(last_error, sizeof last_error, "MRZ holds characters other than 0-9, A-Z and <");
        return NULL;
    }

    char type[3], issuer[4], number[40], birth[7], expiry[7], sex[2], nationality[4];
    char optional[40], optional2[40], surname[64], given[64], json[1024];
    int number_ok, birth_ok, expiry_ok, optional_ok = 1, composite_ok = 1, has_composite = 1;
    int is_visa = l1[0] == 'V';

    field(type, l1, 2);
    field(issuer, l1 + 2, 3);
    optional2[0] = 0;
    if (width == 30) {
        /* TD1: number and optional data on line 1, dates on line 2, names on line 3. */
        if (l1[14] == '<' && l1[15] != '<') {
            /* A number longer than 9: it goes on in the optional data, check digit last. */
            int end = 15;
            while (end < 30 && l1[end] != '<') end++;
            char full[40];
            memcpy(full, l1 + 5, 9);
            memcpy(full + 9, l1 + 15, end - 16);
            number_ok = check_ok(full, 9 + end - 16, l1[end - 1]);
            field(number, full, 9 + end - 16);
            field(optional, l1 + end, 30 - end);
        } else {
            number_ok = check_ok(l1 + 5, 9, l1[14]);
            field(number, l1 + 5, 9);
            field(optional, l1 + 15, 15);
        }
        field(birth, l2, 6);
        birth_ok = check_ok(l2, 6, l2[6]);
        field(sex, l2 + 7, 1);
        field(expiry, l2 + 8, 6);
        expiry_ok = check_ok(l2 + 8, 6, l2[14]);
        field(nationality, l2 + 15, 3);
        field(optional2, l2 + 18, 11);
        char comp[64];
        memcpy(comp, l1 + 5, 25);
        memcpy(comp + 25, l2, 7);
        memcpy(comp + 32, l2 + 8, 7);
        memcpy(comp + 39, l2 + 18, 11);
        composite_ok = check_ok(comp, 50, l2[29]);
        names(surname, given, l3, 30);
    } else {
        /* TD2 / TD3 (and MRV-B / MRV-A): names on line 1, the rest on line 2. */
        names(surname, given, l1 + 5, width - 5);
        field(number, l2, 9);
        number_ok = check_ok(l2, 9, l2[9]);
        field(nationality, l2 + 10, 3);
        field(birth, l2 + 13, 6);
        birth_ok = check_ok(l2 + 13, 6, l2[19]);
        field(sex, l2 + 20, 1);
        field(expiry, l2 + 21, 6);
        expiry_ok = check_ok(l2 + 21, 6, l2[27]);
        if (is_visa) {
            has_composite = 0;
            field(optional, l2 + 28, width - 28);
        } else if (width == 44) {
            field(optional, l2 + 28, 14);
            optional_ok = check_ok(l2 + 28, 14, l2[42]);
        } else {
            field(optional, l2 + 28, 7);
        }
        if (has_composite) {
            char comp[64];
            int end = width == 44 ? 43 : 35;
            memcpy(comp, l2, 10);
            memcpy(comp + 10, l2 + 13, 7);
            memcpy(comp + 17, l2 + 21, end - 21);
            composite_ok = check_ok(comp, 17 + end - 21, l2[end]);
        }
    }

    int all_ok = number_ok && birth_ok && expiry_ok && optional_ok && composite_ok;
    snprintf(json, sizeof json,
             "{\"format\":\"%s\",\"documentType\":\"%s\",\"issuer\":\"%s\",\"documentNumber\":\"%s\","
             "\"documentNumberCheck\":%s,\"birthDate\":\"%s\",\"birthDateCheck\":%s,"
             "\"expiryDate\":\"%s\",\"expiryDateCheck\":%s,\"sex\":\"%s\",\"nationality\":\"%s\","
             "\"surname\":\"%s\",\"givenNames\":\"%s\",\"optionalData\":\"%s\",\"optionalData2\":\"%s\","
             "\"optionalDataCheck\":%s,\"compositeCheck\":%s,\"valid\":%s}",
             is_visa ? (width == 44 ? "MRV-A" : "MRV-B") : format, type, issuer, number,
             B(number_ok), birth, B(birth_ok), expiry, B(expiry_ok), sex, nationality,
             surname, given, optional, optional2, B(optional_ok), has_composite ? B(composite_ok) : "null",
             B(all_ok));
    last_error[0] = 0;
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_com_cysavio_device_AccessParserNDKInterface_AccessHIDParseLastError(
        JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, last_error);
}
