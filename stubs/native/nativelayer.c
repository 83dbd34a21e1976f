/*
 * Stand-in for the app's native service layer (its ~40 C++ libraries are absent here).
 * Built as libBTProxyCpp.so, the first library M2490Activity's NativeLibsLoad loads, it binds
 * the app's `native` methods and forwards each one to the Java half,
 * com.pririrex.nativelayer.NativeLayer (stubs/java), passing the receiver first for instance
 * methods.
 */
#include <jni.h>

static jclass layer;

static jclass layer_class(JNIEnv *env)
{
    if (layer == NULL) {
        layer = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/pririrex/nativelayer/NativeLayer"));
    }
    return layer;
}

static jmethodID method(JNIEnv *env, const char *name, const char *signature)
{
    return (*env)->GetStaticMethodID(env, layer_class(env), name, signature);
}

#define BT "Lcom/pririrex/bluetoothadapter/BTAdapter;"
#define MFO "Lcom/pririrex/filememory/MemoryFileOperation;"
#define SUA "Lcom/pririrex/softwareupdate/SoftwareUpdateAdapter;"
#define NWP "Lcom/pririrex/networkadapter/NWProxy;"
#define SC "Lcom/pririrex/servicecontroller/ServiceController;"
#define STR "Ljava/lang/String;"
#define CALL(type, name, signature, ...) \
    (*env)->CallStatic##type##Method(env, layer_class(env), method(env, name, signature), __VA_ARGS__)

JNIEXPORT jint JNICALL Java_com_pririrex_bluetoothadapter_BTAdapter_initialize(JNIEnv *env, jobject self)
{
    return CALL(Int, "btAdapterInitialize", "(" BT ")I", self);
}

JNIEXPORT jint JNICALL Java_com_pririrex_filememory_MemoryFileOperation_initialize(JNIEnv *env, jobject self)
{
    return CALL(Int, "memoryFileInitialize", "(" MFO ")I", self);
}

JNIEXPORT jint JNICALL Java_com_pririrex_softwareupdate_SoftwareUpdateAdapter_checkAppIntegrity(JNIEnv *env,
        jobject self, jint certificateSize, jbyteArray certificate, jobjectArray sha512s, jint sumCount,
        jint signatureCount, jbyteArray signatures, jstring x509Path)
{
    return CALL(Int, "checkAppIntegrity", "(" SUA "I[B[[BII[B" STR ")I", self, certificateSize, certificate,
                sha512s, sumCount, signatureCount, signatures, x509Path);
}

JNIEXPORT void JNICALL Java_com_pririrex_servicecontroller_ServiceController_startTCService(JNIEnv *env, jobject self)
{
    CALL(Void, "startTCService", "(" SC ")V", self);
}

JNIEXPORT void JNICALL Java_com_pririrex_servicecontroller_ServiceController_stopTCService(JNIEnv *env, jclass self)
{
    CALL(Void, "stopTCService", "()V", NULL);
}

JNIEXPORT void JNICALL Java_com_pririrex_servicecontroller_ServiceController_stopAllServices(JNIEnv *env, jobject self)
{
    CALL(Void, "stopAllServices", "(" SC ")V", self);
}

JNIEXPORT jboolean JNICALL Java_com_pririrex_servicecontroller_ServiceController_startWebSocketService(JNIEnv *env,
        jobject self, jstring filesDirPath)
{
    return CALL(Boolean, "startWebSocketService", "(" SC STR ")Z", self, filesDirPath);
}

JNIEXPORT void JNICALL Java_com_pririrex_servicecontroller_ServiceController_resetDeviceApps(JNIEnv *env,
        jobject self, jstring libsPath)
{
    CALL(Void, "resetDeviceApps", "(" SC STR ")V", self, libsPath);
}

JNIEXPORT void JNICALL Java_com_pririrex_servicecontroller_ServiceController_cancelNetworkUploadWait(JNIEnv *env,
        jobject self, jboolean activateDevice, jshort attemptCount, jstring applicationPath)
{
    CALL(Void, "cancelNetworkUploadWait", "(" SC "ZS" STR ")V", self, activateDevice, attemptCount, applicationPath);
}

JNIEXPORT void JNICALL Java_com_pririrex_servicecontroller_ServiceController_registerWebSocketStatusObserver(
        JNIEnv *env, jclass self)
{
    CALL(Void, "registerWebSocketStatusObserver", "()V", NULL);
}

JNIEXPORT jboolean JNICALL Java_com_pririrex_servicecontroller_ServiceController_startAutoId(JNIEnv *env, jobject self,
        jstring filesDirPath)
{
    return CALL(Boolean, "startAutoId", "(" SC STR ")Z", self, filesDirPath);
}

JNIEXPORT jboolean JNICALL Java_com_pririrex_servicecontroller_ServiceController_cancelAutoId(JNIEnv *env, jobject self)
{
    return CALL(Boolean, "cancelAutoId", "(" SC ")Z", self);
}

JNIEXPORT jboolean JNICALL Java_com_pririrex_servicecontroller_ServiceController_startDeviceApp(JNIEnv *env,
        jobject self, jstring deviceType, jstring modelId, jstring subModelId, jstring deviceId, jstring manifestData,
        jstring filesDirPath, jlong networkTimeDifference)
{
    return CALL(Boolean, "startDeviceApp", "(" SC STR STR STR STR STR STR "J)Z", self, deviceType, modelId, subModelId,
                deviceId, manifestData, filesDirPath, networkTimeDifference);
}

JNIEXPORT jbyteArray JNICALL Java_com_pririrex_servicecontroller_ServiceController_getRFHeadSerialNumber(JNIEnv *env,
        jclass self, jstring deviceType, jstring filesDirPath)
{
    return CALL(Object, "getRFHeadSerialNumber", "(" STR STR ")[B", deviceType, filesDirPath);
}

JNIEXPORT jbyteArray JNICALL Java_com_pririrex_servicecontroller_ServiceController_getCarelinkCredentials(JNIEnv *env,
        jclass self, jstring carelinkNum)
{
    return CALL(Object, "getCarelinkCredentials", "(" STR ")[B", carelinkNum);
}

JNIEXPORT jbyteArray JNICALL Java_com_pririrex_servicecontroller_ServiceController_getCarelinkCertificate(JNIEnv *env,
        jclass self, jstring carelinkNum)
{
    return CALL(Object, "getCarelinkCertificate", "(" STR ")[B", carelinkNum);
}

JNIEXPORT void JNICALL Java_com_pririrex_networkadapter_NWProxy_updateUploadStatus(JNIEnv *env, jobject self,
        jboolean uploadStatus, jshort transmissionCount, jstring applicationPath)
{
    CALL(Void, "updateUploadStatus", "(" NWP "ZS" STR ")V", self, uploadStatus, transmissionCount, applicationPath);
}

JNIEXPORT jint JNICALL Java_com_pririrex_softwareupdate_SoftwareUpdateAdapter_updateFirmwareImage(JNIEnv *env,
        jobject self, jbyte majorVersion, jbyte minorVersion, jint platformId, jbyteArray payload, jint payloadSize,
        jbyteArray signature, jint signatureSize, jstring filesDirPath)
{
    return CALL(Int, "updateFirmwareImage", "(" SUA "BBI[BI[BI" STR ")I", self, majorVersion, minorVersion, platformId,
                payload, payloadSize, signature, signatureSize, filesDirPath);
}
