/*
 * Stand-in for libevi_app.so, the native engine of SurfaceViewEVI, which is not rebuilt here.
 * Each native method that the view calls only logs its name and its arguments through
 * android.util.Log with tag "evi_app", as the engine logs on a device; loadArchive and
 * runArchive succeed. It draws nothing and loads no archive.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jclass s_Log;
static jmethodID s_LogI;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	// Looked up here, under the class loader of the view, so that the host's Log receives it.
	s_Log = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
	s_LogI = (*env)->GetStaticMethodID(env, s_Log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	return JNI_VERSION_1_6;
}

static void say(JNIEnv *env, const char *format, ...) {
	char line[256];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jstring tag = (*env)->NewStringUTF(env, "evi_app");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, s_Log, s_LogI, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
}

#define NATIVE(type, name, ...) JNIEXPORT type JNICALL \
	Java_ru_branero_evi_app_SurfaceViewEVI_##name(JNIEnv *env, jobject view, ##__VA_ARGS__)

NATIVE(jboolean, loadArchive) { say(env, "loadArchive()"); return JNI_TRUE; }
NATIVE(jboolean, runArchive) { say(env, "runArchive()"); return JNI_TRUE; }

NATIVE(void, touchBegan, jint id, jfloat x, jfloat y) { say(env, "touchBegan(%d, %.1f, %.1f)", id, x, y); }
NATIVE(void, touchMoved, jint id, jfloat x, jfloat y) { say(env, "touchMoved(%d, %.1f, %.1f)", id, x, y); }
NATIVE(void, addTouchPoint, jint id, jfloat x, jfloat y) { say(env, "addTouchPoint(%d, %.1f, %.1f)", id, x, y); }
NATIVE(void, touchEnded, jint id, jfloat x, jfloat y, jint taps) {
	say(env, "touchEnded(%d, %.1f, %.1f, %d)", id, x, y, taps);
}

NATIVE(void, onNativeCreate, jobject assets) { say(env, "onNativeCreate(%s)", assets ? "assets" : "null"); }
NATIVE(void, onNativeStart) { say(env, "onNativeStart()"); }
NATIVE(void, onNativeRestart) { say(env, "onNativeRestart()"); }
NATIVE(void, onNativeResume) { say(env, "onNativeResume()"); }
NATIVE(void, onNativePause) { say(env, "onNativePause()"); }
NATIVE(void, onNativeStop) { say(env, "onNativeStop()"); }
NATIVE(void, onNativeDestroy) { say(env, "onNativeDestroy()"); }

NATIVE(void, onNativeWindowCreated, jobject surface) {
	say(env, "onNativeWindowCreated(%s)", surface ? "surface" : "null");
}
NATIVE(void, onNativeWindowResized, jint w, jint h) { say(env, "onNativeWindowResized(%d, %d)", w, h); }
NATIVE(void, onNativeWindowDestroyed) { say(env, "onNativeWindowDestroyed()"); }

NATIVE(void, onImageSavedToGallery, jboolean result) {
	say(env, "onImageSavedToGallery(%s)", result ? "true" : "false");
}
NATIVE(void, updateRotation, jfloat x, jfloat y, jfloat z, jfloat w, jfloat angle) {
	say(env, "updateRotation(%.3f, %.3f, %.3f, %.3f, %.0f)", x, y, z, w, angle);
}

NATIVE(void, keyDown, jint unicode, jint modifiers) { say(env, "keyDown(%d, %d)", unicode, modifiers); }
NATIVE(void, keyUp, jint unicode, jint modifiers) { say(env, "keyUp(%d, %d)", unicode, modifiers); }
