/*
 * Stand-in native library (libJNICAPI_64.so) for com.solrator.toolkit.capi.JniCapi: Windows
 * CryptoAPI is not here, so each of JniCapi's 43 natives is forwarded to the static method of the
 * same name and signature of the Java class hosts.WindowsCryptoApi (stubs/hosts), which emulates
 * the CSPs, key containers and certificate stores in memory. An exception the Java side throws
 * (a CapiException with the Windows error code) is left pending, so it reaches JniCapi's caller
 * as the native's exception.
 */
#include <jni.h>

static jclass host(JNIEnv *env) {
    static jclass cls = NULL;
    if (cls == NULL) {
        jclass c = (*env)->FindClass(env, "hosts/WindowsCryptoApi");
        if (c == NULL) return NULL;
        cls = (jclass) (*env)->NewGlobalRef(env, c);
    }
    return cls;
}

#define PARAMS(...) (JNIEnv *env, jclass jc, __VA_ARGS__)

/* a native returning a value: C name, Java name, return type, JNI call kind, signature */
#define FORWARD(cname, jname, ret, Kind, sig, params, ...) \
JNIEXPORT ret JNICALL Java_com_solrator_toolkit_capi_JniCapi_##cname params { \
    jclass c = host(env); \
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, #jname, sig); \
    if (m == NULL) return (ret) 0; \
    return (ret) (*env)->CallStatic##Kind##Method(env, c, m, __VA_ARGS__); \
}

/* a native returning nothing */
#define FORWARD_VOID(name, sig, params, ...) \
JNIEXPORT void JNICALL Java_com_solrator_toolkit_capi_JniCapi_##name params { \
    jclass c = host(env); \
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, #name, sig); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__); \
}

#define STR "Ljava/lang/String;"
#define OBJ "Ljava/lang/Object;"

FORWARD(nativeCryptAcquireContext, nativeCryptAcquireContext, jlong, Long, "(" STR STR "II)J", PARAMS(jstring a, jstring b, jint t, jint f), a, b, t, f)
FORWARD_VOID(nativeCryptReleaseContext, "(J)V", PARAMS(jlong h), h)
FORWARD(nativeCryptEnumProviderTypes, nativeCryptEnumProviderTypes, jstring, Object, "(I[I)" STR, PARAMS(jint i, jintArray t), i, t)
FORWARD(nativeCryptEnumProviders, nativeCryptEnumProviders, jstring, Object, "(I[I)" STR, PARAMS(jint i, jintArray t), i, t)
FORWARD(nativeCryptGetDefaultProvider, nativeCryptGetDefaultProvider, jstring, Object, "(II)" STR, PARAMS(jint t, jint f), t, f)
FORWARD(nativeCryptGetProvParam__JII, nativeCryptGetProvParam, jbyteArray, Object, "(JII)[B", PARAMS(jlong h, jint p, jint f), h, p, f)
FORWARD(nativeCryptGetProvParam__JI_3BI, nativeCryptGetProvParam, jint, Int, "(JI[BI)I", PARAMS(jlong h, jint p, jbyteArray d, jint f), h, p, d, f)
FORWARD(nativeCryptGetProvParamSize, nativeCryptGetProvParamSize, jint, Int, "(JII)I", PARAMS(jlong h, jint p, jint f), h, p, f)
FORWARD_VOID(nativeCryptSetProvParam, "(JI[BI)V", PARAMS(jlong h, jint p, jbyteArray d, jint f), h, p, d, f)
FORWARD(nativeCryptGenKey, nativeCryptGenKey, jlong, Long, "(JII)J", PARAMS(jlong h, jint a, jint f), h, a, f)
FORWARD(nativeCryptGetUserKey, nativeCryptGetUserKey, jlong, Long, "(JI)J", PARAMS(jlong h, jint s), h, s)
FORWARD_VOID(nativeCryptDestroyKey, "(J)V", PARAMS(jlong h), h)
FORWARD(nativeCryptGetKeyParam, nativeCryptGetKeyParam, jbyteArray, Object, "(JI)[B", PARAMS(jlong h, jint p), h, p)
FORWARD_VOID(nativeCryptSetKeyParam, "(JI[BI)V", PARAMS(jlong h, jint p, jbyteArray d, jint f), h, p, d, f)
FORWARD(nativeCryptImportKey, nativeCryptImportKey, jlong, Long, "(J[BJI)J", PARAMS(jlong h, jbyteArray d, jlong k, jint f), h, d, k, f)
FORWARD(nativeCryptExportKey, nativeCryptExportKey, jbyteArray, Object, "(JJII)[B", PARAMS(jlong h, jlong e, jint t, jint f), h, e, t, f)
FORWARD(nativeCryptEncrypt, nativeCryptEncrypt, jbyteArray, Object, "(JJZI[BII)[B",
        PARAMS(jlong k, jlong h, jboolean z, jint f, jbyteArray d, jint o, jint l), k, h, z, f, d, o, l)
FORWARD(nativeCryptDecrypt, nativeCryptDecrypt, jbyteArray, Object, "(JJZI[BII)[B",
        PARAMS(jlong k, jlong h, jboolean z, jint f, jbyteArray d, jint o, jint l), k, h, z, f, d, o, l)
FORWARD_VOID(nativeCryptGenRandom, "(J[BII)V", PARAMS(jlong h, jbyteArray d, jint o, jint l), h, d, o, l)
FORWARD(nativeCryptCreateHash, nativeCryptCreateHash, jlong, Long, "(JIJ)J", PARAMS(jlong h, jint a, jlong k), h, a, k)
FORWARD_VOID(nativeCryptDestroyHash, "(J)V", PARAMS(jlong h), h)
FORWARD_VOID(nativeCryptHashData, "(J[BIII)V", PARAMS(jlong h, jbyteArray d, jint o, jint l, jint f), h, d, o, l, f)
FORWARD(nativeCryptGetHashParam, nativeCryptGetHashParam, jbyteArray, Object, "(JII)[B", PARAMS(jlong h, jint p, jint f), h, p, f)
FORWARD_VOID(nativeCryptSetHashParam, "(JI[B)V", PARAMS(jlong h, jint p, jbyteArray d), h, p, d)
FORWARD(nativeCryptSignHash, nativeCryptSignHash, jbyteArray, Object, "(JII)[B", PARAMS(jlong h, jint s, jint f), h, s, f)
FORWARD(nativeCertOpenStore, nativeCertOpenStore, jlong, Long, "(IIJI[B)J", PARAMS(jint t, jint e, jlong p, jint f, jbyteArray d), t, e, p, f, d)
FORWARD(nativeCertOpenStoreStringParameter, nativeCertOpenStoreStringParameter, jlong, Long, "(IIJI" STR ")J",
        PARAMS(jint t, jint e, jlong p, jint f, jstring s), t, e, p, f, s)
FORWARD(nativeCertOpenSystemStore, nativeCertOpenSystemStore, jlong, Long, "(J" STR ")J", PARAMS(jlong p, jstring s), p, s)
FORWARD(nativeCertCloseStore, nativeCertCloseStore, jint, Int, "(JI)I", PARAMS(jlong h, jint f), h, f)
FORWARD(nativeCertEnumCertificateContextProperties, nativeCertEnumCertificateContextProperties, jint, Int, "(JI)I", PARAMS(jlong h, jint p), h, p)
FORWARD(nativeCertCreateCertificateContext, nativeCertCreateCertificateContext, jlong, Long, "(I[B)J", PARAMS(jint e, jbyteArray d), e, d)
FORWARD(nativeCertEnumCertificatesInStore, nativeCertEnumCertificatesInStore, jlong, Long, "(JJ)J", PARAMS(jlong s, jlong p), s, p)
FORWARD(nativeGetCertBytes, nativeGetCertBytes, jbyteArray, Object, "(J)[B", PARAMS(jlong h), h)
FORWARD(nativeCertDuplicateCertificateContext, nativeCertDuplicateCertificateContext, jlong, Long, "(J)J", PARAMS(jlong h), h)
FORWARD_VOID(nativeCertFreeCertificateContext, "(J)V", PARAMS(jlong h), h)
FORWARD(nativeCertGetCertificateContextProperty, nativeCertGetCertificateContextProperty, jobject, Object, "(JI)" OBJ, PARAMS(jlong h, jint p), h, p)
FORWARD_VOID(nativeCertSetCertificateContextProperty, "(JI" OBJ ")V", PARAMS(jlong h, jint p, jobject v), h, p, v)
FORWARD_VOID(nativeCertAddCertificateContextToStore, "(JJI)V", PARAMS(jlong s, jlong h, jint d), s, h, d)
FORWARD_VOID(nativeCertDeleteCertificateFromStore, "(J)V", PARAMS(jlong h), h)
FORWARD(nativeCertFindCertificateInStore, nativeCertFindCertificateInStore, jlong, Long, "(JIII" OBJ "J)J",
        PARAMS(jlong s, jint e, jint f, jint t, jobject v, jlong p), s, e, f, t, v, p)
FORWARD(nativeCertGetCertificateChain, nativeCertGetCertificateChain, jlong, Long, "(JJJJI)J",
        PARAMS(jlong g, jlong h, jlong t, jlong s, jint f), g, h, t, s, f)
FORWARD_VOID(nativeCertFreeCertificateChain, "(J)V", PARAMS(jlong h), h)

/*
 * Hands the certificates of a chain to the CertChainContext object, one addCertToChain(handle)
 * call each, as the wrapper of CERT_CHAIN_CONTEXT does; returns their number.
 */
JNIEXPORT jint JNICALL Java_com_solrator_toolkit_capi_JniCapi_nativeProcessCertChainContext
        (JNIEnv *env, jclass jc, jlong hChain, jobject chain) {
    jclass c = host(env);
    jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, "chainCertificates", "(J)[J");
    if (m == NULL) return 0;
    jlongArray certs = (jlongArray) (*env)->CallStaticObjectMethod(env, c, m, hChain);
    if (certs == NULL || (*env)->ExceptionCheck(env)) return 0;
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, chain), "addCertToChain", "(J)V");
    if (add == NULL) return 0;
    jsize n = (*env)->GetArrayLength(env, certs);
    for (jsize i = 0; i < n; i++) {
        jlong h;
        (*env)->GetLongArrayRegion(env, certs, i, 1, &h);
        (*env)->CallVoidMethod(env, chain, add, h);
        if ((*env)->ExceptionCheck(env)) return i;
    }
    return n;
}
