#include <jni.h>

/* The base URL of the app's server, ending in "/"; the build sets it from the Maven property
   server.url. */
#ifndef SERVER_URL
#define SERVER_URL "http://127.0.0.1:18089/"
#endif

JNIEXPORT jstring JNICALL
Java_com_renmerix_app_WelcomeActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, SERVER_URL);
}
