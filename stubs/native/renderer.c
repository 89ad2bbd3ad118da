/*
 * Stand-in for the native 3-D renderer (not available): the JNI entry points that
 * melvotra.scene3d.nativebuffered.RenderComponent and eltabex.mv.Object3DPicker declare.
 * It draws nothing: a render surface is only marked as created, and a pick hits nothing.
 */
#include <jni.h>
#include <pthread.h>

/* Held while a surface renders, as the native renderer holds its drawing context. */
static pthread_mutex_t render_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jboolean JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_initResources(JNIEnv *env, jobject self,
	jint pckey, jint sharingKey)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_freeResources(JNIEnv *env, jobject self,
	jint pckey)
{
	/* initResources allocated nothing */
}

JNIEXPORT void JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_lock(JNIEnv *env, jobject self, jint pckey)
{
	pthread_mutex_lock(&render_lock);
}

JNIEXPORT void JNICALL
Java_melvotra_scene3d_nativebuffered_RenderComponent_unlock(JNIEnv *env, jobject self, jint pckey)
{
	pthread_mutex_unlock(&render_lock);
}

/* A pick returns null: nothing drawn, so nothing is hit. */
JNIEXPORT jobject JNICALL
Java_eltabex_mv_Object3DPicker_pickRayObjects(JNIEnv *env, jobject self, jint key,
	jdouble x1, jdouble y1, jdouble z1, jdouble x2, jdouble y2, jdouble z2,
	jdouble tolerance, jboolean enableGridSel)
{
	return NULL;
}

JNIEXPORT jobject JNICALL
Java_eltabex_mv_Object3DPicker_pickFrustumObjects(JNIEnv *env, jobject self, jint key,
	jdouble x1, jdouble y1, jdouble z1, jdouble x2, jdouble y2, jdouble z2,
	jdouble x3, jdouble y3, jdouble z3, jdouble x4, jdouble y4, jdouble z4,
	jdouble x5, jdouble y5, jdouble z5, jdouble x6, jdouble y6, jdouble z6,
	jdouble x7, jdouble y7, jdouble z7, jdouble x8, jdouble y8, jdouble z8,
	jboolean allInclusive, jboolean enableGridSel)
{
	return NULL;
}
