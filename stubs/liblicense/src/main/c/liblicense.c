/*
 * Stand-in for the maker's native licence library (liblicense): the JNI side of
 * com.garrafen.licenses.LicenseManager. Each native method hands its work to the
 * Java class liblicense.LicenseStandIn, which documents the licence file format.
 */
#include <jni.h>
#include <unistd.h>

#define STANDIN_VERSION "1.0.0-standin"

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, "liblicense/LicenseStandIn");
}

static jobject call_object(JNIEnv *env, const char *name, const char *sig, jstring arg) {
    jclass cls = standin(env);
    if (cls == NULL) {
        return NULL;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m == NULL) {
        return NULL;
    }
    return arg == NULL ? (*env)->CallStaticObjectMethod(env, cls, m)
                       : (*env)->CallStaticObjectMethod(env, cls, m, arg);
}

static jboolean call_uuid(JNIEnv *env, const char *name, jstring uuid) {
    jclass cls = standin(env);
    if (cls == NULL) {
        return JNI_FALSE;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, uuid == NULL ? "()Z" : "(Ljava/lang/String;)Z");
    if (m == NULL) {
        return JNI_FALSE;
    }
    return uuid == NULL ? (*env)->CallStaticBooleanMethod(env, cls, m)
                        : (*env)->CallStaticBooleanMethod(env, cls, m, uuid);
}

JNIEXPORT jobject JNICALL Java_com_garrafen_licenses_LicenseManager_getLicenses(JNIEnv *env, jclass c) {
    return call_object(env, "getLicenses", "()Ljava/util/List;", NULL);
}

JNIEXPORT jobject JNICALL Java_com_garrafen_licenses_LicenseManager_getLicensePath(JNIEnv *env, jclass c) {
    return call_object(env, "getLicensePath", "()Ljava/util/List;", NULL);
}

JNIEXPORT jstring JNICALL Java_com_garrafen_licenses_LicenseManager_getVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_garrafen_licenses_LicenseManager_getBuildDate(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

JNIEXPORT void JNICALL Java_com_garrafen_licenses_LicenseManager_addDeviceUuid(JNIEnv *env, jclass c, jstring uuid) {
    call_uuid(env, "addDeviceUuid", uuid);
}

JNIEXPORT void JNICALL Java_com_garrafen_licenses_LicenseManager_removeDeviceUuid(JNIEnv *env, jclass c, jstring uuid) {
    call_uuid(env, "removeDeviceUuid", uuid);
}

JNIEXPORT void JNICALL Java_com_garrafen_licenses_LicenseManager_removeAllDevices(JNIEnv *env, jclass c) {
    call_uuid(env, "removeAllDevices", NULL);
}

JNIEXPORT jboolean JNICALL Java_com_garrafen_licenses_LicenseManager_hasDevice(JNIEnv *env, jclass c, jstring uuid) {
    return call_uuid(env, "hasDevice", uuid);
}

/* This machine's host name, for the computer restrictions that LicenseStandIn evaluates. */
JNIEXPORT jstring JNICALL Java_liblicense_LicenseStandIn_hostName(JNIEnv *env, jclass c) {
    char name[256] = "";
    gethostname(name, sizeof name - 1);
    return (*env)->NewStringUTF(env, name);
}
