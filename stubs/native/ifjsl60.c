/*
 * Stand-in for the native library "ifjsl60" that oracle.forms.servlet.RunformProcess loads
 * through JNI. The real library comes with the product's runtime and is not available; this one
 * is written from its Java caller only.
 *
 * nInitLib      readies the library (it keeps no state, so there is nothing to set up).
 * nStartProcess starts the runtime executable (empty name: "runform", looked up on the PATH) with
 *               its one argument ("webfile=HTTP-<port>"), the given environment (NAME=VALUE
 *               strings; null keeps the servlet's) and working directory (null or empty keeps
 *               the servlet's). Returns the process id, or 0 or less (minus errno) on failure,
 *               including a failed exec, which the child reports through a close-on-exec pipe.
 * nIsRunning    true while the process runs; a process that has exited is reaped.
 * nKillProcess  ends the process (SIGTERM, then SIGKILL after 5 seconds) and reaps it.
 *
 * The JVM is multithreaded, so everything the child needs is prepared before fork and the child
 * only makes async-signal-safe calls before exec.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_EXE "runform"
#ifndef CLOSE_RANGE_CLOEXEC
#define CLOSE_RANGE_CLOEXEC (1U << 2)
#endif

extern char **environ;

/* malloc'd copy of a Java string, or NULL for a null string (or when out of memory: *oom set) */
static char *dup_jstring(JNIEnv *env, jstring s, int *oom)
{
    const char *chars;
    char *copy;

    if (s == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        *oom = 1;
        return NULL;
    }
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    if (copy == NULL)
        *oom = 1;
    return copy;
}

/* Path to execute for name: made absolute when it holds a '/' (the child may change directory
   first), else the first match on the PATH. */
static char *find_exe(const char *name)
{
    const char *path = getenv("PATH"), *p, *end;
    size_t nlen = strlen(name), dlen;
    struct stat st;
    char *full;

    if (strchr(name, '/') != NULL)
        return realpath(name, NULL);
    if (path == NULL || *path == '\0')
        path = "/usr/local/bin:/usr/bin:/bin";
    for (p = path; ; p = end + 1) {
        end = strchr(p, ':');
        if (end == NULL)
            end = p + strlen(p);
        dlen = (size_t)(end - p);
        full = malloc(dlen + nlen + 3);
        if (full == NULL)
            return NULL;
        memcpy(full, dlen ? p : ".", dlen ? dlen : 1);
        full[dlen ? dlen : 1] = '/';
        strcpy(full + (dlen ? dlen : 1) + 1, name);
        if (stat(full, &st) == 0 && S_ISREG(st.st_mode) && access(full, X_OK) == 0)
            return full;
        free(full);
        if (*end == '\0')
            break;
    }
    errno = ENOENT;
    return NULL;
}

JNIEXPORT void JNICALL
Java_oracle_forms_servlet_RunformProcess_nInitLib(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
}

JNIEXPORT jint JNICALL
Java_oracle_forms_servlet_RunformProcess_nStartProcess(JNIEnv *env, jobject self, jstring jexe,
                                                        jstring jarg, jobjectArray jenv,
                                                        jstring jdir)
{
    char *exe, *arg, *dir, *path = NULL, **envp = NULL, *argv[3];
    int oom = 0, fds[2] = { -1, -1 }, err, rc;
    jsize i, n, k = 0;
    long maxfd = sysconf(_SC_OPEN_MAX);
    sigset_t none;
    ssize_t got;
    pid_t pid;

    (void)self;
    exe = dup_jstring(env, jexe, &oom);
    arg = dup_jstring(env, jarg, &oom);
    dir = dup_jstring(env, jdir, &oom);
    if (jenv != NULL && !oom) {
        n = (*env)->GetArrayLength(env, jenv);
        envp = calloc((size_t)n + 1, sizeof *envp);
        if (envp == NULL)
            oom = 1;
        for (i = 0; i < n && !oom; i++) {
            jstring s = (jstring)(*env)->GetObjectArrayElement(env, jenv, i);
            if (s != NULL) {
                char *e = dup_jstring(env, s, &oom);
                if (e != NULL)
                    envp[k++] = e;
                (*env)->DeleteLocalRef(env, s);
            }
        }
    }
    if (oom) {
        rc = -ENOMEM;
        goto out;
    }
    if (exe == NULL || *exe == '\0') {
        free(exe);
        exe = strdup(DEFAULT_EXE);
        if (exe == NULL) {
            rc = -ENOMEM;
            goto out;
        }
    }
    path = find_exe(exe);
    if (path == NULL) {
        rc = -errno;
        goto out;
    }
    argv[0] = exe;
    argv[1] = arg;
    argv[2] = NULL;
    if (dir != NULL && *dir == '\0') {
        free(dir);
        dir = NULL;
    }
    sigemptyset(&none);
    if (pipe2(fds, O_CLOEXEC) != 0) {
        rc = -errno;
        goto out;
    }

    pid = fork();
    if (pid == 0) {
        /* child: async-signal-safe calls only */
        long fd;
        sigprocmask(SIG_SETMASK, &none, NULL);
#ifdef SYS_close_range
        if (syscall(SYS_close_range, 3U, ~0U, CLOSE_RANGE_CLOEXEC) != 0)
#endif
            for (fd = 3; fd < maxfd; fd++)
                fcntl((int)fd, F_SETFD, FD_CLOEXEC);
        if (dir == NULL || chdir(dir) == 0)
            execve(path, argv, envp != NULL ? envp : environ);
        err = errno;
        while (write(fds[1], &err, sizeof err) < 0 && errno == EINTR)
            ;
        _exit(127);
    }
    if (pid < 0) {
        rc = -errno;
        goto out;
    }
    close(fds[1]);
    fds[1] = -1;
    do
        got = read(fds[0], &err, sizeof err);
    while (got < 0 && errno == EINTR);
    if (got == (ssize_t)sizeof err) {
        /* exec failed: reap the child, report minus errno */
        while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
            ;
        rc = err > 0 ? -err : -1;
    } else {
        rc = (int)pid;
    }

out:
    if (fds[0] >= 0)
        close(fds[0]);
    if (fds[1] >= 0)
        close(fds[1]);
    if (envp != NULL) {
        for (i = 0; i < k; i++)
            free(envp[i]);
        free(envp);
    }
    free(path);
    free(exe);
    free(arg);
    free(dir);
    return rc;
}

JNIEXPORT jboolean JNICALL
Java_oracle_forms_servlet_RunformProcess_nIsRunning(JNIEnv *env, jobject self, jint pid)
{
    pid_t r;

    (void)env;
    (void)self;
    if (pid <= 0)
        return JNI_FALSE;
    do
        r = waitpid((pid_t)pid, NULL, WNOHANG);
    while (r < 0 && errno == EINTR);
    /* 0: still running; pid: it had exited and is now reaped; -1: not (or no longer) our child */
    return r == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_oracle_forms_servlet_RunformProcess_nKillProcess(JNIEnv *env, jobject self, jint pid)
{
    struct timespec pause = { 0, 50 * 1000 * 1000 };
    pid_t r;
    int i;

    (void)env;
    (void)self;
    if (pid <= 0)       /* kill(0 or -1, ...) would hit the servlet itself */
        return;
    if (kill((pid_t)pid, SIGTERM) != 0)
        return;
    for (i = 0; i < 100; i++) {     /* up to 5 seconds */
        r = waitpid((pid_t)pid, NULL, WNOHANG);
        if (r == (pid_t)pid || (r < 0 && errno == ECHILD))
            return;
        nanosleep(&pause, NULL);
    }
    kill((pid_t)pid, SIGKILL);
    while (waitpid((pid_t)pid, NULL, 0) < 0 && errno == EINTR)
        ;
}
