/*
 * Stand-in for the product's native library (see README): its own algorithm is not to be had.
 * getHash answers a plain transform of its input, the characters in reverse order, which the
 * stand-in server checks the same way. It is not the real one.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_cynerel_util_CynerelSharedLibrary_getHash(JNIEnv *env, jclass cls, jstring value)
{
	const char *in = (*env)->GetStringUTFChars(env, value, NULL);
	size_t len = strlen(in);
	char *out = malloc(len + 1);
	for (size_t i = 0; i < len; i++)
		out[i] = in[len - 1 - i];
	out[len] = '\0';
	(*env)->ReleaseStringUTFChars(env, value, in);
	jstring result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}
