/*
 * Stand-in for the camera maker's native P2P library libnetwork_jni.so (loaded by MainActivity and
 * gcm/IncomingDoorbellActivity, which exit when it is missing): not served by any package registry.
 * The stand-in classes of tw.com.climax.icemedia2 (stubs/java) are plain Java and declare no native
 * methods, so this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
