/*
 * Stand-in for the native VPN core "renvovel" that NativeRenvoVel loads through SoLoader.
 * It implements NativeRenvoVel's external methods for the JVM that runs the tests and the example,
 * and calls back the listener methods on the object as the real core would: a start reports
 * onStarted, a stop onStopped, a token request onRefreshAccessToken with tokens made from the
 * credentials, or onAuthError. It contacts nothing. Every call is written to a journal that
 * stubs.CoreJournal reads, so a host can see what the core was handed.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define CORE(name) Java_com_dorvino_android_vpn_core_NativeRenvoVel_##name

static char journal[65536];
static int auth_ready = 0;
static int vpn_ready = 0;

static void note(const char *format, ...) {
    size_t used = strlen(journal);
    va_list args;
    va_start(args, format);
    vsnprintf(journal + used, sizeof(journal) - used, format, args);
    va_end(args);
    used = strlen(journal);
    if (used + 1 < sizeof(journal)) strcat(journal, "\n");
}

static void callback(JNIEnv *env, jobject thiz, const char *name, const char *signature, ...) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, signature);
    if (method == NULL) return;
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, thiz, method, args);
    va_end(args);
}

/* The string's UTF-8 text copied into buffer; "null" for a null string. */
static const char *text(JNIEnv *env, jstring string, char *buffer, size_t size) {
    if (string == NULL) return strncpy(buffer, "null", size);
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return buffer;
}

JNIEXPORT void JNICALL CORE(coreAuthInit)(JNIEnv *env, jobject thiz, jstring apiVersion,
                                          jstring destination, jstring userAgent, jobject assets) {
    char api[256], dest[1024], agent[1024];
    note("coreAuthInit %s %s %s", text(env, apiVersion, api, sizeof api),
         text(env, destination, dest, sizeof dest), text(env, userAgent, agent, sizeof agent));
    auth_ready = 1;
}

JNIEXPORT void JNICALL CORE(coreAuthGetToken)(JNIEnv *env, jobject thiz, jstring credentials) {
    char creds[2048], token[2100];
    text(env, credentials, creds, sizeof creds);
    note("coreAuthGetToken %s", creds);
    if (!auth_ready) {
        callback(env, thiz, "onAuthError", "(Ljava/lang/String;)V",
                 (*env)->NewStringUTF(env, "auth is not initialized"));
    } else if (credentials == NULL || creds[0] == '\0') {
        callback(env, thiz, "onAuthError", "(Ljava/lang/String;)V",
                 (*env)->NewStringUTF(env, "empty credentials"));
    } else {
        snprintf(token, sizeof token, "refresh-%s", creds);
        jstring refresh = (*env)->NewStringUTF(env, token);
        snprintf(token, sizeof token, "access-%s", creds);
        jstring access = (*env)->NewStringUTF(env, token);
        callback(env, thiz, "onRefreshAccessToken", "(Ljava/lang/String;Ljava/lang/String;)V",
                 refresh, access);
    }
}

JNIEXPORT void JNICALL CORE(coreAuthStop)(JNIEnv *env, jobject thiz) {
    note("coreAuthStop");
    auth_ready = 0;
}

JNIEXPORT void JNICALL CORE(coreVpnInit)(JNIEnv *env, jobject thiz, jint logLevel, jboolean dns,
                                         jboolean udp, jboolean icmp) {
    note("coreVpnInit %d %s %s %s", logLevel, dns ? "true" : "false", udp ? "true" : "false",
         icmp ? "true" : "false");
    vpn_ready = 1;
}

JNIEXPORT void JNICALL CORE(coreVpnDone)(JNIEnv *env, jobject thiz) {
    note("coreVpnDone");
    vpn_ready = 0;
}

JNIEXPORT void JNICALL CORE(coreVpnSetDefaultType)(JNIEnv *env, jobject thiz, jint type) {
    note("coreVpnSetDefaultType %d", type);
}

JNIEXPORT void JNICALL CORE(coreVpnSetVPNNode)(JNIEnv *env, jobject thiz, jstring host, jint port) {
    char name[1024];
    note("coreVpnSetVPNNode %s %d", text(env, host, name, sizeof name), port);
}

/* A tunnel that was never set up, or no descriptor, is a connection error. */
JNIEXPORT void JNICALL CORE(coreVpnStart)(JNIEnv *env, jobject thiz, jint fd) {
    note("coreVpnStart %d", fd);
    if (!vpn_ready || fd < 0) {
        callback(env, thiz, "onConnectionError", "()V");
    } else {
        callback(env, thiz, "onStarted", "()V");
    }
}

JNIEXPORT void JNICALL CORE(coreVpnStop)(JNIEnv *env, jobject thiz) {
    note("coreVpnStop");
    callback(env, thiz, "onStopped", "()V");
}

JNIEXPORT void JNICALL CORE(coreVpnSetVPNAcl)(JNIEnv *env, jobject thiz, jstring acl, jboolean append) {
    char rules[8192];
    note("coreVpnSetVPNAcl %s %s", append ? "true" : "false", text(env, acl, rules, sizeof rules));
}

JNIEXPORT void JNICALL CORE(coreVpnSetPorts)(JNIEnv *env, jobject thiz, jobject ports, jstring type) {
    jclass list = (*env)->FindClass(env, "java/util/List");
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    jmethodID intValue = (*env)->GetMethodID(env, integer, "intValue", "()I");
    char numbers[4096] = "", method[256];
    jint count = (*env)->CallIntMethod(env, ports, size);
    for (jint i = 0; i < count; i++) {
        jobject port = (*env)->CallObjectMethod(env, ports, get, i);
        size_t used = strlen(numbers);
        snprintf(numbers + used, sizeof numbers - used, "%s%d", i ? "," : "",
                 (*env)->CallIntMethod(env, port, intValue));
    }
    note("coreVpnSetPorts [%s] %s", numbers, text(env, type, method, sizeof method));
}

JNIEXPORT jstring JNICALL Java_stubs_CoreJournal_read(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, journal);
}

JNIEXPORT void JNICALL Java_stubs_CoreJournal_clear(JNIEnv *env, jclass type) {
    journal[0] = '\0';
}
