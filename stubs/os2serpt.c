/*
 * Stand-in for the OS/2 native library os2serpt and the COM device behind it: a JNI library in
 * which each of COM1 to COM8 is a loopback plug. What is written lands in the port's own receive
 * queue; the plug wires RTS to CTS, and DTR to DSR, CD and RI. It implements the natives of
 * com.os2.comm.OS2SerialNative that the driver calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <errno.h>

#define NPORTS 8
#define QSIZE 1024

/** spgetState bits */
#define ST_DTR 0x01
#define ST_RTS 0x02
#define ST_CTS 0x10
#define ST_DSR 0x20
#define ST_RI 0x40
#define ST_CD 0x80

/** spgetNotifyState event bits, and the input lines above them */
#define EV_RXCHAR 0x01
#define EV_TXEMPTY 0x04
#define EV_CTS 0x08
#define EV_DSR 0x10
#define EV_CD 0x20
#define EV_BREAK 0x40
#define EV_RI 0x100
#define EV_OVERRUN 0x1000
#define NS_CTS 0x100000
#define NS_DSR 0x200000
#define NS_RI 0x400000
#define NS_CD 0x800000

/** Output handshaking bit of spsetFlowMode */
#define FLOW_CTS_OUT 0x02

typedef struct {
   int open;
   unsigned char queue[QSIZE];
   int head, count;
   int databits, flow, timeout, threshold;
   int dtr, rts, events;
   pthread_mutex_t lock;
   pthread_cond_t arrived;
} Port;

static Port ports[NPORTS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
   int i;

   for(i=0; i<NPORTS; i++) {
      pthread_mutex_init(&ports[i].lock, NULL);
      pthread_cond_init(&ports[i].arrived, NULL);
   }
   return JNI_VERSION_1_6;
}

static jfieldID fdField(JNIEnv *env, jobject obj) {
   return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "fd", "I");
}

/** The port behind obj's fd, locked, or NULL when that handle is not open */
static Port *lockPort(JNIEnv *env, jobject obj) {
   int fd = (*env)->GetIntField(env, obj, fdField(env, obj));
   Port *p;

   if(fd < 0 || fd >= NPORTS)
      return NULL;
   p = &ports[fd];
   pthread_mutex_lock(&p->lock);
   if(!p->open) {
      pthread_mutex_unlock(&p->lock);
      return NULL;
   }
   return p;
}

static int badRange(JNIEnv *env, jbyteArray b, jint off, jint len) {
   return off < 0 || len < 0 || off > (*env)->GetArrayLength(env, b) - len;
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spopen(JNIEnv *env, jobject obj, jstring name) {
   const char *s = (*env)->GetStringUTFChars(env, name, NULL);
   int i, fd = -1;
   char com[8];
   Port *p;

   for(i=0; i<NPORTS; i++) {
      snprintf(com, sizeof com, "COM%d", i+1);
      if(strcmp(s, com) == 0)
         fd = i;
   }
   (*env)->ReleaseStringUTFChars(env, name, s);
   if(fd < 0)
      return -1;

   p = &ports[fd];
   pthread_mutex_lock(&p->lock);
   if(p->open) {
      fd = -1;
   } else {
      p->open = 1;
      p->head = p->count = 0;
      p->databits = 8;
      p->flow = p->timeout = p->threshold = 0;
      p->dtr = p->rts = p->events = 0;
   }
   pthread_mutex_unlock(&p->lock);
   return fd;
}

JNIEXPORT void JNICALL Java_com_os2_comm_OS2SerialNative_spclose(JNIEnv *env, jobject obj) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return;
   p->open = 0;
   /** Wake readers, which then find the port closed */
   pthread_cond_broadcast(&p->arrived);
   pthread_mutex_unlock(&p->lock);
   (*env)->SetIntField(env, obj, fdField(env, obj), -1);
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spsetSerialPortParams(JNIEnv *env, jobject obj,
   jint baud, jint databits, jint stopcode, jint paritycode) {
   Port *p = lockPort(env, obj);
   int rc = 0;

   if(p == NULL)
      return -1;
   /** Stop code 1 is 1.5 stop bits, which the line allows with 5 data bits only */
   if(baud <= 0 || (stopcode == 1 && databits > 5))
      rc = 1;
   else
      p->databits = databits;
   pthread_mutex_unlock(&p->lock);
   return rc;
}

JNIEXPORT void JNICALL Java_com_os2_comm_OS2SerialNative_spsetFlowMode(JNIEnv *env, jobject obj, jint mode) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return;
   p->flow = mode;
   pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_os2_comm_OS2SerialNative_spsetReceiveTimeout(JNIEnv *env, jobject obj, jint timeout) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return;
   p->timeout = timeout;
   pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_os2_comm_OS2SerialNative_spsetReceiveThreshold(JNIEnv *env, jobject obj, jint threshold) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return;
   p->threshold = threshold;
   pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spgetState(JNIEnv *env, jobject obj) {
   Port *p = lockPort(env, obj);
   int state;

   if(p == NULL)
      return -1;
   /** Output lines, and the input lines the plug wires to them */
   state = (p->dtr ? ST_DTR|ST_DSR|ST_RI|ST_CD : 0) | (p->rts ? ST_RTS|ST_CTS : 0);
   pthread_mutex_unlock(&p->lock);
   return state;
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spgetNotifyState(JNIEnv *env, jobject obj) {
   Port *p = lockPort(env, obj);
   int state;

   if(p == NULL)
      return -1;
   state = p->events | (p->rts ? NS_CTS : 0) | (p->dtr ? NS_DSR|NS_RI|NS_CD : 0);
   p->events = 0;
   pthread_mutex_unlock(&p->lock);
   return state;
}

JNIEXPORT void JNICALL Java_com_os2_comm_OS2SerialNative_spsetDTR(JNIEnv *env, jobject obj, jboolean dtr) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return;
   if(p->dtr != (dtr != 0))
      p->events |= EV_DSR|EV_CD|EV_RI;
   p->dtr = (dtr != 0);
   pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_os2_comm_OS2SerialNative_spsetRTS(JNIEnv *env, jobject obj, jboolean rts) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return;
   if(p->rts != (rts != 0))
      p->events |= EV_CTS;
   p->rts = (rts != 0);
   pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_os2_comm_OS2SerialNative_spsendBreak(JNIEnv *env, jobject obj, jint duration) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return;
   /** The plug loops the break back to the receiver */
   p->events |= EV_BREAK;
   pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spwriteArray(JNIEnv *env, jobject obj, jbyteArray b, jint off, jint len) {
   jbyte *data;
   Port *p;
   int i;

   if(badRange(env, b, off, len))
      return -1;
   data = (*env)->GetByteArrayElements(env, b, NULL);
   p = lockPort(env, obj);
   if(p == NULL) {
      (*env)->ReleaseByteArrayElements(env, b, data, JNI_ABORT);
      return -1;
   }
   /** With output handshaking, a low CTS holds everything back */
   if((p->flow & FLOW_CTS_OUT) && !p->rts) {
      len = 0;
   }
   for(i=0; i<len; i++) {
      if(p->count == QSIZE) {
         p->events |= EV_OVERRUN;
         continue;
      }
      p->queue[(p->head + p->count) % QSIZE] = data[off+i] & ((1 << p->databits) - 1);
      p->count++;
      p->events |= EV_RXCHAR;
   }
   if(len > 0) {
      p->events |= EV_TXEMPTY;
      pthread_cond_broadcast(&p->arrived);
   }
   pthread_mutex_unlock(&p->lock);
   (*env)->ReleaseByteArrayElements(env, b, data, JNI_ABORT);
   return len;
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spflush(JNIEnv *env, jobject obj) {
   Port *p = lockPort(env, obj);

   if(p == NULL)
      return -1;
   pthread_mutex_unlock(&p->lock);
   return 0;
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spavailable(JNIEnv *env, jobject obj) {
   Port *p = lockPort(env, obj);
   int n;

   if(p == NULL)
      return -1;
   n = p->count;
   pthread_mutex_unlock(&p->lock);
   return n;
}

JNIEXPORT jint JNICALL Java_com_os2_comm_OS2SerialNative_spreadArray(JNIEnv *env, jobject obj, jbyteArray b, jint off, jint len) {
   jbyte buf[QSIZE];
   struct timespec deadline;
   int want, n, i;
   Port *p;

   if(badRange(env, b, off, len))
      return -1;
   p = lockPort(env, obj);
   if(p == NULL)
      return -1;
   /** One byte ends the wait, or len bytes while a threshold is set; the queue holds QSIZE at most */
   want = p->threshold > 0 ? len : 1;
   if(want > QSIZE)
      want = QSIZE;
   clock_gettime(CLOCK_REALTIME, &deadline);
   deadline.tv_sec += p->timeout / 1000;
   deadline.tv_nsec += (p->timeout % 1000) * 1000000L;
   if(deadline.tv_nsec >= 1000000000L) {
      deadline.tv_sec++;
      deadline.tv_nsec -= 1000000000L;
   }
   while(p->open && p->count < want) {
      if(p->timeout == 0)
         pthread_cond_wait(&p->arrived, &p->lock);
      else if(pthread_cond_timedwait(&p->arrived, &p->lock, &deadline) == ETIMEDOUT)
         break;
   }
   if(!p->open) {
      pthread_mutex_unlock(&p->lock);
      return -1;
   }
   n = p->count < len ? p->count : len;
   for(i=0; i<n; i++)
      buf[i] = p->queue[(p->head + i) % QSIZE];
   p->head = (p->head + n) % QSIZE;
   p->count -= n;
   pthread_mutex_unlock(&p->lock);
   (*env)->SetByteArrayRegion(env, b, off, n, buf);
   return n;
}
