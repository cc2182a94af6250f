/* The native part of the app: FFTService.s(String, OutputStream) writes an HTTP head or a short
 * body as UTF-8 bytes, ends it with a blank line (CRLF CRLF) and flushes the stream. */
#include <jni.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_obvivik_fastfiletransfer_service_FFTService_s(JNIEnv *env, jobject self, jstring text, jobject out) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return;
    jclass streamClass = (*env)->GetObjectClass(env, out);
    jmethodID write = (*env)->GetMethodID(env, streamClass, "write", "([B)V");
    jmethodID flush = (*env)->GetMethodID(env, streamClass, "flush", "()V");
    (*env)->CallVoidMethod(env, out, write, bytes);
    if ((*env)->ExceptionCheck(env)) return;
    jbyteArray end = (*env)->NewByteArray(env, 4);
    (*env)->SetByteArrayRegion(env, end, 0, 4, (const jbyte *) "\r\n\r\n");
    (*env)->CallVoidMethod(env, out, write, end);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, out, flush);
}
