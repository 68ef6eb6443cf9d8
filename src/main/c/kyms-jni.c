/*
 * kyms-jni: the vault's key store, file encryption and stored licence status.
 *
 * Master key: 32 random bytes, kept in <filesDir>/kyms.key wrapped by the password
 * (salt | nonce | AES-256-GCM ciphertext | tag, key from PBKDF2-HMAC-SHA256). The database
 * passphrase is the hex SHA-256 of the master key, so a password change only re-wraps.
 * Encrypted file: a 16-byte random initial counter block, then the plaintext under AES-256-CTR
 * with key SHA-256(master key | per-file iv). CTR allows the stream to seek.
 */
#include <jni.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <sys/stat.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define KEY_LEN 32
#define SALT_LEN 16
#define NONCE_LEN 12
#define TAG_LEN 16
#define KEY_FILE_LEN (SALT_LEN + NONCE_LEN + KEY_LEN + TAG_LEN)
#define KDF_ROUNDS 50000
#define HDR_LEN 16
#define CHUNK 32768

static pthread_mutex_t key_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char master[KEY_LEN];
static int has_master;
static char key_path[4096];

typedef struct {
	atomic_int cancel;
} Session;

typedef struct {
	FILE *f;
	EVP_CIPHER_CTX *ctx;
	unsigned char key[KEY_LEN];
	unsigned char hdr[HDR_LEN];
	int64_t pos;
	int64_t len;
} Stream;

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

/* <context.getFilesDir()>/<name> into out; 0 on failure. */
static int files_path(JNIEnv *env, jobject ctx, const char *name, char *out, size_t size)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx), "getFilesDir", "()Ljava/io/File;");
	jobject dir = m ? (*env)->CallObjectMethod(env, ctx, m) : NULL;
	if (!dir || (*env)->ExceptionCheck(env))
		return 0;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;");
	jstring s = m ? (*env)->CallObjectMethod(env, dir, m) : NULL;
	if (!s || (*env)->ExceptionCheck(env))
		return 0;
	const char *p = (*env)->GetStringUTFChars(env, s, NULL);
	int n = snprintf(out, size, "%s/%s", p, name);
	(*env)->ReleaseStringUTFChars(env, s, p);
	return n > 0 && (size_t)n < size;
}

static void sha256(const void *a, size_t alen, const void *b, size_t blen, unsigned char *out)
{
	EVP_MD_CTX *md = EVP_MD_CTX_new();
	EVP_DigestInit_ex(md, EVP_sha256(), NULL);
	EVP_DigestUpdate(md, a, alen);
	if (blen)
		EVP_DigestUpdate(md, b, blen);
	EVP_DigestFinal_ex(md, out, NULL);
	EVP_MD_CTX_free(md);
}

/* Database passphrase of the master key; call with key_lock held. */
static jstring passphrase(JNIEnv *env)
{
	unsigned char h[32];
	char hex[65];
	sha256(master, KEY_LEN, NULL, 0, h);
	for (int i = 0; i < 32; i++)
		sprintf(hex + 2 * i, "%02x", h[i]);
	return (*env)->NewStringUTF(env, hex);
}

/* file: salt | nonce | ciphertext | tag. encrypt: fills salt, nonce, ciphertext, tag from key.
 * decrypt: key from the ciphertext; returns 0 when the tag does not match (wrong password). */
static int wrap(const char *pw, unsigned char *file, unsigned char *key, int encrypt)
{
	unsigned char kek[KEY_LEN];
	unsigned char *nonce = file + SALT_LEN, *ct = nonce + NONCE_LEN, *tag = ct + KEY_LEN;
	int n, ok;
	if (encrypt && RAND_bytes(file, SALT_LEN + NONCE_LEN) != 1)
		return 0;
	PKCS5_PBKDF2_HMAC(pw, strlen(pw), file, SALT_LEN, KDF_ROUNDS, EVP_sha256(), KEY_LEN, kek);
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	if (encrypt) {
		ok = EVP_EncryptInit_ex(c, EVP_aes_256_gcm(), NULL, kek, nonce)
			&& EVP_EncryptUpdate(c, ct, &n, key, KEY_LEN)
			&& EVP_EncryptFinal_ex(c, ct + n, &n)
			&& EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag);
	} else {
		ok = EVP_DecryptInit_ex(c, EVP_aes_256_gcm(), NULL, kek, nonce)
			&& EVP_DecryptUpdate(c, key, &n, ct, KEY_LEN)
			&& EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag)
			&& EVP_DecryptFinal_ex(c, key + n, &n) > 0;
	}
	EVP_CIPHER_CTX_free(c);
	OPENSSL_cleanse(kek, sizeof kek);
	return ok;
}

/* Wraps the master key (key_lock held) with pw and replaces the key file. */
static int save_key(const char *pw)
{
	unsigned char file[KEY_FILE_LEN];
	char tmp[sizeof key_path + 4];
	if (!wrap(pw, file, master, 1))
		return 0;
	snprintf(tmp, sizeof tmp, "%s.tmp", key_path);
	FILE *f = fopen(tmp, "wb");
	if (!f)
		return 0;
	int ok = fwrite(file, 1, sizeof file, f) == sizeof file;
	ok = fclose(f) == 0 && ok;
	return ok && rename(tmp, key_path) == 0;
}

static const char *get_pw(JNIEnv *env, jstring pw)
{
	if (!pw) {
		throw_new(env, "java/lang/NullPointerException", "password");
		return NULL;
	}
	return (*env)->GetStringUTFChars(env, pw, NULL);
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_data_SettingsManager_nativeInit(JNIEnv *env, jclass cls, jobject ctx)
{
	pthread_mutex_lock(&key_lock);
	if (!files_path(env, ctx, "kyms.key", key_path, sizeof key_path))
		key_path[0] = 0;
	OPENSSL_cleanse(master, KEY_LEN);
	has_master = 0;
	pthread_mutex_unlock(&key_lock);
}

JNIEXPORT jboolean JNICALL Java_it_ixnenex_kyms_data_SettingsManager_nativeHasKey(JNIEnv *env, jclass cls)
{
	struct stat st;
	return key_path[0] && stat(key_path, &st) == 0;
}

JNIEXPORT jstring JNICALL Java_it_ixnenex_kyms_data_SettingsManager_nativeGenerateKey(JNIEnv *env, jclass cls, jstring jpw)
{
	const char *pw = get_pw(env, jpw);
	jstring result = NULL;
	if (!pw)
		return NULL;
	pthread_mutex_lock(&key_lock);
	if (RAND_bytes(master, KEY_LEN) == 1 && save_key(pw)) {
		has_master = 1;
		result = passphrase(env);
	} else {
		has_master = 0;
		OPENSSL_cleanse(master, KEY_LEN);
		throw_new(env, "java/lang/IllegalStateException", "cannot write key file");
	}
	pthread_mutex_unlock(&key_lock);
	(*env)->ReleaseStringUTFChars(env, jpw, pw);
	return result;
}

JNIEXPORT jstring JNICALL Java_it_ixnenex_kyms_data_SettingsManager_nativeAuthenticate(JNIEnv *env, jclass cls, jstring jpw)
{
	unsigned char file[KEY_FILE_LEN + 1], key[KEY_LEN];
	size_t n = 0;
	jstring result = NULL;
	const char *pw = get_pw(env, jpw);
	if (!pw)
		return NULL;
	pthread_mutex_lock(&key_lock);
	FILE *f = key_path[0] ? fopen(key_path, "rb") : NULL;
	if (f) {
		n = fread(file, 1, sizeof file, f);
		fclose(f);
	}
	if (n != KEY_FILE_LEN) {
		throw_new(env, "java/security/InvalidKeyException", f ? "bad key file" : "no key file");
	} else if (wrap(pw, file, key, 0)) {
		memcpy(master, key, KEY_LEN);
		has_master = 1;
		result = passphrase(env);
	}
	OPENSSL_cleanse(key, sizeof key);
	pthread_mutex_unlock(&key_lock);
	(*env)->ReleaseStringUTFChars(env, jpw, pw);
	return result;
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_data_SettingsManager_nativeChangeKeyPassword(JNIEnv *env, jclass cls, jstring jpw)
{
	const char *pw = get_pw(env, jpw);
	if (!pw)
		return;
	pthread_mutex_lock(&key_lock);
	if (!has_master)
		throw_new(env, "java/lang/IllegalStateException", "no key loaded");
	else if (!save_key(pw))
		throw_new(env, "java/lang/IllegalStateException", "cannot write key file");
	pthread_mutex_unlock(&key_lock);
	(*env)->ReleaseStringUTFChars(env, jpw, pw);
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_data_SettingsManager_nativeClearKey(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&key_lock);
	OPENSSL_cleanse(master, KEY_LEN);
	has_master = 0;
	pthread_mutex_unlock(&key_lock);
}

/* Per-file key from the master key and the file's iv; 0 when no key is loaded. */
static int file_key(JNIEnv *env, jbyteArray iv, unsigned char *key)
{
	if (!iv)
		return 0;
	jsize n = (*env)->GetArrayLength(env, iv);
	jbyte *b = (*env)->GetByteArrayElements(env, iv, NULL);
	pthread_mutex_lock(&key_lock);
	int ok = has_master;
	if (ok)
		sha256(master, KEY_LEN, b, n, key);
	pthread_mutex_unlock(&key_lock);
	(*env)->ReleaseByteArrayElements(env, iv, b, JNI_ABORT);
	return ok;
}

/* Sets the CTR cipher to plaintext offset pos. */
static int ctr_init(EVP_CIPHER_CTX *c, const unsigned char *key, const unsigned char *hdr, int64_t pos)
{
	unsigned char ctr[HDR_LEN], skip[16];
	uint64_t blocks = (uint64_t)pos / 16;
	unsigned carry = 0;
	int n;
	for (int i = HDR_LEN - 1; i >= 0; i--) {
		unsigned s = hdr[i] + (unsigned)(blocks & 0xff) + carry;
		ctr[i] = (unsigned char)s;
		carry = s >> 8;
		blocks >>= 8;
	}
	return EVP_EncryptInit_ex(c, EVP_aes_256_ctr(), NULL, key, ctr)
		&& EVP_EncryptUpdate(c, skip, &n, skip, (int)(pos % 16));
}

/* Opens an encrypted file for reading past its header; sets key, hdr and the plaintext length. */
static FILE *open_enc(JNIEnv *env, jbyteArray iv, const char *path, unsigned char *key, unsigned char *hdr, int64_t *len)
{
	struct stat st;
	if (!path || !file_key(env, iv, key))
		return NULL;
	FILE *f = fopen(path, "rb");
	if (f && (fstat(fileno(f), &st) != 0 || fread(hdr, 1, HDR_LEN, f) != HDR_LEN)) {
		fclose(f);
		return NULL;
	}
	if (f)
		*len = st.st_size - HDR_LEN;
	return f;
}

/* Runs the cipher over in..in+n into f in chunks; stops on cancel. */
static int ctr_write(Session *s, EVP_CIPHER_CTX *c, const unsigned char *in, size_t n, FILE *f)
{
	unsigned char buf[CHUNK];
	int len;
	for (size_t done = 0; done < n; done += len) {
		if (s && atomic_load(&s->cancel))
			return 0;
		len = n - done < CHUNK ? (int)(n - done) : CHUNK;
		if (!EVP_EncryptUpdate(c, buf, &len, in + done, len) || fwrite(buf, 1, len, f) != (size_t)len)
			return 0;
	}
	return 1;
}

/* Creates an encrypted file at path with a fresh header and sets c to its start; the mirror of open_enc. */
static FILE *create_enc(JNIEnv *env, jbyteArray iv, const char *path, EVP_CIPHER_CTX *c)
{
	unsigned char key[KEY_LEN], hdr[HDR_LEN];
	FILE *f = NULL;
	if (path && file_key(env, iv, key) && RAND_bytes(hdr, HDR_LEN) == 1 && (f = fopen(path, "wb")) != NULL
			&& (fwrite(hdr, 1, HDR_LEN, f) != HDR_LEN || !ctr_init(c, key, hdr, 0))) {
		fclose(f);
		f = NULL;
	}
	OPENSSL_cleanse(key, sizeof key);
	return f;
}

/* Encrypts n bytes to a new file at path. */
static int write_enc(JNIEnv *env, Session *s, jbyteArray iv, const unsigned char *data, size_t n, const char *path)
{
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	FILE *f = create_enc(env, iv, path, c);
	int ok = f && ctr_write(s, c, data, n, f);
	ok = f && fclose(f) == 0 && ok;
	EVP_CIPHER_CTX_free(c);
	return ok;
}

/* Encrypts the first n bytes of a Java array to a new file at jout. */
static int encrypt_array(JNIEnv *env, Session *s, jbyteArray iv, jbyteArray in, jsize n, jstring jout)
{
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	const char *outp = (*env)->GetStringUTFChars(env, jout, NULL);
	int ok = write_enc(env, s, iv, (unsigned char *)data, (size_t)n, outp);
	(*env)->ReleaseStringUTFChars(env, jout, outp);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	return ok;
}

/* Decrypts a whole file of at most max plaintext bytes into a new buffer (caller frees); NULL on failure. */
static unsigned char *read_enc(JNIEnv *env, Session *s, jbyteArray iv, const char *path, int64_t max, int64_t *len)
{
	unsigned char key[KEY_LEN], hdr[HDR_LEN];
	FILE *f = open_enc(env, iv, path, key, hdr, len);
	if (!f)
		return NULL;
	if (*len > max) {
		fclose(f);
		OPENSSL_cleanse(key, sizeof key);
		return NULL;
	}
	unsigned char *buf = malloc(*len + 1);
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	int ok = buf && ctr_init(c, key, hdr, 0);
	for (int64_t done = 0, n; ok && done < *len; done += n) {
		n = *len - done < CHUNK ? *len - done : CHUNK;
		int out;
		ok = !(s && atomic_load(&s->cancel)) && fread(buf + done, 1, n, f) == (size_t)n
			&& EVP_EncryptUpdate(c, buf + done, &out, buf + done, (int)n);
	}
	fclose(f);
	EVP_CIPHER_CTX_free(c);
	OPENSSL_cleanse(key, sizeof key);
	if (!ok) {
		free(buf);
		return NULL;
	}
	return buf;
}

JNIEXPORT jlong JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeConstructor(JNIEnv *env, jobject thiz)
{
	return (jlong)(intptr_t)calloc(1, sizeof(Session));
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeDestructor(JNIEnv *env, jobject thiz, jlong h)
{
	free((Session *)(intptr_t)h);
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeCancel(JNIEnv *env, jobject thiz, jlong h)
{
	atomic_store(&((Session *)(intptr_t)h)->cancel, 1);
}

JNIEXPORT jboolean JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeCryptFile(JNIEnv *env, jobject thiz, jlong h,
		jbyteArray iv, jstring jin, jstring jout, jboolean encrypt)
{
	Session *s = (Session *)(intptr_t)h;
	unsigned char key[KEY_LEN], hdr[HDR_LEN], buf[CHUNK];
	struct stat st;
	int64_t total = 0, done = 0;
	int ok, last = -1;
	FILE *fi = NULL, *fo = NULL;
	atomic_store(&s->cancel, 0);
	if (!jin || !jout)
		return JNI_FALSE;
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *outp = (*env)->GetStringUTFChars(env, jout, NULL);
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	jmethodID report = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "reportProgressNative", "(I)V");
	if (encrypt) {
		ok = (fi = fopen(in, "rb")) != NULL && fstat(fileno(fi), &st) == 0;
		total = ok ? st.st_size : 0;
		ok = ok && report && (fo = create_enc(env, iv, outp, c)) != NULL;
	} else {
		ok = (fi = open_enc(env, iv, in, key, hdr, &total)) != NULL
			&& report && (fo = fopen(outp, "wb")) != NULL && ctr_init(c, key, hdr, 0);
	}
	while (ok) {
		size_t n = fread(buf, 1, CHUNK, fi);
		if (n == 0) {
			ok = !ferror(fi);
			break;
		}
		ok = ctr_write(s, c, buf, n, fo);
		done += n;
		int pct = total > 0 && done < total ? (int)(done * 100 / total) : 100;
		if (ok && pct != last) {
			(*env)->CallVoidMethod(env, thiz, report, pct);
			ok = !(*env)->ExceptionCheck(env);
			last = pct;
		}
	}
	if (ok && last != 100) {
		(*env)->CallVoidMethod(env, thiz, report, 100);
		ok = !(*env)->ExceptionCheck(env);
	}
	if (fi)
		fclose(fi);
	if (fo)
		ok = fclose(fo) == 0 && ok;
	EVP_CIPHER_CTX_free(c);
	OPENSSL_cleanse(key, sizeof key);
	OPENSSL_cleanse(buf, sizeof buf);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	(*env)->ReleaseStringUTFChars(env, jout, outp);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeEncryptBytesToFile(JNIEnv *env, jobject thiz, jlong h,
		jbyteArray iv, jbyteArray in, jlong n, jstring jout)
{
	Session *s = (Session *)(intptr_t)h;
	atomic_store(&s->cancel, 0);
	if (!in || !jout || n < 0 || n > (*env)->GetArrayLength(env, in))
		return JNI_FALSE;
	return encrypt_array(env, s, iv, in, (jsize)n, jout);
}

JNIEXPORT jboolean JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeDecryptFileToBytes(JNIEnv *env, jobject thiz, jlong h,
		jbyteArray iv, jstring jin, jbyteArray out)
{
	Session *s = (Session *)(intptr_t)h;
	int64_t len = 0;
	atomic_store(&s->cancel, 0);
	if (!jin || !out)
		return JNI_FALSE;
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	unsigned char *buf = read_enc(env, s, iv, in, (*env)->GetArrayLength(env, out), &len);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	int ok = buf != NULL;
	if (ok) {
		(*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (jbyte *)buf);
		jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mDecryptedSize", "I");
		if (f)
			(*env)->SetIntField(env, thiz, f, (jint)len);
		ok = f != NULL;
	}
	if (buf) {
		OPENSSL_cleanse(buf, len);
		free(buf);
	}
	return ok;
}

JNIEXPORT jstring JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeDecryptFileToString(JNIEnv *env, jobject thiz, jlong h,
		jbyteArray iv, jstring jin)
{
	int64_t len = 0;
	jstring result = NULL;
	if (!jin)
		return NULL;
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	unsigned char *buf = read_enc(env, NULL, iv, in, INT32_MAX, &len);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	if (!buf)
		return NULL;
	/* new String(bytes, "UTF-8"): NewStringUTF takes modified UTF-8 only */
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
	if (bytes) {
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (jbyte *)buf);
		result = (*env)->NewObject(env, sc, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
	}
	OPENSSL_cleanse(buf, len);
	free(buf);
	return result;
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_crypto_CryptoSession_nativeEncryptStringToFile(JNIEnv *env, jobject thiz, jlong h,
		jbyteArray iv, jstring str, jstring jout)
{
	if (!str || !jout) {
		throw_new(env, "java/lang/NullPointerException", NULL);
		return;
	}
	jmethodID get = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, str, get, (*env)->NewStringUTF(env, "UTF-8"));
	if (!bytes || (*env)->ExceptionCheck(env))
		return;
	if (!encrypt_array(env, NULL, iv, bytes, (*env)->GetArrayLength(env, bytes), jout))
		throw_new(env, "java/lang/IllegalStateException", "cannot encrypt to file");
}

JNIEXPORT jbyteArray JNICALL Java_it_ixnenex_kyms_crypto_CryptoUtils_generateRandomIV(JNIEnv *env, jclass cls)
{
	unsigned char iv[16];
	if (RAND_bytes(iv, sizeof iv) != 1)
		return NULL;
	jbyteArray a = (*env)->NewByteArray(env, sizeof iv);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, sizeof iv, (jbyte *)iv);
	return a;
}

/* A stream on a missing or unreadable file is handle 0, which reads as empty. */
JNIEXPORT jlong JNICALL Java_it_ixnenex_kyms_crypto_DecryptInputStream_nativeConstructor(JNIEnv *env, jclass cls,
		jbyteArray iv, jstring jin)
{
	Stream *st = calloc(1, sizeof(Stream));
	if (!st || !jin) {
		free(st);
		return 0;
	}
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	st->f = open_enc(env, iv, in, st->key, st->hdr, &st->len);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	if (st->f && (st->ctx = EVP_CIPHER_CTX_new()) && ctr_init(st->ctx, st->key, st->hdr, 0))
		return (jlong)(intptr_t)st;
	if (st->f)
		fclose(st->f);
	EVP_CIPHER_CTX_free(st->ctx);
	OPENSSL_cleanse(st, sizeof(Stream));
	free(st);
	return 0;
}

/* Moves the stream to plaintext offset pos. */
static int stream_seek(Stream *st, int64_t pos)
{
	st->pos = pos;
	return fseeko(st->f, HDR_LEN + pos, SEEK_SET) == 0 && ctr_init(st->ctx, st->key, st->hdr, pos);
}

JNIEXPORT jint JNICALL Java_it_ixnenex_kyms_crypto_DecryptInputStream_nativeRead(JNIEnv *env, jclass cls, jlong h,
		jbyteArray out, jint off, jint len)
{
	Stream *st = (Stream *)(intptr_t)h;
	unsigned char buf[CHUNK];
	int n;
	if (len <= 0)
		return 0;
	if (!st || st->pos >= st->len)
		return -1;
	if (len > CHUNK)
		len = CHUNK;
	if (len > st->len - st->pos)
		len = (jint)(st->len - st->pos);
	n = (int)fread(buf, 1, len, st->f);
	if (n <= 0 || !EVP_EncryptUpdate(st->ctx, buf, &n, buf, n))
		return -1;
	(*env)->SetByteArrayRegion(env, out, off, n, (jbyte *)buf);
	st->pos += n;
	OPENSSL_cleanse(buf, n);
	return n;
}

JNIEXPORT jlong JNICALL Java_it_ixnenex_kyms_crypto_DecryptInputStream_nativeSkip(JNIEnv *env, jclass cls, jlong h, jlong n)
{
	Stream *st = (Stream *)(intptr_t)h;
	if (!st || n <= 0)
		return 0;
	if (n > st->len - st->pos)
		n = st->len - st->pos;
	return stream_seek(st, st->pos + n) ? n : 0;
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_crypto_DecryptInputStream_nativeReset(JNIEnv *env, jclass cls, jlong h)
{
	if (h)
		stream_seek((Stream *)(intptr_t)h, 0);
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_crypto_DecryptInputStream_nativeClose(JNIEnv *env, jclass cls, jlong h)
{
	Stream *st = (Stream *)(intptr_t)h;
	if (!st)
		return;
	fclose(st->f);
	EVP_CIPHER_CTX_free(st->ctx);
	OPENSSL_cleanse(st, sizeof(Stream));
	free(st);
}

/* Licence status: a number in a small file in the files dir, def when none is stored. */
static jint read_status(JNIEnv *env, jobject ctx, const char *name, jint def)
{
	char path[4096];
	int v;
	FILE *f = files_path(env, ctx, name, path, sizeof path) ? fopen(path, "r") : NULL;
	if (!f)
		return def;
	if (fscanf(f, "%d", &v) != 1)
		v = def;
	fclose(f);
	return v;
}

static void write_status(JNIEnv *env, jobject ctx, const char *name, jint v)
{
	char path[4096];
	FILE *f = files_path(env, ctx, name, path, sizeof path) ? fopen(path, "w") : NULL;
	if (f) {
		fprintf(f, "%d\n", (int)v);
		fclose(f);
	}
}

JNIEXPORT jint JNICALL Java_it_ixnenex_kyms_app_MainActivity_gas(JNIEnv *env, jobject thiz)
{
	return read_status(env, thiz, "licence_a", 1);
}

JNIEXPORT jint JNICALL Java_it_ixnenex_kyms_app_MainActivity_gbs(JNIEnv *env, jobject thiz)
{
	return read_status(env, thiz, "licence_b", 0);
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_app_MainActivity_sas(JNIEnv *env, jobject thiz, jint a)
{
	write_status(env, thiz, "licence_a", a);
}

JNIEXPORT void JNICALL Java_it_ixnenex_kyms_app_MainActivity_sbs(JNIEnv *env, jobject thiz, jint b)
{
	write_status(env, thiz, "licence_b", b);
}
