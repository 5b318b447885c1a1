/*
 * Native part of com.mitalio.feedback.UnInstallHelper: a forked watcher process waits with inotify
 * until the observed file is deleted (uninstalling the app removes its data directory) and then
 * opens the given URL with "am start" (Android) or, where am is not on the PATH, with xdg-open.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/inotify.h>

#ifndef OBSERVED_PATH
#define OBSERVED_PATH "/data/data/com.millionaire.happybuy/files/observedFile"
#endif

/* Puts the full path of name, when some PATH directory holds it as an executable, into out. */
static int find_in_path(const char *name, char *out, size_t size)
{
    const char *path = getenv("PATH");
    const char *dir = path;
    size_t len;

    while (dir != NULL && *dir != '\0') {
        len = strcspn(dir, ":");
        if (len > 0 && snprintf(out, size, "%.*s/%s", (int) len, dir, name) < (int) size
                && access(out, X_OK) == 0)
            return 0;
        dir += len;
        if (*dir == ':')
            dir++;
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_mitalio_feedback_UnInstallHelper_init(JNIEnv *env, jobject thiz,
        jstring serial, jstring os, jstring url)
{
    char opener[512];
    char *argv[10];
    int argc = 0;
    int fd;
    pid_t pid;
    const char *serial_chars;
    const char *url_chars;

    /* Watch first: the caller learns at once when the file cannot be watched. */
    fd = inotify_init();
    if (fd < 0)
        return -1;
    if (inotify_add_watch(fd, OBSERVED_PATH, IN_DELETE_SELF) < 0) {
        close(fd);
        return -2;
    }

    serial_chars = serial != NULL ? (*env)->GetStringUTFChars(env, serial, NULL) : NULL;
    url_chars = (*env)->GetStringUTFChars(env, url, NULL);
    if (find_in_path("am", opener, sizeof(opener)) == 0) {
        argv[argc++] = "am";
        argv[argc++] = "start";
        if (serial_chars != NULL) {
            argv[argc++] = "--user";
            argv[argc++] = (char *) serial_chars;
        }
        argv[argc++] = "-a";
        argv[argc++] = "android.intent.action.VIEW";
        argv[argc++] = "-d";
    } else if (find_in_path("xdg-open", opener, sizeof(opener)) == 0) {
        argv[argc++] = "xdg-open";
    } else {
        opener[0] = '\0';
    }
    argv[argc++] = (char *) url_chars;
    argv[argc] = NULL;

    pid = opener[0] != '\0' ? fork() : -1;
    if (pid == 0) {
        /* Child of a JVM: only async-signal-safe calls from here on, then exec or _exit. */
        struct inotify_event event[4];
        ssize_t n;

        do {
            n = read(fd, event, sizeof(event));
        } while (n < 0 && errno == EINTR);
        if (n > 0 && (event[0].mask & IN_DELETE_SELF))
            execv(opener, argv);
        _exit(1);
    }

    close(fd);
    if (serial_chars != NULL)
        (*env)->ReleaseStringUTFChars(env, serial, serial_chars);
    (*env)->ReleaseStringUTFChars(env, url, url_chars);
    if (opener[0] == '\0')
        return -3;
    return pid < 0 ? -4 : pid;
}
