/*
 * Stand-in for the programs' own native library (not available): the JNI entry points that
 * eltabex.EltaBex, merlin.MerlinApp and the two Win32Native classes declare. It draws nothing.
 * The install dir is kept; the proxy query answers "direct" (no proxy), as there is no
 * Windows proxy setting to read here.
 */
#include <jni.h>
#include <string.h>

static char install_dir[4096];

static void set_install_dir(JNIEnv *env, jstring dir)
{
	const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
	if (s == NULL)
		return;
	strncpy(install_dir, s, sizeof(install_dir) - 1);
	(*env)->ReleaseStringUTFChars(env, dir, s);
}

JNIEXPORT void JNICALL
Java_eltabex_EltaBex_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir)
{
	set_install_dir(env, dir);
}

JNIEXPORT void JNICALL
Java_merlin_MerlinApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir)
{
	set_install_dir(env, dir);
}

/* A new ProxyConfig of the named class with type PROXY_CONFIG_DIRECT (0) and proxy "". */
static jobject direct_proxy_config(JNIEnv *env, const char *className)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls == NULL)
		return NULL;
	jobject cfg = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (cfg != NULL)
		(*env)->SetIntField(env, cfg, (*env)->GetFieldID(env, cls, "type", "I"), 0);
	return cfg;
}

JNIEXPORT jobject JNICALL
Java_eltabex_Win32Native_jniGetProxyConfig(JNIEnv *env, jclass cls)
{
	return direct_proxy_config(env, "eltabex/Win32Native$ProxyConfig");
}

JNIEXPORT jobject JNICALL
Java_merlin_Win32Native_jniGetProxyConfig(JNIEnv *env, jclass cls)
{
	return direct_proxy_config(env, "merlin/Win32Native$ProxyConfig");
}
