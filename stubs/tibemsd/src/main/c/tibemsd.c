/*
 * Stand-in for the native side of the EMS server daemon (tibemsd), which can't be had: the four native methods
 * that the Java framework (003_internal) calls.
 *   LogOutputStream.do_log    writes a traced line to the console (or to the file named by EMS_LOG_FILE) and
 *                             returns the trace mask, taken from EMS_TRACE_MASK (default INFO, WARN, JVM, JVMERR).
 *   NativeBufHandle.jni_*     message buffers allocated here and handed to Java as direct ByteBuffers.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TR_INFO   0x10ULL
#define TR_WARN   0x20ULL
#define TR_JVM    0x10000000ULL
#define TR_JVMERR 0x100000000ULL

typedef struct {
    jlong size;
    char data[];
} buffer_t;

static jlong trace_mask(void)
{
    const char *s = getenv("EMS_TRACE_MASK");
    return s ? (jlong) strtoull(s, NULL, 0) : (jlong) (TR_INFO | TR_WARN | TR_JVM | TR_JVMERR);
}

JNIEXPORT jlong JNICALL
Java_com_tibco_tibems_tibemsd_internal_LogOutputStream_do_1log(JNIEnv *env, jobject self, jlong flag, jbyteArray buf)
{
    jlong mask = trace_mask();
    if (flag != 0 && buf != NULL && (flag & mask) != 0) {
        jsize len = (*env)->GetArrayLength(env, buf);
        jbyte *line = (*env)->GetByteArrayElements(env, buf, NULL);
        const char *path = getenv("EMS_LOG_FILE");
        FILE *out = path ? fopen(path, "a") : stdout;
        if (out != NULL) {
            fprintf(out, "%.*s\n", (int) strnlen((const char *) line, (size_t) len), (const char *) line);
            if (path) fclose(out); else fflush(out);
        }
        (*env)->ReleaseByteArrayElements(env, buf, line, JNI_ABORT);
    }
    return mask;
}

JNIEXPORT jlong JNICALL
Java_com_tibco_tibems_tibemsd_internal_NativeBufHandle_jni_1newBackingBuf(JNIEnv *env, jobject self, jlong size)
{
    buffer_t *b = malloc(sizeof(buffer_t) + (size_t) size);
    if (b == NULL) return 0;
    b->size = size;
    return (jlong) (intptr_t) b;
}

JNIEXPORT jobject JNICALL
Java_com_tibco_tibems_tibemsd_internal_NativeBufHandle_jni_1fetchBackingBuf(JNIEnv *env, jobject self, jlong id)
{
    buffer_t *b = (buffer_t *) (intptr_t) id;
    return b ? (*env)->NewDirectByteBuffer(env, b->data, b->size) : NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_tibco_tibems_tibemsd_internal_NativeBufHandle_jni_1release(JNIEnv *env, jobject self, jlong id)
{
    if (id == 0) return JNI_FALSE;
    free((void *) (intptr_t) id);
    return JNI_TRUE;
}
