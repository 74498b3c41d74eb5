/*
 * Stand-in for the belbevo native libraries (libchatReceiver, libvoiceReceiver,
 * libvideoHReceiver, libH263Decoder) that kr.co.belbevo.ChatLib, VoiceLib and VideoHLib load.
 * The same source is built into each of the four .so files; -DLIB_<name> picks the JNI functions
 * that library exports, so each native method resolves to one library only.
 *
 * It speaks the stand-in framing of stubs/server/src/backend/LiveServer.java over TCP, both ways:
 *   4-byte big-endian head length, head bytes, 4-byte big-endian body length, body bytes.
 * - <kind>Receiver(ip, port, id) connects, keeps a global ref to the Java object, calls its
 *   connected<Kind>Receiver() on the calling thread and returns 1 (<= 0 when it cannot connect).
 * - sendProtocol<Kind>Receiver(head, hlen, body, blen) writes one packet (body may be null).
 * - start<Kind>() reads packets on the calling thread and calls <kind>Packet(head, hlen, body,
 *   blen) for each; at end of stream or after stop<Kind>() it calls disconnected<Kind>Receiver().
 * - The "H263" decoder takes a stand-in frame (width 2 bytes BE, height 2 bytes BE, RGB bytes)
 *   and scales it nearest-neighbour into the ARGB int[] at the size given to InitDecoderH263.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <sys/time.h>

enum { CHAT, VOICE, VIDEO, KINDS };

static const char *const CONNECTED[KINDS] =
    { "connectedChatReceiver", "connectedVoiceReceiver", "connectedVideoReceiver" };
static const char *const DISCONNECTED[KINDS] =
    { "disconnectedChatReceiver", "disconnectedVoiceReceiver", "disconnectedVideoReceiver" };
static const char *const PACKET[KINDS] = { "chatPacket", "voicePacket", "videoPacket" };

#define MAX_PART (16 * 1024 * 1024)

struct conn {
    pthread_mutex_t lock;   /* guards fd, reading_fd, ref; held while a packet is written */
    int fd;                 /* -1 when not connected */
    int reading_fd;         /* the fd a start<Kind>() loop reads (and closes), or -1 */
    jobject ref;            /* global ref to the Java object */
};

struct state {
    struct conn conn[KINDS];
    pthread_mutex_t dec_lock;
    int dec_w, dec_h;
};

static struct state *S;

__attribute__((constructor)) static void init_state(void)
{
    S = calloc(1, sizeof *S);
    for (int k = 0; k < KINDS; k++) {
        pthread_mutex_init(&S->conn[k].lock, NULL);
        S->conn[k].fd = S->conn[k].reading_fd = -1;
    }
    pthread_mutex_init(&S->dec_lock, NULL);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void)vm; (void)reserved;
    return JNI_VERSION_1_6;
}

static void call_void(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()V");
    if (m) (*env)->CallVoidMethod(env, obj, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->DeleteLocalRef(env, cls);
}

static int dial(const char *host, int port)
{
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        struct timeval tv = { 5, 0 };  /* bounds connect() */
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        struct timeval none = { 0, 0 };
        int one = 1;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &none, sizeof none);
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    }
    return fd;
}

static jint receiver(JNIEnv *env, jobject thiz, jstring ip, jint port, int kind)
{
    struct conn *c = &S->conn[kind];
    if (ip == NULL || port <= 0 || port > 65535) return -1;

    /* A connection left from before is dropped: its reader (if any) closes it. */
    pthread_mutex_lock(&c->lock);
    if (c->fd >= 0) {
        if (c->fd == c->reading_fd) shutdown(c->fd, SHUT_RDWR); else close(c->fd);
        c->fd = -1;
    }
    pthread_mutex_unlock(&c->lock);

    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    if (host == NULL) return -1;
    int fd = dial(host, port);
    (*env)->ReleaseStringUTFChars(env, ip, host);
    if (fd < 0) return -1;

    jobject ref = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&c->lock);
    c->fd = fd;
    if (c->ref) (*env)->DeleteGlobalRef(env, c->ref);
    c->ref = ref;
    pthread_mutex_unlock(&c->lock);

    call_void(env, ref, CONNECTED[kind]);
    return 1;
}

static int write_all(int fd, const unsigned char *p, size_t n)
{
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        p += w;
        n -= (size_t)w;
    }
    return 0;
}

static void put_be32(unsigned char *p, uint32_t v)
{
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* Copies at most len bytes of arr (null or negative len = none) to dst; returns the count. */
static jint copy_part(JNIEnv *env, jbyteArray arr, jint len, unsigned char *dst)
{
    if (arr == NULL || len <= 0) return 0;
    jint have = (*env)->GetArrayLength(env, arr);
    if (len > have) len = have;
    if (dst) (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *)dst);
    return len;
}

static jint send_packet(JNIEnv *env, jbyteArray head, jint hlen, jbyteArray body, jint blen, int kind)
{
    struct conn *c = &S->conn[kind];
    hlen = copy_part(env, head, hlen, NULL);
    blen = copy_part(env, body, blen, NULL);
    size_t total = 8 + (size_t)hlen + (size_t)blen;
    unsigned char *buf = malloc(total);
    if (buf == NULL) return -1;
    put_be32(buf, (uint32_t)hlen);
    copy_part(env, head, hlen, buf + 4);
    put_be32(buf + 4 + hlen, (uint32_t)blen);
    copy_part(env, body, blen, buf + 8 + hlen);

    int rc = -1;
    pthread_mutex_lock(&c->lock);
    if (c->fd >= 0) rc = write_all(c->fd, buf, total);
    pthread_mutex_unlock(&c->lock);
    free(buf);
    return rc == 0 ? (jint)total : -1;
}

static int read_all(int fd, unsigned char *p, size_t n)
{
    while (n > 0) {
        ssize_t r = recv(fd, p, n, 0);
        if (r <= 0) return -1;
        p += r;
        n -= (size_t)r;
    }
    return 0;
}

/* Reads one part (length + bytes) into a new Java byte[]; NULL at end of stream. */
static jbyteArray read_part(JNIEnv *env, int fd, jint *len)
{
    unsigned char b[4];
    if (read_all(fd, b, 4) < 0) return NULL;
    uint32_t n = ((uint32_t)b[0] << 24) | ((uint32_t)b[1] << 16) | ((uint32_t)b[2] << 8) | b[3];
    if (n > MAX_PART) return NULL;
    unsigned char *data = malloc(n ? n : 1);
    if (data == NULL || read_all(fd, data, n) < 0) { free(data); return NULL; }
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)data);
    free(data);
    *len = (jint)n;
    return arr;
}

static jint start_loop(JNIEnv *env, jobject thiz, int kind)
{
    struct conn *c = &S->conn[kind];
    pthread_mutex_lock(&c->lock);
    int fd = c->fd;
    if (fd >= 0) c->reading_fd = fd;
    pthread_mutex_unlock(&c->lock);
    if (fd < 0) {
        call_void(env, thiz, DISCONNECTED[kind]);
        return -1;
    }

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cb = (*env)->GetMethodID(env, cls, PACKET[kind], "([BI[BI)V");
    (*env)->DeleteLocalRef(env, cls);
    if (cb == NULL) (*env)->ExceptionClear(env);

    for (;;) {
        jint hlen = 0, blen = 0;
        jbyteArray head = read_part(env, fd, &hlen);
        if (head == NULL) break;
        jbyteArray body = read_part(env, fd, &blen);
        if (body == NULL) { (*env)->DeleteLocalRef(env, head); break; }
        if (cb) {
            (*env)->CallVoidMethod(env, thiz, cb, head, hlen, body, blen);
            if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        }
        (*env)->DeleteLocalRef(env, head);
        (*env)->DeleteLocalRef(env, body);
    }

    pthread_mutex_lock(&c->lock);
    if (c->fd == fd) c->fd = -1;
    if (c->reading_fd == fd) c->reading_fd = -1;
    pthread_mutex_unlock(&c->lock);
    close(fd);
    call_void(env, thiz, DISCONNECTED[kind]);
    return 0;
}

static jint stop(int kind)
{
    struct conn *c = &S->conn[kind];
    pthread_mutex_lock(&c->lock);
    int had = c->fd >= 0;
    if (had) {
        /* wakes the reader, which closes the socket; without one, close it here */
        if (c->fd == c->reading_fd) shutdown(c->fd, SHUT_RDWR);
        else { close(c->fd); c->fd = -1; }
    }
    pthread_mutex_unlock(&c->lock);
    return had ? 1 : 0;
}

#ifdef LIB_chatReceiver
/* ---- kr.co.belbevo.ChatLib ---- */

JNIEXPORT jint JNICALL Java_kr_co_belbevo_ChatLib_chatReceiver(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring id)
{ (void)id; return receiver(env, thiz, ip, port, CHAT); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_ChatLib_stopChat(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return stop(CHAT); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_ChatLib_startChat(JNIEnv *env, jobject thiz)
{ return start_loop(env, thiz, CHAT); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_ChatLib_sendProtocolChatReceiver(JNIEnv *env, jobject thiz, jbyteArray head, jint hlen, jbyteArray body, jint blen)
{ (void)thiz; return send_packet(env, head, hlen, body, blen, CHAT); }

#endif

#ifdef LIB_voiceReceiver
/* ---- kr.co.belbevo.VoiceLib ---- */

JNIEXPORT jint JNICALL Java_kr_co_belbevo_VoiceLib_voiceReceiver(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring id)
{ (void)id; return receiver(env, thiz, ip, port, VOICE); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VoiceLib_stopVoice(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return stop(VOICE); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VoiceLib_startVoice(JNIEnv *env, jobject thiz)
{ return start_loop(env, thiz, VOICE); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VoiceLib_sendProtocolVoiceReceiver(JNIEnv *env, jobject thiz, jbyteArray head, jint hlen, jbyteArray body, jint blen)
{ (void)thiz; return send_packet(env, head, hlen, body, blen, VOICE); }

#endif

#ifdef LIB_videoHReceiver
/* ---- kr.co.belbevo.VideoHLib: receiver ---- */

JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_videoReceiver(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring id)
{ (void)id; return receiver(env, thiz, ip, port, VIDEO); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_stopVideo(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return stop(VIDEO); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_startVideo(JNIEnv *env, jobject thiz)
{ return start_loop(env, thiz, VIDEO); }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_sendProtocolVideoReceiver(JNIEnv *env, jobject thiz, jbyteArray head, jint hlen, jbyteArray body, jint blen)
{ (void)thiz; return send_packet(env, head, hlen, body, blen, VIDEO); }

#endif

#ifdef LIB_H263Decoder
/* ---- kr.co.belbevo.VideoHLib: decoder ---- */

JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_InitDecoderH263(JNIEnv *env, jobject thiz, jint w, jint h)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&S->dec_lock);
    S->dec_w = w > 0 ? w : 0;
    S->dec_h = h > 0 ? h : 0;
    pthread_mutex_unlock(&S->dec_lock);
    return 1;
}

/* Returns the number of pixels written, or -1 when the frame is not a stand-in frame. */
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_DecodeAndConvertH263(JNIEnv *env, jobject thiz, jbyteArray frame, jintArray pixels, jlong ts)
{
    (void)thiz; (void)ts;
    if (frame == NULL || pixels == NULL) return -1;
    jint flen = (*env)->GetArrayLength(env, frame);
    jint plen = (*env)->GetArrayLength(env, pixels);
    if (flen < 4) return -1;

    unsigned char *f = malloc((size_t)flen);
    if (f == NULL) return -1;
    (*env)->GetByteArrayRegion(env, frame, 0, flen, (jbyte *)f);
    int fw = (f[0] << 8) | f[1], fh = (f[2] << 8) | f[3];
    if (fw == 0 || fh == 0 || 4 + (long)fw * fh * 3 > flen) { free(f); return -1; }

    pthread_mutex_lock(&S->dec_lock);
    int w = S->dec_w, h = S->dec_h;
    pthread_mutex_unlock(&S->dec_lock);
    if (w <= 0 || h <= 0) { w = fw; h = fh; }
    if ((long)w * h > plen) h = plen / w;  /* never past the caller's buffer */
    if (h <= 0) { free(f); return -1; }

    jint *out = malloc((size_t)w * h * sizeof(jint));
    if (out == NULL) { free(f); return -1; }
    for (int y = 0; y < h; y++) {
        const unsigned char *row = f + 4 + (size_t)((long)y * fh / h) * fw * 3;
        for (int x = 0; x < w; x++) {
            const unsigned char *px = row + (size_t)((long)x * fw / w) * 3;
            out[(size_t)y * w + x] = (jint)(0xFF000000u | (px[0] << 16) | (px[1] << 8) | px[2]);
        }
    }
    (*env)->SetIntArrayRegion(env, pixels, 0, w * h, out);
    free(out);
    free(f);
    return w * h;
}

JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_DeinitDecoderH263(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&S->dec_lock);
    S->dec_w = S->dec_h = 0;
    pthread_mutex_unlock(&S->dec_lock);
    return 1;
}

/* Declared by VideoHLib but never called: no behaviour. */
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_InitParserH263(JNIEnv *env, jobject thiz, jstring s)
{ (void)env; (void)thiz; (void)s; return 0; }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_DeinitParserH263(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return 0; }
JNIEXPORT jstring JNICALL Java_kr_co_belbevo_VideoHLib_getVideoCodingH263(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return NULL; }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_getVideoWidthH263(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return 0; }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_getVideoHeightH263(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return 0; }
JNIEXPORT jint JNICALL Java_kr_co_belbevo_VideoHLib_getVideoLengthH263(JNIEnv *env, jobject thiz)
{ (void)env; (void)thiz; return 0; }
JNIEXPORT jobject JNICALL Java_kr_co_belbevo_VideoHLib_getVideoSampleH263(JNIEnv *env, jobject thiz, jintArray temp)
{ (void)env; (void)thiz; (void)temp; return NULL; }
#endif
