/*
 * Stand-in for the native game engine libTacoGameApp: every native of com.telrobex.JniApp.
 * tacoShip() is false. Each key getter returns a non-empty demo value, or the Java system property
 * of the same name when one is set (an empty one turns that service off). Every other call is
 * recorded with its arguments; stubs.Engine reads and clears that record.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **calls;
static int count, capacity;

static void record(const char *line)
{
    pthread_mutex_lock(&lock);
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 64;
        calls = realloc(calls, capacity * sizeof(char *));
    }
    calls[count++] = strdup(line);
    pthread_mutex_unlock(&lock);
}

/* Appends one argument to the call line, comma separated; args counts the arguments so far. */
static void append(char *line, size_t size, int *args, const char *text)
{
    size_t used = strlen(line);
    snprintf(line + used, size - used, "%s%s", (*args)++ ? ", " : "", text);
}

static void appendString(JNIEnv *env, char *line, size_t size, int *args, jstring value)
{
    if (value == NULL) {
        append(line, size, args, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    append(line, size, args, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void appendObject(JNIEnv *env, char *line, size_t size, int *args, jobject value)
{
    if (value == NULL) {
        append(line, size, args, "null");
        return;
    }
    jclass type = (*env)->GetObjectClass(env, value);
    jclass classClass = (*env)->GetObjectClass(env, type);
    jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    appendString(env, line, size, args, (jstring) (*env)->CallObjectMethod(env, type, getName));
}

static void appendNumber(char *line, size_t size, int *args, double value)
{
    char text[32];
    snprintf(text, sizeof text, "%g", value);
    append(line, size, args, text);
}

static jstring key(JNIEnv *env, const char *name, const char *demo)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
        (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, demo));
}

#define LINE(name) char line[4096]; int args = 0; snprintf(line, sizeof line, "%s(", name)
#define DONE() (void) args; strncat(line, ")", sizeof line - strlen(line) - 1); record(line)

JNIEXPORT jboolean JNICALL Java_com_telrobex_JniApp_tacoShip(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_oneTimeInit(JNIEnv *env, jclass cls, jobject assetManager, jstring outputPath, jint w, jint h, jstring deviceLocale, jstring deviceLocaleCountryCode, jstring deviceLocaleCountryDisplayName)
{
    LINE("oneTimeInit");
    appendObject(env, line, sizeof line, &args, assetManager);
    appendString(env, line, sizeof line, &args, outputPath);
    appendNumber(line, sizeof line, &args, w);
    appendNumber(line, sizeof line, &args, h);
    appendString(env, line, sizeof line, &args, deviceLocale);
    appendString(env, line, sizeof line, &args, deviceLocaleCountryCode);
    appendString(env, line, sizeof line, &args, deviceLocaleCountryDisplayName);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_oneTimeShutdown(JNIEnv *env, jclass cls)
{
    LINE("oneTimeShutdown");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_setDeviceInfo(JNIEnv *env, jclass cls, jstring deviceModel, jstring osVersion, jint androidVersion, jfloat screenSize, jint lowMemDevice)
{
    LINE("setDeviceInfo");
    appendString(env, line, sizeof line, &args, deviceModel);
    appendString(env, line, sizeof line, &args, osVersion);
    appendNumber(line, sizeof line, &args, androidVersion);
    appendNumber(line, sizeof line, &args, screenSize);
    appendNumber(line, sizeof line, &args, lowMemDevice);
    DONE();
}

JNIEXPORT jboolean JNICALL Java_com_telrobex_JniApp_appPreventSleep(JNIEnv *env, jclass cls)
{
    LINE("appPreventSleep");
    DONE();
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_appID(JNIEnv *env, jclass cls)
{
    return key(env, "appID", "demo-appID");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_flurryKey(JNIEnv *env, jclass cls)
{
    return key(env, "flurryKey", "demo-flurryKey");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_flurryAdSpaceNormal(JNIEnv *env, jclass cls)
{
    return key(env, "flurryAdSpaceNormal", "demo-flurryAdSpaceNormal");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_flurryAdSpaceInterstitial(JNIEnv *env, jclass cls)
{
    return key(env, "flurryAdSpaceInterstitial", "demo-flurryAdSpaceInterstitial");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_tordeTecZoneId(JNIEnv *env, jclass cls)
{
    return key(env, "tordeTecZoneId", "demo-tordeTecZoneId");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_tapjoyAppIdGooglePlay(JNIEnv *env, jclass cls)
{
    return key(env, "tapjoyAppIdGooglePlay", "demo-tapjoyAppIdGooglePlay");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_tapjoySecretGooglePlay(JNIEnv *env, jclass cls)
{
    return key(env, "tapjoySecretGooglePlay", "demo-tapjoySecretGooglePlay");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_tapjoyAppIdAmazon(JNIEnv *env, jclass cls)
{
    return key(env, "tapjoyAppIdAmazon", "demo-tapjoyAppIdAmazon");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_tapjoySecretAmazon(JNIEnv *env, jclass cls)
{
    return key(env, "tapjoySecretAmazon", "demo-tapjoySecretAmazon");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_appsFlyerDevKey(JNIEnv *env, jclass cls)
{
    return key(env, "appsFlyerDevKey", "demo-appsFlyerDevKey");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_chartBoostAppIdGooglePlay(JNIEnv *env, jclass cls)
{
    return key(env, "chartBoostAppIdGooglePlay", "demo-chartBoostAppIdGooglePlay");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_chartBoostAppSigGooglePlay(JNIEnv *env, jclass cls)
{
    return key(env, "chartBoostAppSigGooglePlay", "demo-chartBoostAppSigGooglePlay");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_chartBoostAppIdAmazon(JNIEnv *env, jclass cls)
{
    return key(env, "chartBoostAppIdAmazon", "demo-chartBoostAppIdAmazon");
}

JNIEXPORT jstring JNICALL Java_com_telrobex_JniApp_chartBoostAppSigAmazon(JNIEnv *env, jclass cls)
{
    return key(env, "chartBoostAppSigAmazon", "demo-chartBoostAppSigAmazon");
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_restoreGlContext(JNIEnv *env, jclass cls)
{
    LINE("restoreGlContext");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_initActivity(JNIEnv *env, jclass cls, jobject activity)
{
    LINE("initActivity");
    appendObject(env, line, sizeof line, &args, activity);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onAppResume(JNIEnv *env, jclass cls)
{
    LINE("onAppResume");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onAppSleep(JNIEnv *env, jclass cls)
{
    LINE("onAppSleep");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_update(JNIEnv *env, jclass cls)
{
    LINE("update");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_touchBegan(JNIEnv *env, jclass cls, jint pointerId, jfloat x, jfloat y)
{
    LINE("touchBegan");
    appendNumber(line, sizeof line, &args, pointerId);
    appendNumber(line, sizeof line, &args, x);
    appendNumber(line, sizeof line, &args, y);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_touchMoved(JNIEnv *env, jclass cls, jint pointerId, jfloat x, jfloat y)
{
    LINE("touchMoved");
    appendNumber(line, sizeof line, &args, pointerId);
    appendNumber(line, sizeof line, &args, x);
    appendNumber(line, sizeof line, &args, y);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_touchEnded(JNIEnv *env, jclass cls, jint pointerId, jfloat x, jfloat y)
{
    LINE("touchEnded");
    appendNumber(line, sizeof line, &args, pointerId);
    appendNumber(line, sizeof line, &args, x);
    appendNumber(line, sizeof line, &args, y);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_touchCancelled(JNIEnv *env, jclass cls, jint pointerId, jfloat x, jfloat y)
{
    LINE("touchCancelled");
    appendNumber(line, sizeof line, &args, pointerId);
    appendNumber(line, sizeof line, &args, x);
    appendNumber(line, sizeof line, &args, y);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_socialNetworkPostComplete(JNIEnv *env, jclass cls, jstring postId, jboolean result)
{
    LINE("socialNetworkPostComplete");
    appendString(env, line, sizeof line, &args, postId);
    append(line, sizeof line, &args, result ? "true" : "false");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onKeyPressed(JNIEnv *env, jclass cls, jstring text)
{
    LINE("onKeyPressed");
    appendString(env, line, sizeof line, &args, text);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onDoneKeyPressed(JNIEnv *env, jclass cls, jboolean submit)
{
    LINE("onDoneKeyPressed");
    append(line, sizeof line, &args, submit ? "true" : "false");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onFlurryAdComplete(JNIEnv *env, jclass cls, jstring adType, jboolean userClosed)
{
    LINE("onFlurryAdComplete");
    appendString(env, line, sizeof line, &args, adType);
    append(line, sizeof line, &args, userClosed ? "true" : "false");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onFlurryAdNotAvailable(JNIEnv *env, jclass cls, jstring adType)
{
    LINE("onFlurryAdNotAvailable");
    appendString(env, line, sizeof line, &args, adType);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onFlurryAdReady(JNIEnv *env, jclass cls, jstring adType)
{
    LINE("onFlurryAdReady");
    appendString(env, line, sizeof line, &args, adType);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onBackButtonPressed(JNIEnv *env, jclass cls)
{
    LINE("onBackButtonPressed");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_enableInAppPurchases(JNIEnv *env, jclass cls, jboolean enabled)
{
    LINE("enableInAppPurchases");
    append(line, sizeof line, &args, enabled ? "true" : "false");
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_amazonInAppPurchaseComplete(JNIEnv *env, jclass cls, jstring id, jstring status, jstring receiptId)
{
    LINE("amazonInAppPurchaseComplete");
    appendString(env, line, sizeof line, &args, id);
    appendString(env, line, sizeof line, &args, status);
    appendString(env, line, sizeof line, &args, receiptId);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_googlePlayInAppPurchaseComplete(JNIEnv *env, jclass cls, jstring purchaseData, jstring dataSignature)
{
    LINE("googlePlayInAppPurchaseComplete");
    appendString(env, line, sizeof line, &args, purchaseData);
    appendString(env, line, sizeof line, &args, dataSignature);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_reportPurchaseResult(JNIEnv *env, jclass cls, jstring id, jint status)
{
    LINE("reportPurchaseResult");
    appendString(env, line, sizeof line, &args, id);
    appendNumber(line, sizeof line, &args, status);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_onFacebookLoginComplete(JNIEnv *env, jclass cls, jboolean isSuccess, jstring error, jstring accessToken)
{
    LINE("onFacebookLoginComplete");
    append(line, sizeof line, &args, isSuccess ? "true" : "false");
    appendString(env, line, sizeof line, &args, error);
    appendString(env, line, sizeof line, &args, accessToken);
    DONE();
}

JNIEXPORT void JNICALL Java_com_telrobex_JniApp_googleplusSignInResponse(JNIEnv *env, jclass cls, jboolean isSuccess)
{
    LINE("googleplusSignInResponse");
    append(line, sizeof line, &args, isSuccess ? "true" : "false");
    DONE();
}

JNIEXPORT jobjectArray JNICALL Java_stubs_Engine_calls(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, calls[i]));
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_stubs_Engine_clear(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    for (int i = 0; i < count; i++) {
        free(calls[i]);
    }
    count = 0;
    pthread_mutex_unlock(&lock);
}
