/*
 * Native side of com.velvelix.Decoder. Fetcher writes Ogg Vorbis bytes into a ring buffer (kept in
 * an mmapped cache file, or on the heap when there is none); playLoop decodes them with
 * libvorbisfile and pushes 16-bit stereo 44.1 kHz PCM into the AudioTrack through its Java
 * write(byte[],int,int). Instances live in a handle table, so a stale id fails instead of crashing,
 * and an instance is freed only when release has been called and no call is still using it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/mman.h>
#include <vorbis/vorbisfile.h>

#define OUT_RATE 44100
#define FULL_MARGIN 8192
#define FRAMES 4096

typedef struct dec {
	jlong id;
	struct dec *next;
	int users;		/* calls in progress; table_lock */
	int released;		/* set under table_lock and lock */
	pthread_mutex_t lock;
	pthread_cond_t data;	/* bytes arrived or input ended */
	pthread_cond_t space;	/* bytes consumed or input ended */
	unsigned char *buf;
	size_t size, rpos, count;
	int closed;
	int fd;			/* -1 when buf is on the heap */
} dec;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static dec *table;
static jlong next_id = 1;

static void free_dec(dec *d)
{
	if (d->fd >= 0) {
		munmap(d->buf, d->size);
		close(d->fd);
	} else {
		free(d->buf);
	}
	pthread_mutex_destroy(&d->lock);
	pthread_cond_destroy(&d->data);
	pthread_cond_destroy(&d->space);
	free(d);
}

static dec *get(jlong id)
{
	dec *d;
	pthread_mutex_lock(&table_lock);
	for (d = table; d && d->id != id; d = d->next)
		;
	if (d)
		d->users++;
	pthread_mutex_unlock(&table_lock);
	return d;
}

static void put(dec *d)
{
	pthread_mutex_lock(&table_lock);
	if (--d->users == 0 && d->released)
		free_dec(d);
	pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jlong JNICALL Java_com_velvelix_Decoder_init(JNIEnv *env, jobject thiz, jstring path, jint size)
{
	dec *d;
	const char *p = NULL;

	if (size <= 0 || !(d = calloc(1, sizeof *d)))
		return 0;
	d->size = size;
	d->fd = -1;
	if (path)
		p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p && *p) {
		d->fd = open(p, O_RDWR | O_CREAT | O_TRUNC, 0600);
		if (d->fd >= 0 && ftruncate(d->fd, size) == 0) {
			d->buf = mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_SHARED, d->fd, 0);
			if (d->buf == MAP_FAILED)
				d->buf = NULL;
		}
		if (!d->buf && d->fd >= 0) {
			close(d->fd);
			d->fd = -1;
		}
	}
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	if (!d->buf && !(d->buf = malloc(size))) {
		free(d);
		return 0;
	}
	pthread_mutex_init(&d->lock, NULL);
	pthread_cond_init(&d->data, NULL);
	pthread_cond_init(&d->space, NULL);
	pthread_mutex_lock(&table_lock);
	d->id = next_id++;
	d->next = table;
	table = d;
	pthread_mutex_unlock(&table_lock);
	return d->id;
}

/* Copies what fits, blocking while the ring is full; -1 once the writer is closed. */
JNIEXPORT jint JNICALL Java_com_velvelix_Decoder_write(JNIEnv *env, jobject thiz, jlong id, jbyteArray packet, jint off, jint len)
{
	dec *d = get(id);
	size_t n, pos, first;
	jint ret = -1;

	if (!d)
		return -1;
	pthread_mutex_lock(&d->lock);
	while (!d->closed && len > 0 && d->count == d->size)
		pthread_cond_wait(&d->space, &d->lock);
	if (!d->closed && len >= 0) {
		n = d->size - d->count;
		if ((size_t)len < n)
			n = len;
		pos = (d->rpos + d->count) % d->size;
		first = n < d->size - pos ? n : d->size - pos;
		(*env)->GetByteArrayRegion(env, packet, off, first, (jbyte *)d->buf + pos);
		if (n > first && !(*env)->ExceptionCheck(env))
			(*env)->GetByteArrayRegion(env, packet, off + first, n - first, (jbyte *)d->buf);
		if (!(*env)->ExceptionCheck(env)) {
			d->count += n;
			ret = n;
			pthread_cond_broadcast(&d->data);
		}
	}
	pthread_mutex_unlock(&d->lock);
	put(d);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_velvelix_Decoder_isFull(JNIEnv *env, jobject thiz, jlong id)
{
	dec *d = get(id);
	jboolean full;

	if (!d)
		return JNI_FALSE;
	pthread_mutex_lock(&d->lock);
	full = d->size - d->count < FULL_MARGIN;
	pthread_mutex_unlock(&d->lock);
	put(d);
	return full;
}

JNIEXPORT jint JNICALL Java_com_velvelix_Decoder_closeWriter(JNIEnv *env, jobject thiz, jlong id)
{
	dec *d = get(id);

	if (!d)
		return -1;
	pthread_mutex_lock(&d->lock);
	d->closed = 1;
	pthread_cond_broadcast(&d->data);
	pthread_cond_broadcast(&d->space);
	pthread_mutex_unlock(&d->lock);
	put(d);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velvelix_Decoder_release(JNIEnv *env, jobject thiz, jlong id)
{
	dec **pp, *d;

	pthread_mutex_lock(&table_lock);
	for (pp = &table; *pp && (*pp)->id != id; pp = &(*pp)->next)
		;
	if ((d = *pp)) {
		*pp = d->next;
		pthread_mutex_lock(&d->lock);
		d->closed = d->released = 1;
		pthread_cond_broadcast(&d->data);
		pthread_cond_broadcast(&d->space);
		pthread_mutex_unlock(&d->lock);
		if (d->users == 0)
			free_dec(d);
	}
	pthread_mutex_unlock(&table_lock);
	return d ? 0 : -1;
}

/* State of one playLoop call; also the datasource of the vorbisfile callbacks. */
typedef struct {
	dec *d;
	JNIEnv *env;
	jobject thiz, at;
	jmethodID expired, write;
	jbyteArray arr;
	int stop, ch;
	long rate;
	double pos;		/* resampler position in the current block, from -1 */
	float pl, pr;		/* last frame of the previous block */
	float wl[256], wr[256];	/* per-channel weights into left and right */
	float l[FRAMES], r[FRAMES];
	unsigned char out[FRAMES * 4];
	int fill;
} play;

static int expired(play *s)
{
	JNIEnv *env = s->env;

	if (!s->stop && ((*env)->CallBooleanMethod(env, s->thiz, s->expired) || (*env)->ExceptionCheck(env)))
		s->stop = 1;
	return s->stop;
}

/* Blocks until bytes arrive; 0 (end of stream) once the writer is closed and the ring drained,
 * or when the decoder expired or was released. */
static size_t ring_read(void *ptr, size_t size, size_t nmemb, void *src)
{
	play *s = src;
	dec *d = s->d;
	size_t n = size * nmemb, first;
	struct timespec ts;

	if (expired(s))
		return 0;
	pthread_mutex_lock(&d->lock);
	while (!d->count && !d->closed) {
		clock_gettime(CLOCK_REALTIME, &ts);
		ts.tv_nsec += 100000000;
		if (ts.tv_nsec >= 1000000000) {
			ts.tv_sec++;
			ts.tv_nsec -= 1000000000;
		}
		pthread_cond_timedwait(&d->data, &d->lock, &ts);
		pthread_mutex_unlock(&d->lock);
		if (expired(s))
			return 0;
		pthread_mutex_lock(&d->lock);
	}
	if (d->released) {
		s->stop = 1;
		n = 0;
	}
	if (n > d->count)
		n = d->count;
	first = n < d->size - d->rpos ? n : d->size - d->rpos;
	memcpy(ptr, d->buf + d->rpos, first);
	memcpy((char *)ptr + first, d->buf, n - first);
	d->rpos = (d->rpos + n) % d->size;
	d->count -= n;
	pthread_cond_broadcast(&d->space);
	pthread_mutex_unlock(&d->lock);
	return n;
}

static void flush(play *s)
{
	JNIEnv *env = s->env;
	int off = 0;
	jint r;

	(*env)->SetByteArrayRegion(env, s->arr, 0, s->fill, (jbyte *)s->out);
	while (off < s->fill && !s->stop) {
		r = (*env)->CallIntMethod(env, s->at, s->write, s->arr, off, s->fill - off);
		if ((*env)->ExceptionCheck(env) || r < 0)
			s->stop = 1;
		else if (r == 0 && !expired(s))
			usleep(10000);
		else
			off += r;
	}
	s->fill = 0;
}

static int s16(float x)
{
	x *= 32767.0f;
	if (x > 32767.0f)
		return 32767;
	if (x < -32768.0f)
		return -32768;
	return (int)(x < 0 ? x - 0.5f : x + 0.5f);
}

static void frame(play *s, float l, float r)
{
	int a = s16(l), b = s16(r);
	unsigned char *o = s->out + s->fill;

	o[0] = a & 255;
	o[1] = (a >> 8) & 255;
	o[2] = b & 255;
	o[3] = (b >> 8) & 255;
	if ((s->fill += 4) == sizeof s->out)
		flush(s);
}

/* Mono goes to both sides; more channels fold down in Vorbis channel order (centre to both,
 * LFE dropped), each side scaled so the weights add up to 1. */
static void weights(play *s, int ch)
{
	float sl = 0, sr = 0, l, r;
	int c;

	for (c = 0; c < ch; c++) {
		l = r = 0;
		if (ch == 1)
			l = r = 1;
		else if (ch == 2 || ch == 4 || ch > 8)
			*(c & 1 ? &r : &l) = 1;
		else if (c == 1 || (ch == 7 && c == 5))
			l = r = 0.7071f;
		else if (ch >= 6 && c == ch - 1)
			;
		else if (c == 0 || (c > 2 && c % 2 == 1))
			l = 1;
		else
			r = 1;
		s->wl[c] = l;
		s->wr[c] = r;
		sl += l;
		sr += r;
	}
	for (c = 0; c < ch; c++) {
		s->wl[c] /= sl;
		s->wr[c] /= sr;
	}
	s->ch = ch;
}

/* Mixes one decoded block to stereo and emits it at 44.1 kHz, interpolating linearly across
 * block boundaries when the stream has another rate. */
static void emit(play *s, float **pcm, long n, long rate)
{
	double step = (double)rate / OUT_RATE;
	float a, b, f, l0, r0;
	long i;
	int c;

	for (i = 0; i < n; i++) {
		for (a = b = 0, c = 0; c < s->ch; c++) {
			a += pcm[c][i] * s->wl[c];
			b += pcm[c][i] * s->wr[c];
		}
		s->l[i] = a;
		s->r[i] = b;
	}
	if (rate != s->rate) {
		s->rate = rate;
		s->pos = 0;
	}
	if (rate == OUT_RATE) {
		for (i = 0; i < n; i++)
			frame(s, s->l[i], s->r[i]);
	} else {
		for (; s->pos < n - 1; s->pos += step) {
			i = s->pos < 0 ? -1 : (long)s->pos;
			f = s->pos - i;
			l0 = i < 0 ? s->pl : s->l[i];
			r0 = i < 0 ? s->pr : s->r[i];
			frame(s, l0 + (s->l[i + 1] - l0) * f, r0 + (s->r[i + 1] - r0) * f);
		}
		s->pos -= n;
	}
	s->pl = s->l[n - 1];
	s->pr = s->r[n - 1];
}

/* Runs until the input ends and is decoded, getExpired() turns true, or decoding or
 * AudioTrack.write fails. Holes in the input are skipped; chained streams are followed. */
JNIEXPORT void JNICALL Java_com_velvelix_Decoder_playLoop(JNIEnv *env, jobject thiz, jlong id, jobject at)
{
	ov_callbacks cb = { ring_read, NULL, NULL, NULL };
	OggVorbis_File vf;
	vorbis_info *vi;
	jclass cls;
	float **pcm;
	int link;
	long n = 0;
	play *s;
	dec *d = get(id);

	if (!d)
		return;
	if (!at || !(s = calloc(1, sizeof *s))) {
		put(d);
		return;
	}
	s->d = d;
	s->env = env;
	s->thiz = thiz;
	s->at = at;
	cls = (*env)->GetObjectClass(env, thiz);
	s->expired = (*env)->GetMethodID(env, cls, "getExpired", "()Z");
	(*env)->DeleteLocalRef(env, cls);
	cls = (*env)->GetObjectClass(env, at);
	s->write = (*env)->GetMethodID(env, cls, "write", "([BII)I");
	(*env)->DeleteLocalRef(env, cls);
	if (s->expired && s->write && (s->arr = (*env)->NewByteArray(env, sizeof s->out))
			&& ov_open_callbacks(s, &vf, NULL, 0, cb) == 0) {
		while (!expired(s)) {
			n = ov_read_float(&vf, &pcm, FRAMES, &link);
			if (n == OV_HOLE || n == OV_EBADLINK)
				continue;
			if (n <= 0 || !(vi = ov_info(&vf, -1)))
				break;
			if (vi->channels != s->ch)
				weights(s, vi->channels);
			emit(s, pcm, n, vi->rate);
		}
		if (n == 0 && s->fill && !s->stop)
			flush(s);
		ov_clear(&vf);
	}
	if (s->arr)
		(*env)->DeleteLocalRef(env, s->arr);
	free(s);
	put(d);
}
