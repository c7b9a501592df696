/*
 * Stand-in for the native client library aav_client (libaav_client.so), which talks to the remote
 * virtual phone server for ViewerActivity. The real client and server are not rebuilt here: this
 * stand-in speaks a plain line protocol over TCP, so any line-based peer on loopback, such as
 * `nc -l 127.0.0.1 5900`, plays the server.
 *
 * Server -> client: screen W H | update X Y W H RRGGBB | policies a,b | dial N | sms N text...
 *                   | shoot | gallery | json | apdu HEX | audio s1 s2 ... | bye CODE
 * Client -> server: hello USERNAME OPTIONS | key CODE 1|0 | touch ACTION N s... | setting TYPE VALUE
 *                   | sensor IDS v... | location LAT LON ALT TIME | audio-in N | nfc HEX
 *                   | picture RET LEN | json TEXT
 *
 * There is one client per process, as the NFC service reaches it through a fresh ViewerActivity.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_lorsalin_aav_1client_ViewerActivity_##name

#define CONNECTION_FAILURE (-305)
#define AUDIO_QUEUE_LEN 65536
#define SCR_BM_WAIT_ROUNDS 500 /* 10 ms each */

static struct {
    char *addr, *username, *options;
    jobject activity; /* global reference, called back from the client thread */
    int fd;           /* -1 while not connected */
    int stop;
    pthread_mutex_t send_lock; /* guards fd and stop */
    pthread_mutex_t audio_lock;
    pthread_cond_t audio_cond;
    short audio[AUDIO_QUEUE_LEN];
    int audio_head, audio_len, audio_wake;
} client = {
    .fd = -1,
    .send_lock = PTHREAD_MUTEX_INITIALIZER,
    .audio_lock = PTHREAD_MUTEX_INITIALIZER,
    .audio_cond = PTHREAD_COND_INITIALIZER,
};

/* A line being built; send_line() ends it with '\n', sends it whole and frees it. */
typedef struct {
    char *s;
    int len;
} line_t;

static void add(line_t *l, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    l->s = realloc(l->s, l->len + n + 1);
    va_start(ap, fmt);
    vsnprintf(l->s + l->len, n + 1, fmt, ap);
    va_end(ap);
    l->len += n;
}

/* Returns 0 when sent, -1 with no connection or on a failed send. */
static int send_line(line_t *l) {
    int ret = -1;
    add(l, "\n");
    pthread_mutex_lock(&client.send_lock);
    if (client.fd >= 0) {
        int off = 0, n = 0;
        while (off < l->len && (n = send(client.fd, l->s + off, l->len - off, MSG_NOSIGNAL)) > 0) {
            off += n;
        }
        ret = off == l->len ? 0 : -1;
    }
    pthread_mutex_unlock(&client.send_lock);
    free(l->s);
    return ret;
}

static void add_hex(JNIEnv *env, line_t *l, jbyteArray blob, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, blob, NULL);
    for (int i = 0; i < length; i++) {
        add(l, "%02X", bytes[i] & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, blob, bytes, JNI_ABORT);
}

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* An exception thrown by a callback is printed and cleared, and the session goes on. */
static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, client.activity);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method != NULL) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, client.activity, method, ap);
        va_end(ap);
    }
    check(env);
}

/* Fills a rectangle of the activity's bitmap, waiting for the bitmap that "screen" asked for. */
static void fill(JNIEnv *env, int x, int y, int w, int h, jint color) {
    jclass cls = (*env)->GetObjectClass(env, client.activity);
    jfieldID field = (*env)->GetFieldID(env, cls, "scrBm", "Landroid/graphics/Bitmap;");
    jobject bm = NULL;
    for (int i = 0; i < SCR_BM_WAIT_ROUNDS && (bm = (*env)->GetObjectField(env, client.activity, field)) == NULL; i++) {
        usleep(10000);
    }
    if (bm == NULL || w <= 0 || h <= 0) {
        return;
    }
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int i = 0; i < w * h; i++) {
        p[i] = color;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bm), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bm, setPixels, pixels, 0, w, x, y, w, h);
    check(env);
}

static void queue_audio(char *samples) {
    char *end;
    pthread_mutex_lock(&client.audio_lock);
    for (long v = strtol(samples, &end, 10); end != samples; v = strtol(samples, &end, 10)) {
        samples = end;
        if (client.audio_len < AUDIO_QUEUE_LEN) {
            client.audio[(client.audio_head + client.audio_len++) % AUDIO_QUEUE_LEN] = (short) v;
        }
    }
    pthread_cond_broadcast(&client.audio_cond);
    pthread_mutex_unlock(&client.audio_lock);
}

/* Handles one server line; returns 1 at "bye", with its code in *ret. */
static int handle(JNIEnv *env, char *line, jint *ret) {
    char cmd[16];
    int n = 0;
    int x, y, w, h;
    unsigned rgb;

    line[strcspn(line, "\r\n")] = 0;
    if (sscanf(line, "%15s %n", cmd, &n) < 1) {
        return 0;
    }
    char *arg = line + n;
    (*env)->PushLocalFrame(env, 16);

    if (!strcmp(cmd, "screen") && sscanf(arg, "%d %d", &w, &h) == 2) {
        call(env, "queueToReplaceScrBm", "(II)V", w, h);
    } else if (!strcmp(cmd, "update") && sscanf(arg, "%d %d %d %d %x", &x, &y, &w, &h, &rgb) == 5) {
        fill(env, x, y, w, h, (jint) (0xFF000000u | rgb));
        call(env, "queueToUpdateScrView", "(IIII)V", x, y, w, h);
    } else if (!strcmp(cmd, "policies")) {
        call(env, "queueToCreatePolicyEnforcer", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, arg));
    } else if (!strcmp(cmd, "dial")) {
        call(env, "queueToDial", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, arg));
    } else if (!strcmp(cmd, "sms")) {
        char *text = arg + strcspn(arg, " ");
        if (*text) {
            *text++ = 0;
        }
        call(env, "queueToComposeSms", "(Ljava/lang/String;Ljava/lang/String;)V",
             (*env)->NewStringUTF(env, arg), (*env)->NewStringUTF(env, text));
    } else if (!strcmp(cmd, "shoot")) {
        call(env, "queueToShoot", "()V");
    } else if (!strcmp(cmd, "gallery")) {
        call(env, "queueToGetPictureByGallery", "()V");
    } else if (!strcmp(cmd, "json")) {
        call(env, "queueToGetClientJsonData", "()V");
    } else if (!strcmp(cmd, "apdu")) {
        int len = strlen(arg) / 2;
        jbyteArray blob = (*env)->NewByteArray(env, len);
        jbyte *bytes = (*env)->GetByteArrayElements(env, blob, NULL);
        for (int i = 0; i < len; i++) {
            sscanf(arg + 2 * i, "%2x", &rgb);
            bytes[i] = (jbyte) rgb;
        }
        (*env)->ReleaseByteArrayElements(env, blob, bytes, 0);
        call(env, "queueToSendApduRet", "([B)V", blob);
    } else if (!strcmp(cmd, "audio")) {
        queue_audio(arg);
    } else if (!strcmp(cmd, "bye")) {
        *ret = atoi(arg);
        (*env)->PopLocalFrame(env, NULL);
        return 1;
    }
    (*env)->PopLocalFrame(env, NULL);
    return 0;
}

static int connect_to(const char *addr) {
    char host[256];
    const char *colon = strrchr(addr, ':');
    if (colon == NULL || colon - addr >= (int) sizeof host) {
        return -1;
    }
    snprintf(host, sizeof host, "%.*s", (int) (colon - addr), addr);

    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *res, *ai;
    if (getaddrinfo(host, colon + 1, &hints, &res) != 0) {
        return -1;
    }
    int fd = -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Keeps the session's settings for runClient; an address without a port can't be used. */
JNI(jint, createClient)(JNIEnv *env, jobject self, jstring addr, jstring username, jstring password, jstring options) {
    client.addr = dup_string(env, addr);
    if (strrchr(client.addr, ':') == NULL) {
        return CONNECTION_FAILURE;
    }
    client.username = dup_string(env, username);
    client.options = dup_string(env, options);
    client.activity = (*env)->NewGlobalRef(env, self);
    client.stop = 0;
    pthread_mutex_lock(&client.audio_lock);
    client.audio_head = client.audio_len = client.audio_wake = 0;
    pthread_mutex_unlock(&client.audio_lock);
    return 0;
}

/* Runs the session on the calling thread: the code of "bye", 0 when the connection ends. */
JNI(jint, runClient)(JNIEnv *env, jobject self) {
    int fd = connect_to(client.addr);
    if (fd < 0) {
        return CONNECTION_FAILURE;
    }
    pthread_mutex_lock(&client.send_lock);
    if (client.stop) {
        close(fd);
        fd = -1;
    }
    client.fd = fd;
    pthread_mutex_unlock(&client.send_lock);
    if (fd < 0) {
        return 0;
    }

    line_t hello = {0};
    add(&hello, "hello %s %s", client.username, client.options);
    send_line(&hello);

    FILE *in = fdopen(dup(fd), "r");
    char *line = NULL;
    size_t cap = 0;
    jint ret = 0;
    while (getline(&line, &cap, in) > 0 && !handle(env, line, &ret)) {
    }
    free(line);
    fclose(in);

    pthread_mutex_lock(&client.send_lock);
    close(client.fd);
    client.fd = -1;
    pthread_mutex_unlock(&client.send_lock);
    return ret;
}

JNI(void, queueToStopClient)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&client.send_lock);
    client.stop = 1;
    if (client.fd >= 0) {
        shutdown(client.fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&client.send_lock);
}

JNI(void, destroyClient)(JNIEnv *env, jobject self) {
    free(client.addr);
    free(client.username);
    free(client.options);
    client.addr = client.username = client.options = NULL;
    if (client.activity != NULL) {
        (*env)->DeleteGlobalRef(env, client.activity);
        client.activity = NULL;
    }
}

JNI(void, queueToSendKeyEvent)(JNIEnv *env, jobject self, jint keyCode, jboolean pressed) {
    line_t l = {0};
    add(&l, "key %d %d", keyCode, pressed ? 1 : 0);
    send_line(&l);
}

JNI(void, queueToSendTouchEvent)(JNIEnv *env, jobject self, jint action, jint numOfPoints, jshortArray pointsInfo) {
    line_t l = {0};
    add(&l, "touch %d %d", action, numOfPoints);
    jshort *points = (*env)->GetShortArrayElements(env, pointsInfo, NULL);
    for (int i = 0; i < numOfPoints * 3; i++) {
        add(&l, " %d", points[i]);
    }
    (*env)->ReleaseShortArrayElements(env, pointsInfo, points, JNI_ABORT);
    send_line(&l);
}

JNI(void, queueToSendSettingEvent)(JNIEnv *env, jobject self, jint settingType, jint value) {
    line_t l = {0};
    add(&l, "setting %d %d", settingType, value);
    send_line(&l);
}

JNI(void, queueToSendSensorEvent)(JNIEnv *env, jobject self, jint sensorIds, jfloatArray sensorValues) {
    line_t l = {0};
    add(&l, "sensor %d", sensorIds);
    jsize n = (*env)->GetArrayLength(env, sensorValues);
    jfloat *values = (*env)->GetFloatArrayElements(env, sensorValues, NULL);
    for (int i = 0; i < n; i++) {
        add(&l, " %g", values[i]);
    }
    (*env)->ReleaseFloatArrayElements(env, sensorValues, values, JNI_ABORT);
    send_line(&l);
}

JNI(void, queueToSendLocationEvent)(JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble altitude, jlong timeInMillis) {
    line_t l = {0};
    add(&l, "location %.7f %.7f %.2f %lld", latitude, longitude, altitude, (long long) timeInMillis);
    send_line(&l);
}

JNI(void, queueToSendAudioInData)(JNIEnv *env, jobject self, jshortArray buf, jint nSamples) {
    line_t l = {0};
    add(&l, "audio-in %d", nSamples);
    send_line(&l);
}

/* Blocks until the server's "audio" samples arrive, or until writeDummyAudioOutData (then 0). */
JNI(jint, readAudioOutData)(JNIEnv *env, jobject self, jshortArray buf) {
    jsize cap = (*env)->GetArrayLength(env, buf);
    jshort *out = (*env)->GetShortArrayElements(env, buf, NULL);
    int n = 0;
    pthread_mutex_lock(&client.audio_lock);
    while (client.audio_len == 0 && !client.audio_wake) {
        pthread_cond_wait(&client.audio_cond, &client.audio_lock);
    }
    if (client.audio_wake) {
        client.audio_wake = 0;
    } else {
        for (; n < cap && client.audio_len > 0; n++, client.audio_len--) {
            out[n] = client.audio[client.audio_head];
            client.audio_head = (client.audio_head + 1) % AUDIO_QUEUE_LEN;
        }
    }
    pthread_mutex_unlock(&client.audio_lock);
    (*env)->ReleaseShortArrayElements(env, buf, out, 0);
    return n;
}

JNI(void, writeDummyAudioOutData)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&client.audio_lock);
    client.audio_wake = 1;
    pthread_cond_broadcast(&client.audio_cond);
    pthread_mutex_unlock(&client.audio_lock);
}

JNI(jint, writeNfcEvent)(JNIEnv *env, jobject self, jint length, jbyteArray blob) {
    line_t l = {0};
    add(&l, "nfc ");
    add_hex(env, &l, blob, length);
    return send_line(&l);
}

JNI(void, writePictureEvent)(JNIEnv *env, jobject self, jint retV, jint length, jbyteArray blob) {
    line_t l = {0};
    add(&l, "picture %d %d", retV, length);
    send_line(&l);
}

JNI(void, queueToSendClientJsonData)(JNIEnv *env, jobject self, jint blobLen, jbyteArray blob) {
    line_t l = {0};
    jbyte *bytes = (*env)->GetByteArrayElements(env, blob, NULL);
    add(&l, "json %.*s", blobLen, (char *) bytes);
    (*env)->ReleaseByteArrayElements(env, blob, bytes, JNI_ABORT);
    send_line(&l);
}
