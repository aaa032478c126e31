/* Native part of com.calnera.fcs.common.FcsHardLinkJNITool: creates a hard link with link(2). */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_calnera_fcs_common_FcsHardLinkJNITool_createHardLink(
		JNIEnv *env, jclass cls, jstring referenceFile, jstring newLinkFile, jobject errorMsg) {
	const char *from = (*env)->GetStringUTFChars(env, referenceFile, NULL);
	const char *to = (*env)->GetStringUTFChars(env, newLinkFile, NULL);
	int status = link(from, to);
	int err = errno;
	(*env)->ReleaseStringUTFChars(env, referenceFile, from);
	(*env)->ReleaseStringUTFChars(env, newLinkFile, to);
	if (status != 0 && errorMsg != NULL) {
		jclass sb = (*env)->GetObjectClass(env, errorMsg);
		jmethodID append = (*env)->GetMethodID(env, sb, "append",
				"(Ljava/lang/String;)Ljava/lang/StringBuffer;");
		jstring msg = (*env)->NewStringUTF(env, strerror(err));
		(*env)->CallObjectMethod(env, errorMsg, append, msg);
		return err != 0 ? err : -1;
	}
	return status;
}
