/*
 * Stand-in for the native 3-D renderer's end of the Java bridge melvotra.io.nativexfer.Native
 * (the renderer is not available and is not rebuilt). It draws nothing: flush accepts the
 * stream of construct, update, method and dispose records and keeps none of it; every value
 * read back after a flush is zero (0, 0.0, false, no object). readPixels gives a blank image.
 */
#include <jni.h>
#include <string.h>

/* Zero bytes for the read-backs; more than the largest one (a 4x4 matrix of doubles). */
static char zero_reply[1024];

JNIEXPORT jobject JNICALL
Java_melvotra_io_nativexfer_Native_flush(JNIEnv *env, jclass cls, jobject stream, jint length)
{
	return (*env)->NewDirectByteBuffer(env, zero_reply, sizeof(zero_reply));
}

JNIEXPORT void JNICALL
Java_melvotra_io_nativexfer_Native_readPixels(JNIEnv *env, jclass cls, jint key, jobject pixels)
{
	void *p = (*env)->GetDirectBufferAddress(env, pixels);
	if (p != NULL)
		memset(p, 0, (size_t) (*env)->GetDirectBufferCapacity(env, pixels));
}
