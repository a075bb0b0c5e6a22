/* MP4Encoder.checkNeonFromJNI: 1 where the processor has NEON (Advanced SIMD), 0 where it has not. */
#include <jni.h>
#include <sys/auxv.h>
#if defined(__aarch64__) || defined(__arm__)
#include <asm/hwcap.h>
#endif

JNIEXPORT jint JNICALL Java_com_meltaRel_MP4Encoder_MP4Encoder_checkNeonFromJNI(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
    return (getauxval(AT_HWCAP) & HWCAP_ASIMD) ? 1 : 0;
#elif defined(__arm__)
    return (getauxval(AT_HWCAP) & HWCAP_NEON) ? 1 : 0;
#else
    return 0;
#endif
}
