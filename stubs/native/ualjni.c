/*
 * Stand-in native library (libualjni_64.so) for com.solrator.toolkit.credentials.NativeUtils, the
 * natives of the unattended login (UALUtil).
 *
 *   a()    the machine's binding secret, the same bytes on every call on one machine: the
 *          machine's identifier from /etc/machine-id (or /var/lib/dbus/machine-id), which the
 *          system sets up once at installation, or the host name on a machine that has neither;
 *   a(n)   n random bytes from the operating system (getrandom, as /dev/urandom);
 *   b()    a random int from the operating system.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/random.h>
#include <unistd.h>

static int os_random(JNIEnv *env, unsigned char *buf, size_t len) {
    size_t done = 0;
    while (done < len) {
        ssize_t n = getrandom(buf + done, len - done, 0);
        if (n <= 0) {
            jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
            if (c != NULL) (*env)->ThrowNew(env, c, "The operating system gave no random bytes");
            return 0;
        }
        done += (size_t) n;
    }
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_solrator_toolkit_credentials_NativeUtils_a__(JNIEnv *env, jclass c) {
    static const char *files[] = { "/etc/machine-id", "/var/lib/dbus/machine-id" };
    char id[128];
    for (size_t i = 0; i < sizeof files / sizeof files[0]; i++) {
        FILE *f = fopen(files[i], "r");
        if (f == NULL) continue;
        size_t n = fread(id, 1, sizeof id, f);
        fclose(f);
        while (n > 0 && (id[n - 1] == '\n' || id[n - 1] == ' ')) n--;
        if (n == 0) continue;
        jbyteArray r = (*env)->NewByteArray(env, (jsize) n);
        if (r != NULL) (*env)->SetByteArrayRegion(env, r, 0, (jsize) n, (const jbyte *) id);
        memset(id, 0, sizeof id);
        return r;
    }
    if (gethostname(id, sizeof id - 1) == 0 && id[0] != 0) {
        id[sizeof id - 1] = 0;
        jsize n = (jsize) strlen(id);
        jbyteArray r = (*env)->NewByteArray(env, n);
        if (r != NULL) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) id);
        return r;
    }
    jclass e = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (e != NULL) (*env)->ThrowNew(env, e, "This machine has no machine identifier (/etc/machine-id) and no host name");
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_solrator_toolkit_credentials_NativeUtils_a__I(JNIEnv *env, jclass c, jint count) {
    if (count < 0) count = 0;
    unsigned char buf[256];
    jbyteArray r = (*env)->NewByteArray(env, count);
    if (r == NULL) return NULL;
    for (jint done = 0; done < count;) {
        jint n = count - done > (jint) sizeof buf ? (jint) sizeof buf : count - done;
        if (!os_random(env, buf, (size_t) n)) return NULL;
        (*env)->SetByteArrayRegion(env, r, done, n, (const jbyte *) buf);
        done += n;
    }
    memset(buf, 0, sizeof buf);
    return r;
}

JNIEXPORT jint JNICALL Java_com_solrator_toolkit_credentials_NativeUtils_b(JNIEnv *env, jclass c) {
    jint v = 0;
    os_random(env, (unsigned char *) &v, sizeof v);
    return v;
}
