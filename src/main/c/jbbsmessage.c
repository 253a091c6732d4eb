/*
 * jbbsmessage: the native half of com.renrirex.message.JBBSMessageQueue.
 * Queues are System V message queues of this host's kernel, keyed by a hash of the queue name,
 * so separate processes share a queue by its name. One kernel message carries the header of a
 * JBBSMessage and the bytes of its getData(); its kernel message type is messageType.
 */
#include <errno.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <sys/ipc.h>
#include <sys/msg.h>
#include "com_renrirex_message_JBBSMessageQueue.h"

#define BBS_SHORT_NAME_LENGTH 16
#define BBS_INT_FIELDS 7

static const char *int_fields[BBS_INT_FIELDS] = {
  "sourceIP", "destIP", "messageType", "messageSubType", "statusCode", "stampID", "udpFlag"
};

typedef struct {
  long mtype;
  char retQueueName[BBS_SHORT_NAME_LENGTH];
  char destQueueName[BBS_SHORT_NAME_LENGTH];
  jint ints[BBS_INT_FIELDS];
  char data[];
} bbs_kmsg;

/* bytes of the kernel message's text that the header takes */
#define BBS_HEADER_SIZE (offsetof(bbs_kmsg, data) - offsetof(bbs_kmsg, retQueueName))

/* msgget on the key of the queue's name: FNV-1a of its bytes, never IPC_PRIVATE */
static int queue_id(JNIEnv *env, jstring name, int flags) {
  const char *s, *p;
  unsigned int h = 2166136261u;

  if (name == NULL || (s = (*env)->GetStringUTFChars(env, name, NULL)) == NULL) {
    return -1;
  }
  for (p = s; *p; p++) {
    h = (h ^ (unsigned char)*p) * 16777619u;
  }
  (*env)->ReleaseStringUTFChars(env, name, s);
  if ((key_t)h == IPC_PRIVATE) {
    h = 1;
  }
  return msgget((key_t)h, flags);
}

/* drops the waiting messages of the given type (0: all) and returns how many */
static int drain(int id, long type) {
  struct { long mtype; char text[1]; } m;
  int count = 0;

  while (msgrcv(id, &m, 0, type, IPC_NOWAIT | MSG_NOERROR) >= 0) {
    count++;
  }
  return count;
}

/* this host's IPv4 address as (a<<24)|(b<<16)|(c<<8)|d, loopback only when it has no other */
static jint local_ipv4(void) {
  struct ifaddrs *list, *a;
  jint ip = 0;

  if (getifaddrs(&list) < 0) {
    return 0;
  }
  for (a = list; a != NULL; a = a->ifa_next) {
    if (a->ifa_addr == NULL || a->ifa_addr->sa_family != AF_INET) {
      continue;
    }
    ip = (jint)ntohl(((struct sockaddr_in *)a->ifa_addr)->sin_addr.s_addr);
    if (!(a->ifa_flags & IFF_LOOPBACK)) {
      break;
    }
  }
  freeifaddrs(list);
  return ip;
}

static long now_ms(void) {
  struct timespec t;

  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static void put_name(JNIEnv *env, jobject message, jclass cls, const char *field, char *dest) {
  jstring value = (jstring)(*env)->GetObjectField(env, message,
      (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"));
  const char *s;

  if (value != NULL && (s = (*env)->GetStringUTFChars(env, value, NULL)) != NULL) {
    strncpy(dest, s, BBS_SHORT_NAME_LENGTH);
    (*env)->ReleaseStringUTFChars(env, value, s);
  }
}

static void get_name(JNIEnv *env, jobject message, jclass cls, const char *field, const char *src) {
  char name[BBS_SHORT_NAME_LENGTH + 1] = {0};

  memcpy(name, src, BBS_SHORT_NAME_LENGTH);
  (*env)->SetObjectField(env, message, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"),
      (*env)->NewStringUTF(env, name));
}

JNIEXPORT jint JNICALL Java_com_renrirex_message_JBBSMessageQueue_createCQ
  (JNIEnv *env, jobject self, jstring name, jboolean oneindex) {
  jclass cls = (*env)->GetObjectClass(env, self);
  int id = queue_id(env, name, IPC_CREAT | 0666);
  jint ip = local_ipv4();

  if (id < 0) {
    return -1;
  }
  if (oneindex) {
    drain(id, 0);
  }
  (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "localIpAddress", "I"), ip);
  (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "serverIpAddress", "I"), ip);
  return id;
}

JNIEXPORT jint JNICALL Java_com_renrirex_message_JBBSMessageQueue_writeMsg
  (JNIEnv *env, jobject self, jstring name, jobject message) {
  int id = queue_id(env, name, 0);
  jclass cls;
  jbyteArray data;
  jsize len;
  bbs_kmsg *m;
  int i, rc;

  if (id < 0 || message == NULL) {
    return -1;
  }
  cls = (*env)->GetObjectClass(env, message);
  if ((*env)->GetIntField(env, message, (*env)->GetFieldID(env, cls, "messageType", "I")) < 1) {
    return -1;
  }
  data = (jbyteArray)(*env)->CallObjectMethod(env, message,
      (*env)->GetMethodID(env, cls, "getData", "()[B"));
  if ((*env)->ExceptionCheck(env)) {
    return -1;
  }
  len = (*env)->GetArrayLength(env, data);
  if ((m = calloc(1, sizeof(bbs_kmsg) + len)) == NULL) {
    return -1;
  }
  put_name(env, message, cls, "retQueueName", m->retQueueName);
  put_name(env, message, cls, "destQueueName", m->destQueueName);
  for (i = 0; i < BBS_INT_FIELDS; i++) {
    m->ints[i] = (*env)->GetIntField(env, message, (*env)->GetFieldID(env, cls, int_fields[i], "I"));
  }
  m->mtype = m->ints[2];
  (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)m->data);
  rc = msgsnd(id, m, BBS_HEADER_SIZE + len, IPC_NOWAIT);
  free(m);
  return rc < 0 ? -1 : len;
}

JNIEXPORT jint JNICALL Java_com_renrirex_message_JBBSMessageQueue_readMsg
  (JNIEnv *env, jobject self, jstring name, jobject message, jint delay) {
  int id = queue_id(env, name, 0);
  long deadline = now_ms() + delay;
  struct timespec pause = {0, 1000000L};
  struct msqid_ds ds;
  jclass cls;
  jbyteArray data;
  bbs_kmsg *m;
  ssize_t n;
  jsize len;
  int i;

  if (id < 0 || message == NULL || msgctl(id, IPC_STAT, &ds) < 0
      || (m = malloc(sizeof(bbs_kmsg) + ds.msg_qbytes)) == NULL) {
    return -1;
  }
  /* a negative delay waits as long as it takes; otherwise poll until the deadline */
  while ((n = msgrcv(id, m, BBS_HEADER_SIZE + ds.msg_qbytes, 0, delay < 0 ? 0 : IPC_NOWAIT)) < 0
      && (errno == EINTR || (errno == ENOMSG && now_ms() <= deadline))) {
    if (errno == ENOMSG) {
      nanosleep(&pause, NULL);
    }
  }
  if (n < (ssize_t)BBS_HEADER_SIZE) {
    free(m);
    return -1;
  }
  len = (jsize)(n - BBS_HEADER_SIZE);
  cls = (*env)->GetObjectClass(env, message);
  get_name(env, message, cls, "retQueueName", m->retQueueName);
  get_name(env, message, cls, "destQueueName", m->destQueueName);
  for (i = 0; i < BBS_INT_FIELDS; i++) {
    (*env)->SetIntField(env, message, (*env)->GetFieldID(env, cls, int_fields[i], "I"), m->ints[i]);
  }
  data = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *)m->data);
  free(m);
  (*env)->CallVoidMethod(env, message, (*env)->GetMethodID(env, cls, "setBuffer", "([BII)V"),
      data, len, 0);
  return len;
}

JNIEXPORT jint JNICALL Java_com_renrirex_message_JBBSMessageQueue_emptyCQ
  (JNIEnv *env, jobject self, jstring name, jint QNum) {
  int id = queue_id(env, name, 0);

  return id < 0 ? -1 : drain(id, QNum);
}
