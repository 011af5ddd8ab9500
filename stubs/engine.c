/*
 * Stand-in for libPVRShell.so, the game's native engine and renderer, which is not here.
 * It draws nothing. It keeps what the app hands it and answers from that: Init 1,
 * InitApplication true, canGoFullscreen what SetFullscreen set, areTexturesLoaded true,
 * isViewInited true from InitView until ReleaseView, GetParam(1) 30. The codes the real
 * engine decides by itself (sTouch, getCmd, getCmd2, isDoneCmd, SetAccel, KeyDown) are 0
 * unless a test or run queued one through com.telrozo.PVRShell.EngineStub, which also reads
 * back the last arguments of each call.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define RECORDS 96
#define QUEUE 16

static struct {
	char name[40];
	int count;
	char last[512];
	int queue[QUEUE];
	int queued;
} records[RECORDS];
static int recordCount, fullscreen, viewInited;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The record of a call by name, made on first use; the lock is held. */
static int find(const char *name) {
	for (int i = 0; i < recordCount; i++)
		if (!strcmp(records[i].name, name))
			return i;
	if (recordCount == RECORDS)
		return RECORDS - 1;
	snprintf(records[recordCount].name, sizeof records[0].name, "%s", name);
	return recordCount++;
}

/* Keeps one call and its arguments; answers the next code queued for it, else 0. */
static int record(const char *name, const char *format, ...) {
	int code = 0;
	pthread_mutex_lock(&lock);
	int i = find(name);
	records[i].count++;
	va_list args;
	va_start(args, format);
	vsnprintf(records[i].last, sizeof records[i].last, format, args);
	va_end(args);
	if (records[i].queued > 0) {
		code = records[i].queue[0];
		memmove(records[i].queue, records[i].queue + 1, --records[i].queued * sizeof(int));
	}
	pthread_mutex_unlock(&lock);
	return code;
}

static const char *text(JNIEnv *env, jstring s, char *buffer, size_t size) {
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buffer;
}

#define PVR(type, name, ...) JNIEXPORT type JNICALL \
	Java_com_telrozo_PVRShell_PVRShell_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)
#define LWP(type, name, ...) JNIEXPORT type JNICALL \
	Java_com_ObbeDex_LWP_ObbeDexLive_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)
#define PROBE(type, name, ...) JNIEXPORT type JNICALL \
	Java_com_telrozo_PVRShell_EngineStub_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)

/* Calls both classes make, with the same meaning. */
static jint init(jint model) { record("Init", "%d", model); return 1; }
static jboolean setInt(jint key, jint value) {
	char name[40];
	snprintf(name, sizeof name, "SetInt %d", key);
	record(name, "%d", value);
	return JNI_TRUE;
}
static jboolean path(JNIEnv *env, const char *name, jstring p) {
	char buffer[512];
	record(name, "%s", text(env, p, buffer, sizeof buffer));
	return JNI_TRUE;
}
static jboolean initApplication(JNIEnv *env, jint model, jstring id) {
	char buffer[256];
	record("InitApplication", "%d %s", model, text(env, id, buffer, sizeof buffer));
	return JNI_TRUE;
}
static jboolean initView(void) { record("InitView", ""); viewInited = 1; return JNI_TRUE; }
static jboolean releaseView(void) { record("ReleaseView", ""); viewInited = 0; return JNI_TRUE; }
static void touch(jfloat x, jfloat y, jboolean pressed) { record("SetTouch", "%g %g %d", x, y, pressed); }
static jint sTouch(jint mode, jfloat x, jfloat y) { return record("sTouch", "%d %g %g", mode, x, y); }

PVR(jint, Init, jint model) { return init(model); }
LWP(jint, Init, jint width) { return init(width); }
PVR(jboolean, SetInt, jint key, jint value) { return setInt(key, value); }
LWP(jboolean, SetInt, jint key, jint value) { return setInt(key, value); }
PVR(jboolean, SetWritePath, jstring p) { return path(env, "SetWritePath", p); }
LWP(jboolean, SetWritePath, jstring p) { return path(env, "SetWritePath", p); }
PVR(jboolean, SetReadPath, jstring p) { return path(env, "SetReadPath", p); }
LWP(jboolean, SetReadPath, jstring p) { return path(env, "SetReadPath", p); }
PVR(jboolean, InitApplication, jint model, jstring id) { return initApplication(env, model, id); }
LWP(jboolean, InitApplication, jint model, jstring id) { return initApplication(env, model, id); }
PVR(jboolean, InitView) { return initView(); }
LWP(jboolean, InitView) { return initView(); }
PVR(jboolean, ReleaseView) { return releaseView(); }
LWP(jboolean, ReleaseView) { return releaseView(); }
PVR(jint, RenderScene, jint arg) { return record("RenderScene", "%d", arg); }
LWP(jint, RenderScene, jint diff) { return record("RenderScene", "%d", diff); }
PVR(jint, getCmd) { return record("getCmd", ""); }
LWP(jint, getCmd) { return record("getCmd", ""); }
PVR(void, SetOrient, jfloat x, jfloat y, jfloat z) { record("SetOrient", "%g %g %g", x, y, z); }
LWP(void, SetOrient, jfloat x, jfloat y, jfloat z) { record("SetOrient", "%g %g %g", x, y, z); }
PVR(void, SetTouch, jfloat x, jfloat y, jboolean pressed) { touch(x, y, pressed); }
LWP(void, SetTouch, jfloat x, jfloat y, jboolean pressed) { touch(x, y, pressed); }
PVR(jint, sTouch, jint mode, jfloat x, jfloat y) { return sTouch(mode, x, y); }
LWP(jint, sTouch, jint mode, jfloat x, jfloat y) { return sTouch(mode, x, y); }
PVR(jint, SetAccel, jfloat x, jfloat y, jfloat z) { return record("SetAccel", "%g %g %g", x, y, z); }
LWP(void, SetAccel, jfloat x, jfloat y, jfloat z) { record("SetAccel", "%g %g %g", x, y, z); }

/* The game's own calls. */
PVR(jint, GetParam, jint id) { record("GetParam", "%d", id); return id == 1 ? 30 : 0; }
PVR(jboolean, SetString, jint key, jstring s) {
	char name[40], buffer[512];
	snprintf(name, sizeof name, "SetString %d", key);
	record(name, "%s", text(env, s, buffer, sizeof buffer));
	return JNI_TRUE;
}
PVR(jboolean, areTexturesLoaded) { return JNI_TRUE; }
PVR(jint, getCmd2) { return record("getCmd2", ""); }
PVR(void, doneCmd, jint id) { record("doneCmd", "%d", id); }
PVR(jint, isDoneCmd, jint id) { return record("isDoneCmd", "%d", id); }
PVR(void, SaveConf) { record("SaveConf", ""); }
PVR(void, SetFullscreen, jint on) { record("SetFullscreen", "%d", on); fullscreen = on; }
PVR(jint, canGoFullscreen) { return fullscreen; }
PVR(jint, KeyDown, jint key) { return record("KeyDown", "%d", key); }
PVR(void, KeyPressed, jint key) { record("KeyPressed", "%d", key); }
PVR(void, SetRotationIncMatrix, jfloatArray r, jfloatArray i) {
	jfloat m[16] = {0};
	(*env)->GetFloatArrayRegion(env, r, 0, 16, m);
	record("SetRotationIncMatrix", "%g %g %g %g", m[0], m[1], m[2], m[3]);
}
PVR(void, SetScreenSize, jfloat size) { record("SetScreenSize", "%g", size); }
PVR(jboolean, isViewInited) { return viewInited; }
PVR(void, SetDeviceDefOrientation, jint o) { record("SetDeviceDefOrientation", "%d", o); }

/* The wallpaper's own calls. */
LWP(jboolean, QuitApplication) { record("QuitApplication", ""); return JNI_TRUE; }
LWP(void, SetRotation, jint rotation) { record("SetRotation", "%d", rotation); }

/* EngineStub: what a test or run queues and reads back. */
PROBE(void, queue, jstring call, jint code) {
	char name[40];
	pthread_mutex_lock(&lock);
	int i = find(text(env, call, name, sizeof name));
	if (records[i].queued < QUEUE)
		records[i].queue[records[i].queued++] = code;
	pthread_mutex_unlock(&lock);
}
PROBE(jstring, last, jstring call) {
	char name[40], last[512];
	pthread_mutex_lock(&lock);
	int i = find(text(env, call, name, sizeof name)), called = records[i].count > 0;
	snprintf(last, sizeof last, "%s", records[i].last);
	pthread_mutex_unlock(&lock);
	return called ? (*env)->NewStringUTF(env, last) : NULL;
}
PROBE(jint, count, jstring call) {
	char name[40];
	pthread_mutex_lock(&lock);
	int count = records[find(text(env, call, name, sizeof name))].count;
	pthread_mutex_unlock(&lock);
	return count;
}
PROBE(void, reset) {
	pthread_mutex_lock(&lock);
	memset(records, 0, sizeof records);
	recordCount = fullscreen = viewInited = 0;
	pthread_mutex_unlock(&lock);
}
