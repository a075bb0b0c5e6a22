/*
 * Stand-in for librtspclient, the native RTSP client and decoder that StreamReceiver loads and that
 * cannot be had. It speaks the camera stand-in's plain video protocol instead of RTSP: it connects to
 * the URL's host and port (554 when none), sends the URL as a request line, then reads raw frames of
 * the bitmap's size (4 bytes a pixel, ARGB_8888 in copyPixelsFromBuffer's order).
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static volatile int sock = -1;
static volatile int stopping = 0;

static int read_fully(int fd, unsigned char *buf, size_t len)
{
    size_t got = 0;
    while (got < len) {
        ssize_t n = recv(fd, buf + got, len - got, 0);
        if (n <= 0)
            return -1;
        got += (size_t) n;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_meltaRel_control_StreamReceiver_initialWithUrl(JNIEnv *env, jobject thiz, jstring jurl)
{
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    char host[256] = "", port[16] = "554";
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    size_t n = strcspn(p, ":/");
    if (n >= sizeof(host))
        n = sizeof(host) - 1;
    memcpy(host, p, n);
    host[n] = 0;
    if (p[n] == ':')
        snprintf(port, sizeof(port), "%.*s", (int) strcspn(p + n + 1, "/"), p + n + 1);

    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(host, port, &hints, &res) == 0) {
        fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
        if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
        freeaddrinfo(res);
    }
    if (fd >= 0) {
        char line[1100];
        int len = snprintf(line, sizeof(line), "%s\r\n", url);
        if (send(fd, line, (size_t) len, 0) != len) {
            close(fd);
            fd = -1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    sock = fd;
    stopping = 0;
    return fd >= 0 ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_meltaRel_control_StreamReceiver_play(JNIEnv *env, jobject thiz, jobject bitmap)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jmethodID copy = (*env)->GetMethodID(env, bitmapClass, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
    jmethodID refreshed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onRefreshedBitmapCallback", "()V");
    jmethodID broken = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onStreamExceptionCallback", "()V");
    size_t size = (size_t) width * (size_t) height * 4;
    unsigned char *frame = malloc(size);

    while (!stopping) {
        if (sock < 0 || read_fully(sock, frame, size) != 0) {
            if (!stopping)
                (*env)->CallVoidMethod(env, thiz, broken);
            break;
        }
        jobject buffer = (*env)->NewDirectByteBuffer(env, frame, (jlong) size);
        (*env)->CallVoidMethod(env, bitmap, copy, buffer);
        (*env)->DeleteLocalRef(env, buffer);
        if ((*env)->ExceptionCheck(env))
            break;
        (*env)->CallVoidMethod(env, thiz, refreshed);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    free(frame);
}

JNIEXPORT void JNICALL Java_com_meltaRel_control_StreamReceiver_stopStreaming(JNIEnv *env, jobject thiz)
{
    stopping = 1;
    if (sock >= 0)
        shutdown(sock, SHUT_RDWR);
}

JNIEXPORT void JNICALL Java_com_meltaRel_control_StreamReceiver_closeStreaming(JNIEnv *env, jobject thiz)
{
    if (sock >= 0)
        close(sock);
    sock = -1;
}
