/* Stand-in for the native libprochelper that com.velledex.proxyserver.stats.ProcReader calls through
 * ProcFileHelper: readFile and findUid (the probe), on this machine's real /proc/net/tcp and tcp6
 * tables. A row's uid is that of the socket whose local port is the given port. */
#include <stdio.h>
#include <jni.h>

/* The uid of the first row of the table whose local port is port, or -1 (none, or no table). Rows
 * of tcp and tcp6 differ only in the length of the hex addresses, which are skipped. */
static int lookup(const char *path, int port)
{
    char line[512];
    unsigned int local;
    int uid = -1;
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return -1;
    fgets(line, sizeof line, f); /* the heading */
    while (uid < 0 && fgets(line, sizeof line, f) != NULL)
        if (sscanf(line, " %*d: %*[0-9A-Fa-f]:%X %*[0-9A-Fa-f]:%*X %*X %*X:%*X %*X:%*X %*X %d", &local, &uid) != 2
                || (int) local != port)
            uid = -1;
    fclose(f);
    return uid;
}

/* filename: /proc/<pid>/net/tcp (version 4) or tcp6 (version 6). */
JNIEXPORT jint JNICALL Java_com_velledex_proxyserver_stats_ProcFileHelper_readFile(JNIEnv *env, jclass cls,
        jstring filename, jint port, jint version)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    int uid = lookup(path, port);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return uid;
}

/* The IPv4 table first, then IPv6, as ProcReader reads them. */
JNIEXPORT jint JNICALL Java_com_velledex_proxyserver_stats_ProcFileHelper_findUid(JNIEnv *env, jclass cls, jint port)
{
    int uid = lookup("/proc/net/tcp", port);
    return uid != -1 ? uid : lookup("/proc/net/tcp6", port);
}
