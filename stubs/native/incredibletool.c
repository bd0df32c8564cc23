/*
 * Stand-in for libincredibletool.so, the app's JNI glue over FFmpeg, which no registry serves:
 * instead of linking FFmpeg's fftools it runs the system's ffprobe and ffmpeg programs.
 *
 *   static native String Incredibletool.mediaInfo(String[] args): runs "ffprobe <args>" and
 *       returns what it prints on standard output (JSON with the app's arguments).
 *   native int Incredibletool.run(int logLevel, String[] argv): runs argv (argv[0] is the
 *       program, "ffmpeg") and returns its exit status, -1 when it cannot be started.
 *
 * Children get /dev/null as standard input, and their output never reaches the JVM's standard
 * streams (a test runner may talk over them): ffprobe's standard output goes to a pipe, all the
 * rest to /dev/null. logLevel therefore changes nothing here.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* argv for the child: prefix (if any) then the Java strings, NULL-terminated. */
static char **to_argv(JNIEnv *env, const char *prefix, jobjectArray args)
{
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    int off = prefix ? 1 : 0;
    char **argv = calloc(n + off + 1, sizeof(char *));
    if (prefix)
        argv[0] = strdup(prefix);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        argv[off + i] = strdup(c ? c : "");
        if (c)
            (*env)->ReleaseStringUTFChars(env, s, c);
        if (s)
            (*env)->DeleteLocalRef(env, s);
    }
    return argv;
}

static void free_argv(char **argv)
{
    for (char **p = argv; *p; p++)
        free(*p);
    free(argv);
}

/* Spawns argv with stdin and stderr on /dev/null and stdout on out_fd (-1: /dev/null). */
static pid_t spawn(char **argv, int out_fd)
{
    posix_spawn_file_actions_t fa;
    pid_t pid;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (out_fd >= 0)
        posix_spawn_file_actions_adddup2(&fa, out_fd, 1);
    else
        posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    int rc = argv[0] ? posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ) : EINVAL;
    posix_spawn_file_actions_destroy(&fa);
    return rc == 0 ? pid : -1;
}

static int wait_status(pid_t pid)
{
    int status;
    while (waitpid(pid, &status, 0) < 0)
        if (errno != EINTR)
            return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

JNIEXPORT jstring JNICALL
Java_incredible_inclib_processvideo_Incredibletool_mediaInfo(JNIEnv *env, jclass cls, jobjectArray args)
{
    int fds[2];
    size_t len = 0, cap = 65536;
    char *buf = malloc(cap);
    char **argv = to_argv(env, "ffprobe", args);
    if (pipe2(fds, O_CLOEXEC) == 0) {
        pid_t pid = spawn(argv, fds[1]);
        close(fds[1]);
        if (pid > 0) {
            ssize_t r;
            for (;;) {
                if (len == cap)
                    buf = realloc(buf, cap *= 2);
                r = read(fds[0], buf + len, cap - len);
                if (r > 0)
                    len += r;
                else if (r == 0 || errno != EINTR)
                    break;
            }
            wait_status(pid);
        }
        close(fds[0]);
    }
    free_argv(argv);

    /* new String(bytes, "UTF-8"): ffprobe prints UTF-8, which NewStringUTF does not fully take. */
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) buf);
    free(buf);
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, strCls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jint JNICALL
Java_incredible_inclib_processvideo_Incredibletool_run(JNIEnv *env, jobject self, jint logLevel, jobjectArray argv_)
{
    char **argv = to_argv(env, NULL, argv_);
    pid_t pid = spawn(argv, -1);
    free_argv(argv);
    return pid > 0 ? wait_status(pid) : -1;
}
