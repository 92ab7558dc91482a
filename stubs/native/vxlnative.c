/*
 * Stand-in for the Voxel native library libvxlnative: the latency test of
 * com.belriza.sdk.ConnectionMonitor. native_cm_latency_test starts timing a TCP connect to
 * host:port on a thread of its own and returns a handle to the test's record at once, so the
 * machines of a round are measured at the same time; as each one answers, it calls back
 * onLatencyTestComplete(datacenter, host, ms) with at least 1 ms when reached and 0 when not (one
 * callback at a time). native_cm_latency_destroy frees the record.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <fcntl.h>
#include <time.h>
#include <unistd.h>
#include <errno.h>

#define CONNECT_TIMEOUT_MS 2000

typedef struct {
    int owners; /* the handle table and the measuring thread; the last to let go frees it */
    JavaVM *vm;
    jobject monitor, datacenter, host; /* global references */
    char *hostName;
    int port;
} LatencyTest;

/* Handles are indexes + 1 into this table, as the Java side keeps them in an int. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static LatencyTest **tests;
static int capacity;
static pthread_mutex_t callbackLock = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Returns 1 when a TCP connection to host:port is made within the timeout. */
static int reach(const char *host, int port)
{
    char service[16];
    struct addrinfo hints = {0}, *addresses, *a;
    int reached = 0;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &addresses) != 0)
        return 0;
    for (a = addresses; a != NULL && !reached; a = a->ai_next) {
        int fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0)
            continue;
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) {
            reached = 1;
        } else if (errno == EINPROGRESS) {
            struct pollfd p = { fd, POLLOUT, 0 };
            int error = 0;
            socklen_t length = sizeof error;
            if (poll(&p, 1, CONNECT_TIMEOUT_MS) == 1
                    && getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) == 0 && error == 0)
                reached = 1;
        }
        close(fd);
    }
    freeaddrinfo(addresses);
    return reached;
}

/* Called with the lock held. */
static void release(LatencyTest *test)
{
    if (--test->owners == 0) {
        free(test->hostName);
        free(test);
    }
}

static void *measure(void *argument)
{
    LatencyTest *test = argument;
    JNIEnv *env;
    long long start = now_ms();
    int latency = 0;

    if (reach(test->hostName, test->port)) {
        long long elapsed = now_ms() - start;
        latency = elapsed < 1 ? 1 : (int) elapsed;
    }
    (*test->vm)->AttachCurrentThreadAsDaemon(test->vm, (void **) &env, NULL);
    jclass type = (*env)->GetObjectClass(env, test->monitor);
    jmethodID callback = (*env)->GetMethodID(env, type, "onLatencyTestComplete",
            "(Ljava/lang/String;Ljava/lang/String;I)V");
    pthread_mutex_lock(&callbackLock);
    (*env)->CallVoidMethod(env, test->monitor, callback, test->datacenter, test->host, latency);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    pthread_mutex_unlock(&callbackLock);
    (*env)->DeleteGlobalRef(env, test->monitor);
    (*env)->DeleteGlobalRef(env, test->datacenter);
    (*env)->DeleteGlobalRef(env, test->host);
    (*test->vm)->DetachCurrentThread(test->vm);

    pthread_mutex_lock(&lock);
    release(test);
    pthread_mutex_unlock(&lock);
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1test(JNIEnv *env, jobject monitor,
        jstring datacenter, jstring host, jint port)
{
    LatencyTest *test = calloc(1, sizeof *test);
    const char *hostName = (*env)->GetStringUTFChars(env, host, NULL);
    pthread_t thread;
    int handle;

    test->owners = 2;
    (*env)->GetJavaVM(env, &test->vm);
    test->monitor = (*env)->NewGlobalRef(env, monitor);
    test->datacenter = (*env)->NewGlobalRef(env, datacenter);
    test->host = (*env)->NewGlobalRef(env, host);
    test->hostName = strdup(hostName);
    test->port = port;
    (*env)->ReleaseStringUTFChars(env, host, hostName);

    pthread_mutex_lock(&lock);
    for (handle = 0; handle < capacity && tests[handle] != NULL; handle++)
        ;
    if (handle == capacity) {
        capacity = capacity ? capacity * 2 : 16;
        tests = realloc(tests, capacity * sizeof *tests);
        for (int i = handle; i < capacity; i++)
            tests[i] = NULL;
    }
    tests[handle] = test;
    pthread_mutex_unlock(&lock);

    pthread_create(&thread, NULL, measure, test);
    pthread_detach(thread);
    return handle + 1;
}

JNIEXPORT void JNICALL
Java_com_belriza_sdk_ConnectionMonitor_native_1cm_1latency_1destroy(JNIEnv *env, jobject monitor,
        jint handle)
{
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= capacity) {
        if (tests[handle - 1] != NULL)
            release(tests[handle - 1]);
        tests[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}
