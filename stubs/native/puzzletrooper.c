/* Stand-in for the native game library libpuzzletrooper: each `native` callback of PuzzleActivity
 * and Facebook logs its name (and its argument) through android.util.Log under the tag "native". */
#include <jni.h>

static void logCall(JNIEnv *env, jclass caller, const char *name, jstring arg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring message = (*env)->NewStringUTF(env, name);
    if (arg != NULL) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
        message = (*env)->CallObjectMethod(env, message, concat, (*env)->NewStringUTF(env, " "));
        message = (*env)->CallObjectMethod(env, message, concat, arg);
    }
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "native"), message);
}

#define CALLBACK(cls, name) \
    JNIEXPORT void JNICALL Java_com_solberen_ptandroid_##cls##_##name(JNIEnv *env, jclass c) { \
        logCall(env, c, #name, NULL); }

CALLBACK(PuzzleActivity, onGPGSSignInFailed)
CALLBACK(PuzzleActivity, onGPGSSignInSucceeded)
CALLBACK(PuzzleActivity, onGPGSSignOutSucceeded)
CALLBACK(Facebook, onUserLogin)
CALLBACK(Facebook, onPostFeedCompleted)
CALLBACK(Facebook, onPostFeedCancelled)
CALLBACK(Facebook, onPostFeedFailed)
CALLBACK(Facebook, onFacebookOperationCancelledException)

JNIEXPORT void JNICALL Java_com_solberen_ptandroid_Facebook_onError(JNIEnv *env, jclass c, jstring error) {
    logCall(env, c, "onError", error);
}
