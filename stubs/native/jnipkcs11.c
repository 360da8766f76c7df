/*
 * Stand-in native library (libJNIPKCS11_64.so) for com.solrator.toolkit.pkcs11.JNIPKCS11.
 *
 * JNIPKCS11 does its work through the JDK's own PKCS#11 wrapper (module jdk.crypto.cryptoki). That
 * wrapper has no entry points for C_InitToken, C_InitPIN and C_SetPIN; this library supplies just
 * those three. It finds the module the wrapper already loaded and initialised (dlopen of the same
 * path returns the same module), asks it for its function list and calls the function, returning
 * the PKCS#11 return value (CK_RV) to Java, which turns a non-zero value into an error.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned long CK_ULONG;
typedef CK_ULONG CK_RV;
typedef unsigned char CK_UTF8CHAR;

typedef struct { unsigned char major, minor; } CK_VERSION;

/* The start of CK_FUNCTION_LIST (PKCS#11 v2.x section 5.x); only the entries up to C_SetPIN are
 * named, in the standard's order. */
typedef struct {
    CK_VERSION version;
    void *C_Initialize, *C_Finalize, *C_GetInfo, *C_GetFunctionList, *C_GetSlotList,
         *C_GetSlotInfo, *C_GetTokenInfo, *C_GetMechanismList, *C_GetMechanismInfo;
    CK_RV (*C_InitToken)(CK_ULONG slot, CK_UTF8CHAR *pin, CK_ULONG pinLen, CK_UTF8CHAR *label);
    CK_RV (*C_InitPIN)(CK_ULONG session, CK_UTF8CHAR *pin, CK_ULONG pinLen);
    CK_RV (*C_SetPIN)(CK_ULONG session, CK_UTF8CHAR *oldPin, CK_ULONG oldLen, CK_UTF8CHAR *newPin, CK_ULONG newLen);
} FUNCTIONS;

#define CKR_GENERAL_ERROR 0x05UL
#define CKR_ARGUMENTS_BAD 0x07UL

static FUNCTIONS *functions(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    void *h = p == NULL ? NULL : dlopen(p, RTLD_NOW);
    if (p != NULL) (*env)->ReleaseStringUTFChars(env, path, p);
    if (h == NULL) return NULL;
    CK_RV (*get)(FUNCTIONS **) = (CK_RV (*)(FUNCTIONS **)) dlsym(h, "C_GetFunctionList");
    FUNCTIONS *f = NULL;
    if (get == NULL || get(&f) != 0) return NULL;
    return f; /* the module stays loaded: the JDK's wrapper holds it too */
}

/* Copies a Java byte array (a PIN's bytes, or null) to malloc'ed memory. */
static CK_UTF8CHAR *bytes(JNIEnv *env, jbyteArray a, CK_ULONG *len) {
    *len = 0;
    if (a == NULL) return NULL;
    *len = (CK_ULONG) (*env)->GetArrayLength(env, a);
    CK_UTF8CHAR *b = malloc(*len + 1);
    if (b != NULL) (*env)->GetByteArrayRegion(env, a, 0, (jsize) *len, (jbyte *) b);
    return b;
}

static void wipe(CK_UTF8CHAR *b, CK_ULONG len) {
    if (b != NULL) { memset(b, 0, len); free(b); }
}

JNIEXPORT jlong JNICALL Java_com_solrator_toolkit_pkcs11_JNIPKCS11_nativeInitToken
        (JNIEnv *env, jclass c, jstring path, jlong slot, jbyteArray soPin, jbyteArray label) {
    FUNCTIONS *f = functions(env, path);
    if (f == NULL) return CKR_GENERAL_ERROR;
    CK_UTF8CHAR padded[32];
    CK_ULONG pinLen, labelLen;
    CK_UTF8CHAR *pin = bytes(env, soPin, &pinLen);
    CK_UTF8CHAR *l = bytes(env, label, &labelLen);
    if (l == NULL) { wipe(pin, pinLen); return CKR_ARGUMENTS_BAD; }
    /* the label is 32 bytes, blank padded, not terminated */
    memset(padded, ' ', sizeof padded);
    memcpy(padded, l, labelLen > sizeof padded ? sizeof padded : labelLen);
    CK_RV rv = f->C_InitToken((CK_ULONG) slot, pin, pinLen, padded);
    wipe(pin, pinLen);
    free(l);
    return (jlong) rv;
}

JNIEXPORT jlong JNICALL Java_com_solrator_toolkit_pkcs11_JNIPKCS11_nativeInitPIN
        (JNIEnv *env, jclass c, jstring path, jlong session, jbyteArray userPin) {
    FUNCTIONS *f = functions(env, path);
    if (f == NULL) return CKR_GENERAL_ERROR;
    CK_ULONG len;
    CK_UTF8CHAR *pin = bytes(env, userPin, &len);
    CK_RV rv = f->C_InitPIN((CK_ULONG) session, pin, len);
    wipe(pin, len);
    return (jlong) rv;
}

JNIEXPORT jlong JNICALL Java_com_solrator_toolkit_pkcs11_JNIPKCS11_nativeSetPIN
        (JNIEnv *env, jclass c, jstring path, jlong session, jbyteArray oldPin, jbyteArray newPin) {
    FUNCTIONS *f = functions(env, path);
    if (f == NULL) return CKR_GENERAL_ERROR;
    CK_ULONG oldLen, newLen;
    CK_UTF8CHAR *o = bytes(env, oldPin, &oldLen);
    CK_UTF8CHAR *n = bytes(env, newPin, &newLen);
    CK_RV rv = f->C_SetPIN((CK_ULONG) session, o, oldLen, n, newLen);
    wipe(o, oldLen);
    wipe(n, newLen);
    return (jlong) rv;
}
