/* Stand-in for the native libfilehelper that com.velledex.androidvpnlib.VPNHelper loads: the two
 * calls it declares, on any file descriptor (the tun device, or a socket or pipe off a device). */
#include <fcntl.h>
#include <poll.h>
#include <jni.h>

/* Waits up to 500 ms for fd to be readable: 1 if it is, 0 if not, -1 on error or hang-up. */
JNIEXPORT jint JNICALL Java_com_velledex_androidvpnlib_VPNHelper_isReadable(JNIEnv *env, jclass cls, jint fd)
{
    struct pollfd p = { fd, POLLIN, 0 };
    int n = poll(&p, 1, 500);
    if (n > 0 && !(p.revents & POLLIN))
        return -1;
    return n;
}

/* Clears O_NONBLOCK on fd: 0, or -1 on error. */
JNIEXPORT jint JNICALL Java_com_velledex_androidvpnlib_VPNHelper_makeBlocking(JNIEnv *env, jclass cls, jint fd)
{
    int flags = fcntl(fd, F_GETFL);
    return flags < 0 ? -1 : fcntl(fd, F_SETFL, flags & ~O_NONBLOCK);
}
