/* libxFunction: the native half of com.dravivel.xFunction. Java holds addresses as ints, so all
 * that this library hands out (buffers, locked arrays, gates) lies below 4 GB, and an int address
 * is zero-extended. Calls and callback closures go through libffi. */
#include <jni.h>
#include <ffi.h>
#include <alloca.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>

#define JNI(ret, cls, name) JNIEXPORT ret JNICALL Java_com_dravivel_xFunction_##cls##_##name
#define ADDR(i) ((char *) (uintptr_t) (uint32_t) (i))

/* ConvPrim: values in native byte order */
#define CONV(t, T, JT) \
  JNI(void, ConvPrim, t##ToByteArray)(JNIEnv *env, jclass c, JT v, jbyteArray res) { \
    (*env)->SetByteArrayRegion(env, res, 0, sizeof v, (jbyte *) &v); \
  } \
  JNI(JT, ConvPrim, byteArrayTo##T)(JNIEnv *env, jclass c, jbyteArray a) { \
    JT v = 0; \
    (*env)->GetByteArrayRegion(env, a, 0, sizeof v, (jbyte *) &v); \
    return v; \
  }
CONV(int, Int, jint)
CONV(long, Long, jlong)
CONV(float, Float, jfloat)
CONV(double, Double, jdouble)
CONV(short, Short, jshort)

static jbyteArray bytes(JNIEnv *env, const void *p, jsize n) {
  jbyteArray res = (*env)->NewByteArray(env, n);
  (*env)->SetByteArrayRegion(env, res, 0, n, (const jbyte *) p);
  return res;
}

/* Maps n bytes below 4 GB: the kernel takes the hint where that range is free. */
static uintptr_t hint = 0x10000000;

static char *lowmap(size_t n) {
  int i;
  for (i = 0; i < 256; i++) {
    char *p = mmap((void *) hint, n, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    if (p == MAP_FAILED)
      return NULL;
    if ((uintptr_t) p + n <= 0x100000000ull) {
      hint = (uintptr_t) p + n;
      return p;
    }
    munmap(p, n);
    hint = hint >= 0xF0000000u ? 0x10000000 : hint + 0x1000000;
  }
  return NULL;
}

/* Buffers below 4 GB, of power-of-two sizes carved from 1 MB chunks (larger ones mapped alone).
 * The first 16 bytes of a buffer keep its size class and, once freed, the next on its class's list. */
static char *chunk, *chunkEnd;
static char *freeList[64];
static pthread_mutex_t heap = PTHREAD_MUTEX_INITIALIZER;

static char *lowalloc(size_t n) {
  int k = 4;
  char *p;
  while (((size_t) 1 << k) < n + 16)
    k++;
  pthread_mutex_lock(&heap);
  if ((p = freeList[k]))
    freeList[k] = *(char **) (p + 8);
  else if (k > 20)
    p = lowmap((size_t) 1 << k);
  else {
    if (!chunk || chunk + ((size_t) 1 << k) > chunkEnd)
      chunkEnd = (chunk = lowmap(1 << 20)) + (1 << 20);
    p = chunk;
    chunk += (size_t) 1 << k;
  }
  pthread_mutex_unlock(&heap);
  *(int *) p = k;
  memset(p + 16, 0, n);
  return p + 16;
}

static void lowfree(char *p) {
  int k = *(int *) (p -= 16);
  pthread_mutex_lock(&heap);
  *(char **) (p + 8) = freeList[k];
  freeList[k] = p;
  pthread_mutex_unlock(&heap);
}

JNI(jint, Argument, allocate)(JNIEnv *env, jclass c, jint sz, jbyteArray data, jint len) {
  char *p = lowalloc(sz);
  (*env)->GetByteArrayRegion(env, data, 0, len < sz ? len : sz, (jbyte *) p);
  return (jint) (uintptr_t) p;
}

JNI(void, Argument, free)(JNIEnv *env, jclass c, jint p) {
  lowfree(ADDR(p));
}

JNI(jint, Argument, lockByteArray)(JNIEnv *env, jclass c, jbyteArray a) {
  jint n = (*env)->GetArrayLength(env, a);
  return Java_com_dravivel_xFunction_Argument_allocate(env, c, n, a, n);
}

JNI(jint, Argument, refreshByteArray)(JNIEnv *env, jclass c, jbyteArray a, jint p) {
  (*env)->SetByteArrayRegion(env, a, 0, (*env)->GetArrayLength(env, a), (jbyte *) ADDR(p));
  return p;
}

JNI(void, Argument, releaseByteArray)(JNIEnv *env, jclass c, jbyteArray a, jint p) {
  lowfree(ADDR(p));
}

/* The bytes of the text at p, terminator left out; code 8 CSTRING, 9 UNICODESTRING, 10 BSTR. */
static jbyteArray deref(JNIEnv *env, const char *p, int code) {
  jsize n = 0;
  if (!p)
    return NULL;
  if (code == 8)
    n = strlen(p);
  else if (code == 9)
    while (p[n] || p[n + 1])
      n += 2;
  else
    n = *(const uint32_t *) (p - 4);
  return bytes(env, p, n);
}

JNI(jbyteArray, Argument, derefString)(JNIEnv *env, jclass c, jint p, jint strType) {
  return deref(env, ADDR(p), strType == 30 ? 8 : strType == 20 ? 9 : 10);
}

/* libffi types of the type codes; char and short are 32-bit ints except in a structure. */
static ffi_type *scalar(int code, int inStruct) {
  switch (code) {
  case 0: return &ffi_type_void;
  case 2: return inStruct ? &ffi_type_sint8 : &ffi_type_sint32;
  case 3: return inStruct ? &ffi_type_sint16 : &ffi_type_sint32;
  case 4: return &ffi_type_sint32;
  case 5: return &ffi_type_sint64;
  case 6: return &ffi_type_float;
  case 7: return &ffi_type_double;
  case 20: return NULL;
  default: return &ffi_type_pointer;
  }
}

/* Reads one type of a descriptor: a code, or 20, a field count and the fields of a structure,
 * whose ffi_type and elements are taken from st and el. */
static ffi_type *ftype(const jchar **d, int inStruct, ffi_type **st, ffi_type ***el) {
  int code = *(*d)++, n, i;
  ffi_type *t = scalar(code, inStruct);
  if (t)
    return t;
  t = (*st)++;
  n = *(*d)++;
  memset(t, 0, sizeof *t);
  t->type = FFI_TYPE_STRUCT;
  t->elements = *el;
  *el += n + 1;
  for (i = 0; i < n; i++)
    t->elements[i] = ftype(d, 1, st, el);
  t->elements[n] = NULL;
  return t;
}

JNI(jlong, xFunction, lookup)(JNIEnv *env, jclass c, jstring lib, jstring name) {
  const char *l = (*env)->GetStringUTFChars(env, lib, NULL);
  const char *s = (*env)->GetStringUTFChars(env, name, NULL);
  void *h = dlopen(l, RTLD_LAZY), *f = h ? dlsym(h, s) : NULL;
  (*env)->ReleaseStringUTFChars(env, lib, l);
  (*env)->ReleaseStringUTFChars(env, name, s);
  if (!f)
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/dravivel/xFunction/xFunctionException"), dlerror());
  return (jlong) (uintptr_t) f;
}

JNI(jbyteArray, xFunction, call)(JNIEnv *env, jclass c, jlong func, jstring desc, jobjectArray args) {
  jsize n = (*env)->GetArrayLength(env, args), len = (*env)->GetStringLength(env, desc), i;
  jchar d[len];
  const jchar *p = d;
  ffi_type st[len], *el[2 * len], *at[n + 1], *rt, *s = st, **e = el;
  void *av[n + 1], *ret;
  ffi_cif cif;
  jmethodID get = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/dravivel/xFunction/Argument"),
                                      "getAsByteArray", "()[B");
  (*env)->GetStringRegion(env, desc, 0, len, d);
  rt = ftype(&p, 0, &s, &e);
  for (i = 0; i < n; i++) {
    jbyteArray v = (*env)->CallObjectMethod(env, (*env)->GetObjectArrayElement(env, args, i), get);
    jsize l = (*env)->GetArrayLength(env, v);
    at[i] = ftype(&p, 0, &s, &e);
    av[i] = alloca(l + 8);
    (*env)->GetByteArrayRegion(env, v, 0, l, av[i]);
    if (at[i] == &ffi_type_pointer)
      *(char **) av[i] = ADDR(*(jint *) av[i]);
  }
  if (ffi_prep_cif(&cif, FFI_DEFAULT_ABI, n, rt, at) != FFI_OK)
    return NULL;
  ret = alloca(rt->size + 8);
  ffi_call(&cif, FFI_FN((uintptr_t) func), ret, av);
  switch (d[0]) {
  case 0:
    return NULL;
  case 2: case 3: case 4: {
    jint v = (jint) *(ffi_sarg *) ret;
    return bytes(env, &v, 4);
  }
  case 8: case 9: case 10: /* the text is copied: native code may return any address */
    return deref(env, *(char **) ret, d[0]);
  case 21: case 30: {
    jint v = (jint) (uintptr_t) *(void **) ret;
    return bytes(env, &v, 4);
  }
  default:
    return bytes(env, ret, rt->size);
  }
}

/* Callback gates: a libffi closure, reached through a trampoline below 4 GB. */
typedef struct {
  ffi_cif cif;
  ffi_closure *closure;
  jobject cb;
  int size, isFloat;
  ffi_type *at[];
} Gate;

/* A gate call made on a native thread that the JVM does not know, queued for ThreadCreator. */
typedef struct Req {
  Gate *g;
  void *ret, **args;
  int done;
  struct Req *next;
} Req;

static JavaVM *jvm;
static jmethodID invokeLong, invokeDouble;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static Req *queue;

JNI(void, Callback, nativesInit)(JNIEnv *env, jclass c) {
  (*env)->GetJavaVM(env, &jvm);
  invokeLong = (*env)->GetMethodID(env, c, "invokeLong", "([B)J");
  invokeDouble = (*env)->GetMethodID(env, c, "invokeDouble", "([B)D");
}

/* Packs the arguments back to back as the CLFields read them, addresses as 4 bytes, and calls
 * the Callback. An exception of the Java method is printed and cleared, not unwound. */
static void run(JNIEnv *env, Gate *g, void *ret, void **args) {
  char buf[g->size + 1];
  int i, off = 0;
  ffi_type *rt = g->cif.rtype;
  jbyteArray arr;
  for (i = 0; i < (int) g->cif.nargs; i++) {
    if (g->at[i] == &ffi_type_pointer) {
      jint v = (jint) (uintptr_t) *(void **) args[i];
      memcpy(buf + off, &v, 4);
      off += 4;
    } else {
      memcpy(buf + off, args[i], g->at[i]->size);
      off += g->at[i]->size;
    }
  }
  arr = bytes(env, buf, off);
  if (g->isFloat) {
    jdouble v = (*env)->CallDoubleMethod(env, g->cb, invokeDouble, arr);
    if (rt == &ffi_type_float)
      *(float *) ret = (float) v;
    else
      *(double *) ret = v;
  } else {
    jlong v = (*env)->CallLongMethod(env, g->cb, invokeLong, arr);
    if (rt == &ffi_type_pointer)
      *(void **) ret = ADDR(v);
    else if (rt == &ffi_type_sint64)
      *(jlong *) ret = v;
    else if (rt != &ffi_type_void)
      *(ffi_sarg *) ret = (jint) v;
  }
  if ((*env)->ExceptionCheck(env))
    (*env)->ExceptionDescribe(env);
  (*env)->DeleteLocalRef(env, arr);
}

static void handler(ffi_cif *cif, void *ret, void **args, void *data) {
  JNIEnv *env;
  Req r = { data, ret, args, 0, NULL };
  if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_4) == JNI_OK) {
    run(env, data, ret, args);
    return;
  }
  pthread_mutex_lock(&mu);
  r.next = queue;
  queue = &r;
  pthread_cond_broadcast(&cv);
  while (!r.done)
    pthread_cond_wait(&cv, &mu);
  pthread_mutex_unlock(&mu);
}

JNI(jlong, ThreadCreator, nextCall)(JNIEnv *env, jclass c) {
  Req *r;
  pthread_mutex_lock(&mu);
  while (!queue)
    pthread_cond_wait(&cv, &mu);
  r = queue;
  queue = r->next;
  pthread_mutex_unlock(&mu);
  return (jlong) (uintptr_t) r;
}

JNI(void, ThreadCreator, runCall)(JNIEnv *env, jclass c, jlong call) {
  Req *r = (Req *) (uintptr_t) call;
  run(env, r->g, r->ret, r->args);
  pthread_mutex_lock(&mu);
  r->done = 1;
  pthread_cond_broadcast(&cv);
  pthread_mutex_unlock(&mu);
}

static jobject field(JNIEnv *env, jobject obj, const char *cls, const char *name, const char *sig) {
  return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->FindClass(env, cls), name, sig));
}

static int code(JNIEnv *env, jobject type) {
  jclass c = (*env)->FindClass(env, "com/dravivel/xFunction/ArgType");
  return type ? (*env)->GetIntField(env, type, (*env)->GetFieldID(env, c, "type", "I")) : 0;
}

/* The gate of a callback whose types come from its layout; 0 if libffi can't make it (a
 * structure passed by value). The trampoline jumps to the closure; the Gate is kept behind it. */
JNI(jint, Callback, lockGate)(JNIEnv *env, jclass c, jobject obj, jint refSize, jint isFloat) {
#ifdef __x86_64__
  static const unsigned char jump[8] = { 0xFF, 0x25, 2, 0, 0, 0, 0xCC, 0xCC }; /* jmp *8(%rip) */
#else
  static const uint32_t jump[2] = { 0x58000050, 0xD61F0200 }; /* AArch64: ldr x16, #8; br x16 */
#endif
  jobject layout = field(env, obj, "com/dravivel/xFunction/Callback", "layout",
                         "Lcom/dravivel/xFunction/CallbackLayout;");
  jobjectArray arr = field(env, layout, "com/dravivel/xFunction/CallbackLayout", "arr",
                           "[Lcom/dravivel/xFunction/CLField;");
  jsize n = (*env)->GetArrayLength(env, arr), i;
  Gate *g = calloc(1, sizeof(Gate) + n * sizeof(ffi_type *));
  ffi_type *rt = scalar(code(env, field(env, layout, "com/dravivel/xFunction/CallbackLayout", "retType",
                                        "Lcom/dravivel/xFunction/ArgType;")), 0);
  int ok = rt != NULL;
  void *exec = NULL;
  char *tramp = NULL;
  for (i = 0; i < n; i++) {
    jobject f = (*env)->GetObjectArrayElement(env, arr, i);
    g->at[i] = scalar(code(env, field(env, f, "com/dravivel/xFunction/CLField", "type",
                                      "Lcom/dravivel/xFunction/ArgType;")), 0);
    ok = ok && g->at[i];
  }
  g->size = refSize;
  g->isFloat = isFloat;
  g->closure = ffi_closure_alloc(sizeof(ffi_closure), &exec);
  if (!ok || !g->closure || ffi_prep_cif(&g->cif, FFI_DEFAULT_ABI, n, rt, g->at) != FFI_OK
      || ffi_prep_closure_loc(g->closure, &g->cif, handler, g, exec) != FFI_OK || !(tramp = lowmap(64))) {
    if (g->closure)
      ffi_closure_free(g->closure);
    free(g);
    return 0;
  }
  g->cb = (*env)->NewGlobalRef(env, obj);
  memcpy(tramp, jump, 8);
  memcpy(tramp + 8, &exec, sizeof exec);
  memcpy(tramp + 16, &g, sizeof g);
  mprotect(tramp, 64, PROT_READ | PROT_EXEC);
  __builtin___clear_cache(tramp, tramp + 16);
  return (jint) (uintptr_t) tramp;
}

JNI(void, Callback, freeGate)(JNIEnv *env, jclass c, jint addr) {
  Gate *g;
  memcpy(&g, ADDR(addr) + 16, sizeof g);
  (*env)->DeleteGlobalRef(env, g->cb);
  ffi_closure_free(g->closure);
  free(g);
  munmap(ADDR(addr), 64);
}
