/* Stand-in for the native library hdconpro: the real key pieces can't be had, so each returns "". */
#include <jni.h>
#define PIECE(x) JNIEXPORT jstring JNICALL Java_co_valriren_hdconpro_MainActivity_##x(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }
PIECE(a) PIECE(l) PIECE(g) PIECE(b) PIECE(f) PIECE(i) PIECE(d) PIECE(e) PIECE(m) PIECE(p) PIECE(h) PIECE(n)
