/*
 * Stand-in for the native streamPlayer library (a video decoder that the project does not ship).
 * It exports the six JNI functions that SurfaceViewStreamVideo and ActivityCameraGroupTab declare.
 * OpenPath connects to the host and port of an rtsp:// path, asks for the path with DESCRIBE and
 * PLAY, and fails (0) when the camera refuses it. The camera then sends raw RGB_565 frames
 * (big-endian, width x height from the SDP line "a=x-dimensions:W,H") in RTSP interleaved
 * packets ('$', channel, 16-bit length, data); RenderFrame copies the next frame into the Java
 * Bitmap through Bitmap.setPixels. stubs/java/standin/CameraStandIn is the camera it talks to.
 * Build: see README (gcc -shared -fPIC ... -o target/native/libstreamPlayer.so).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define CONNECT_TIMEOUT_MS 3000
#define READ_TIMEOUT_S 5

typedef struct {
	int fd;
	int width;
	int height;
	unsigned char *frame;	/* one frame as received, 2 bytes a pixel */
	jint *pixels;			/* the same frame as ARGB for setPixels */
} CMovie;

static int ConnectTimed(const char *host, const char *port)
{
	struct addrinfo hints, *res, *ai;
	int fd = -1;

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		struct pollfd pfd;
		int err = 0;
		socklen_t len = sizeof(err);

		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
			err = errno;
			pfd.fd = fd;
			pfd.events = POLLOUT;
			if (err == EINPROGRESS) {
				if (poll(&pfd, 1, CONNECT_TIMEOUT_MS) != 1) err = ETIMEDOUT;
				else getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
			}
		}
		if (err == 0) {
			struct timeval tv = { READ_TIMEOUT_S, 0 };
			fcntl(fd, F_SETFL, 0);
			setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
			break;
		}
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

static int ReadFully(int fd, void *buf, size_t len)
{
	size_t got = 0;

	while (got < len) {
		ssize_t n = recv(fd, (char *) buf + got, len - got, 0);
		if (n <= 0) return -1;
		got += n;
	}
	return 0;
}

/* Sends one RTSP request and reads the reply; returns the status code, or -1. */
static int Request(int fd, const char *method, const char *url, int cseq, char *body, size_t bodySize)
{
	char buf[2048];
	size_t len = 0;
	int status = -1, contentLength = 0;
	char *p;

	snprintf(buf, sizeof(buf), "%s %s RTSP/1.0\r\nCSeq: %d\r\n\r\n", method, url, cseq);
	if (send(fd, buf, strlen(buf), MSG_NOSIGNAL) < 0) return -1;

	/* headers, one byte at a time so nothing past them is consumed */
	while (len < sizeof(buf) - 1) {
		if (recv(fd, buf + len, 1, 0) != 1) return -1;
		buf[++len] = 0;
		if (len >= 4 && strcmp(buf + len - 4, "\r\n\r\n") == 0) break;
	}
	if (sscanf(buf, "RTSP/1.0 %d", &status) != 1) return -1;
	p = strcasestr(buf, "\r\nContent-Length:");
	if (p != NULL) contentLength = atoi(p + 17);
	if (contentLength < 0 || (size_t) contentLength >= bodySize) return -1;
	if (ReadFully(fd, body, contentLength) < 0) return -1;
	body[contentLength] = 0;
	return status;
}

JNIEXPORT jint JNICALL Java_com_talberen_mobileCMSclientMulti_ActivityCameraGroupTab_InitBasicPlayer(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_talberen_mobileCMSclientMulti_SurfaceViewStreamVideo_OpenPath(JNIEnv *env, jclass cls, jstring jpath)
{
	const char *url = (*env)->GetStringUTFChars(env, jpath, NULL);
	char host[256], port[16] = "554", body[1024];
	const char *p, *hostEnd, *portStart;
	CMovie *movie = NULL;
	int fd = -1, w = 0, h = 0;

	if (strncmp(url, "rtsp://", 7) != 0) goto fail;
	p = url + 7;
	hostEnd = p + strcspn(p, ":/");
	if (hostEnd == p || (size_t) (hostEnd - p) >= sizeof(host)) goto fail;
	memcpy(host, p, hostEnd - p);
	host[hostEnd - p] = 0;
	if (*hostEnd == ':') {
		portStart = hostEnd + 1;
		size_t n = strcspn(portStart, "/");
		if (n == 0 || n >= sizeof(port)) goto fail;
		memcpy(port, portStart, n);
		port[n] = 0;
	}

	fd = ConnectTimed(host, port);
	if (fd < 0) goto fail;
	if (Request(fd, "DESCRIBE", url, 1, body, sizeof(body)) != 200) goto fail;
	p = strstr(body, "a=x-dimensions:");
	if (p == NULL || sscanf(p + 15, "%d,%d", &w, &h) != 2 || w <= 0 || h <= 0 || w > 4096 || h > 4096) goto fail;
	if (Request(fd, "PLAY", url, 2, body, sizeof(body)) != 200) goto fail;

	movie = calloc(1, sizeof(CMovie));
	movie->fd = fd;
	movie->width = w;
	movie->height = h;
	movie->frame = malloc((size_t) w * h * 2);
	movie->pixels = malloc((size_t) w * h * sizeof(jint));
	(*env)->ReleaseStringUTFChars(env, jpath, url);
	return (jlong) (intptr_t) movie;

fail:
	if (fd >= 0) close(fd);
	(*env)->ReleaseStringUTFChars(env, jpath, url);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_talberen_mobileCMSclientMulti_SurfaceViewStreamVideo_GetMovieWidth(JNIEnv *env, jclass cls, jlong ptr)
{
	return ((CMovie *) (intptr_t) ptr)->width;
}

JNIEXPORT jint JNICALL Java_com_talberen_mobileCMSclientMulti_SurfaceViewStreamVideo_GetMovieHeight(JNIEnv *env, jclass cls, jlong ptr)
{
	return ((CMovie *) (intptr_t) ptr)->height;
}

/* 1 when the bitmap got a new frame, 0 when none has arrived yet, -1 when the stream broke. */
JNIEXPORT jint JNICALL Java_com_talberen_mobileCMSclientMulti_SurfaceViewStreamVideo_RenderFrame(JNIEnv *env, jclass cls, jlong ptr, jobject bitmap)
{
	CMovie *movie = (CMovie *) (intptr_t) ptr;
	size_t size = (size_t) movie->width * movie->height * 2, got = 0, i;
	struct pollfd pfd = { movie->fd, POLLIN, 0 };
	unsigned char head[4];
	jintArray array;
	jmethodID setPixels;

	if (poll(&pfd, 1, 0) == 0) return 0;
	while (got < size) {
		unsigned int len;
		if (ReadFully(movie->fd, head, 4) < 0 || head[0] != '$') return -1;
		len = (head[2] << 8) | head[3];
		if (len > size - got || ReadFully(movie->fd, movie->frame + got, len) < 0) return -1;
		got += len;
	}
	for (i = 0; i < size / 2; i++) {
		unsigned int c = (movie->frame[2 * i] << 8) | movie->frame[2 * i + 1];
		unsigned int r = (c >> 11) & 0x1f, g = (c >> 5) & 0x3f, b = c & 0x1f;
		movie->pixels[i] = (jint) (0xff000000u | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2));
	}

	array = (*env)->NewIntArray(env, (jsize) (size / 2));
	if (array == NULL) return -1;
	(*env)->SetIntArrayRegion(env, array, 0, (jsize) (size / 2), movie->pixels);
	setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
	if (setPixels == NULL) return -1;
	(*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, movie->width, 0, 0, movie->width, movie->height);
	(*env)->DeleteLocalRef(env, array);
	if ((*env)->ExceptionCheck(env)) return -1;
	return 1;
}

JNIEXPORT void JNICALL Java_com_talberen_mobileCMSclientMulti_SurfaceViewStreamVideo_CloseMovie(JNIEnv *env, jclass cls, jlong ptr)
{
	CMovie *movie = (CMovie *) (intptr_t) ptr;

	close(movie->fd);
	free(movie->frame);
	free(movie->pixels);
	free(movie);
}
