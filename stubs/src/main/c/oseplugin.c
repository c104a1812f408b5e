/*
 * Stand-in for the web server plug-in's native library behind NativeServerConnection's native methods.
 * Each JNI function hands its call to the static Java method of the same name and arguments on the plug-in
 * stand-in class com.ibm.servlet.engine.oselistener.plugin.OSEPluginStandIn, which holds the requests and
 * collects what the engine writes back.
 */
#include <jni.h>

#define PLUGIN "com/ibm/servlet/engine/oselistener/plugin/OSEPluginStandIn"

static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, PLUGIN);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeRead(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jbyteArray buf, jint offset, jint length)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeRead", "(JJ[BII)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr, buf, offset, length) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeWrite(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jbyteArray buf, jint offset, jint length)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeWrite", "(JJ[BII)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr, buf, offset, length) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetContentLength(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetContentLength", "(JJ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetContentType(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetContentType", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetProtocol(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetProtocol", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetServerName(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetServerName", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetServerPort(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetServerPort", "(JJ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetRemoteHost(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetRemoteHost", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetRemoteAddr(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetRemoteAddr", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetScheme(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetScheme", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetMethod(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetMethod", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetRequestURI(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetRequestURI", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetQueryString(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetQueryString", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetRemoteUser(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetRemoteUser", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetAuthType(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetAuthType", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeSendError(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jint errorCode, jstring reason, jstring message)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeSendError", "(JJILjava/lang/String;Ljava/lang/String;)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, logger, connectionPtr, errorCode, reason, message) : 0;
}

JNIEXPORT void JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativePrepareForWrite(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jint statusCode, jstring statusMessage, jobjectArray respHeaderNames, jobjectArray respHeaderValues, jint numRespHeaders)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativePrepareForWrite", "(JJILjava/lang/String;[Ljava/lang/String;[Ljava/lang/String;I)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, logger, connectionPtr, statusCode, statusMessage, respHeaderNames, respHeaderValues, numRespHeaders);
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetNumHeaders(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetNumHeaders", "(JJ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT void JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetHeaders(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jobjectArray headerNames, jobjectArray headerValues)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetHeaders", "(JJ[Ljava/lang/String;[Ljava/lang/String;)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, logger, connectionPtr, headerNames, headerValues);
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetCookieValue(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jstring name)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetCookieValue", "(JJLjava/lang/String;)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr, name) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetIsSSL(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetIsSSL", "(JJ)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetSSLCert(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jbyteArray certBuffer)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetSSLCert", "(JJ[B)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, logger, connectionPtr, certBuffer) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetSSLCertLen(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetSSLCertLen", "(JJ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetSSLCipher(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetSSLCipher", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetCredBufLen(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetCredBufLen", "(JJ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetCredBuf(JNIEnv *env, jobject self, jlong logger, jlong connectionPtr, jbyteArray buf)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetCredBuf", "(JJ[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, connectionPtr, buf) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetServletName(JNIEnv *env, jobject self, jlong logger, jlong servletinfoPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetServletName", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, servletinfoPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetServletCode(JNIEnv *env, jobject self, jlong logger, jlong servletinfoPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetServletCode", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, servletinfoPtr) : 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetServletCodeBase(JNIEnv *env, jobject self, jlong logger, jlong servletinfoPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetServletCodeBase", "(JJ)Ljava/lang/String;");
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, cls, m, logger, servletinfoPtr) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetNumInitProps(JNIEnv *env, jobject self, jlong logger, jlong servletinfoPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetNumInitProps", "(JJ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, servletinfoPtr) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetInitProps(JNIEnv *env, jobject self, jlong logger, jlong servletinfoPtr, jobjectArray names, jobjectArray values)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetInitProps", "(JJ[Ljava/lang/String;[Ljava/lang/String;)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, logger, servletinfoPtr, names, values) : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetNumExtraParams(JNIEnv *env, jobject self, jlong logger, jlong servletinfoPtr)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetNumExtraParams", "(JJ)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, logger, servletinfoPtr) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_servlet_engine_oselistener_nativeEntry_NativeServerConnection_nativeGetExtraParams(JNIEnv *env, jobject self, jlong logger, jlong servletinfoPtr, jobjectArray names, jobjectArray values)
{
    jclass cls;
    jmethodID m = method(env, &cls, "nativeGetExtraParams", "(JJ[Ljava/lang/String;[Ljava/lang/String;)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, logger, servletinfoPtr, names, values) : 0;
}
