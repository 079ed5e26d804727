/*
 * Stand-in for the game's native (C++) side, which is not part of this tree. Built by Maven with
 * gcc into libgame.so, which the Cocos2dxActivity stand-in loads. It implements every method the
 * Java side declares `native`; each writes one line naming the call and its arguments to the
 * Android log under the tag "GameNative", so runs and tests can see what reached the game. It
 * answers nothing back.
 */
#include <jni.h>
#include <stdio.h>

#define TAG "GameNative"

static void report(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf as UTF-8; a null string reads "null". */
static const char *text_of(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

static const char *string_field(JNIEnv *env, jobject obj, const char *name, char *buf, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    jstring value = (jstring) (*env)->GetObjectField(env, obj, id);
    text_of(env, value, buf, size);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, cls);
    return buf;
}

static void report_billing(JNIEnv *env, const char *call, jobject data) {
    char line[2048], user[256], product[256], token[512], userdata[512];
    if (data == NULL) {
        snprintf(line, sizeof line, "%s null", call);
        report(env, line);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, data);
    jint errorcode = (*env)->GetIntField(env, data, (*env)->GetFieldID(env, cls, "errorcode", "I"));
    jlong time = (*env)->GetLongField(env, data, (*env)->GetFieldID(env, cls, "purchaseTime", "J"));
    (*env)->DeleteLocalRef(env, cls);
    snprintf(line, sizeof line, "%s errorcode=%d userId=%s productid=%s token=%s userdata=%s purchaseTime=%lld",
             call, (int) errorcode,
             string_field(env, data, "userId", user, sizeof user),
             string_field(env, data, "productid", product, sizeof product),
             string_field(env, data, "token", token, sizeof token),
             string_field(env, data, "userdata", userdata, sizeof userdata),
             (long long) time);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_NativeUtil_sendDeepLinkEvent(JNIEnv *env, jclass cls) {
    report(env, "sendDeepLinkEvent");
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_billing_BillingNativeInvoker_onPurchased(JNIEnv *env, jclass cls, jobject data) {
    report_billing(env, "onPurchased", data);
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_billing_BillingNativeInvoker_onDetectedUnconsumedTransaction(JNIEnv *env, jclass cls, jobject data) {
    report_billing(env, "onDetectedUnconsumedTransaction", data);
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_fb_FBNativeInvoker_onRespondedLogin(JNIEnv *env, jclass cls, jint code,
                                                                                   jstring msg, jstring userid, jstring token) {
    char line[4096], m[256], u[256], t[2048];
    snprintf(line, sizeof line, "onRespondedLogin errorcode=%d msg=%s userid=%s token=%s", (int) code,
             text_of(env, msg, m, sizeof m), text_of(env, userid, u, sizeof u), text_of(env, token, t, sizeof t));
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_fb_FBNativeInvoker_onRespondedLogout(JNIEnv *env, jclass cls) {
    report(env, "onRespondedLogout");
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_fb_FBNativeInvoker_onRespondedSendRequest(JNIEnv *env, jclass cls, jint code) {
    char line[64];
    snprintf(line, sizeof line, "onRespondedSendRequest code=%d", (int) code);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_fb_FBNativeInvoker_onRespondedInvite(JNIEnv *env, jclass cls, jbyte success) {
    char line[64];
    snprintf(line, sizeof line, "onRespondedInvite success=%d", (int) success);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_fb_FBNativeInvoker_onRespondedGetInvitableList(JNIEnv *env, jclass cls,
                                                                                              jbyte success, jstring data) {
    char line[4096], d[4000];
    snprintf(line, sizeof line, "onRespondedGetInvitableList success=%d data=%s", (int) success,
             text_of(env, data, d, sizeof d));
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_zalbetra_tools_imagepicker_ImagePicker_ImagePickerResult(JNIEnv *env, jclass cls, jbyteArray image) {
    char line[64];
    if (image == NULL) {
        snprintf(line, sizeof line, "ImagePickerResult null");
    } else {
        snprintf(line, sizeof line, "ImagePickerResult bytes=%d", (int) (*env)->GetArrayLength(env, image));
    }
    report(env, line);
}
