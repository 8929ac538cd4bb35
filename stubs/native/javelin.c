/*
 * Stand-in for the app's native library libjavelin (System.loadLibrary("javelin") in JavelinApp).
 * The real library hides the app's strings and key; this stand-in implements only the natives that
 * JavelinFiles declares and hands back no hidden value: an empty string for each string, no key (null)
 * from kprvi and 0 from test. Built by Maven with gcc for the JVM that runs the tests.
 */
#include <jni.h>

#define EMPTY_STRING(name) \
	JNIEXPORT jstring JNICALL Java_com_fennotia_javelin3_JavelinFiles_##name(JNIEnv *env, jclass cls) \
	{ return (*env)->NewStringUTF(env, ""); }

EMPTY_STRING(home)
EMPTY_STRING(namex)
EMPTY_STRING(namey)
EMPTY_STRING(appx)
EMPTY_STRING(names)
EMPTY_STRING(drmx)
EMPTY_STRING(drmz)
EMPTY_STRING(sdrugi)
EMPTY_STRING(sprvi)
EMPTY_STRING(copyright)
EMPTY_STRING(JavelinDir)

JNIEXPORT jbyteArray JNICALL Java_com_fennotia_javelin3_JavelinFiles_kprvi(JNIEnv *env, jclass cls)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_fennotia_javelin3_JavelinFiles_test(JNIEnv *env, jclass cls)
{
	return 0;
}
