/*
 * Stand-in for libffmpegv6, the native merge library that MainActivity loads: its one entry
 * point hands the edit data to stubs' org.xvideo.videoeditor.database.NativeMerge, which does the
 * merge through the machine's ffmpeg. Returns 0 on success, non-zero on failure.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_example_videoeditordemo_MainActivity_nativeVideoTrimSplitMerging(JNIEnv *env, jobject self,
		jobject editData)
{
	jclass merger = (*env)->FindClass(env, "org/xvideo/videoeditor/database/NativeMerge");
	if (merger == NULL) return -1;
	jmethodID merge = (*env)->GetStaticMethodID(env, merger, "merge",
			"(Lorg/xvideo/videoeditor/database/SerializeEditData;)I");
	if (merge == NULL) return -1;
	jint result = (*env)->CallStaticIntMethod(env, merger, merge, editData);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return result;
}
