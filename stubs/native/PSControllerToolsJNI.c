/*
 * Stand-in for the vendor's native library behind the native methods of
 * de.solmevex.pscommon.tools.PSControllerTools (libPSControllerToolsJNI[64].so).
 * It does the hashing (SHA-256) and AES work through the JDK's own MessageDigest and Cipher,
 * hex conversion, host key handling, IPv4/IPv6 address canonicalisation, and a plain RFC 1350
 * TFTP client (octet mode, port 69) that also carries the "secure" TFTP calls.
 * No state is kept between calls, so it is thread-safe.
 */
#define _GNU_SOURCE
#include <jni.h>
#if __has_include("de_solmevex_pscommon_tools_PSControllerTools.h")
#include "de_solmevex_pscommon_tools_PSControllerTools.h"
#endif
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_de_solmevex_pscommon_tools_PSControllerTools_##name
#define PKG "de/solmevex/pscommon/tools/"
#define KEY_LEN 65	/* flag char + 64 hex chars */
#define TFTP_BLK 512
#define TFTP_TIMEOUT_MS 5000
#define TFTP_RESENDS 5

static void throwEx(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c) (*env)->ThrowNew(env, c, msg);
}

/* Copies a Java byte array (null gives length 0) into malloc'ed memory. */
static unsigned char *getbytes(JNIEnv *env, jbyteArray a, jsize *n)
{
	*n = a ? (*env)->GetArrayLength(env, a) : 0;
	unsigned char *p = malloc(*n + 1);
	if (p && a) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) p);
	return p;
}

static jbyteArray newbytes(JNIEnv *env, const void *p, size_t n)
{
	jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
	if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
	return a;
}

/* UTF-8 of UTF-16 text, as Java encodes it (a lone surrogate gives '?'); o holds 3 * n bytes. */
static size_t utf8(const jchar *s, jsize n, unsigned char *o)
{
	size_t k = 0;
	for (jsize i = 0; i < n; i++) {
		unsigned c = s[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000) {
			c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
			o[k++] = 0xF0 | c >> 18;
			o[k++] = 0x80 | (c >> 12 & 0x3F);
			o[k++] = 0x80 | (c >> 6 & 0x3F);
		} else if (c >= 0xD800 && c < 0xE000) {
			o[k++] = '?';
			continue;
		} else if (c < 0x80) {
			o[k++] = c;
			continue;
		} else if (c < 0x800) {
			o[k++] = 0xC0 | c >> 6;
		} else {
			o[k++] = 0xE0 | c >> 12;
			o[k++] = 0x80 | (c >> 6 & 0x3F);
		}
		o[k++] = 0x80 | (c & 0x3F);
	}
	return k;
}

/* UTF-8 of a Java string in malloc'ed memory. */
static unsigned char *strutf8(JNIEnv *env, jstring s, size_t *n)
{
	jsize len = (*env)->GetStringLength(env, s);
	unsigned char *o = malloc(3 * (size_t) len + 1);
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	*n = (o && c) ? utf8(c, len, o) : 0;
	if (c) (*env)->ReleaseStringChars(env, s, c);
	return o;
}

/* SHA-256 over the concatenation of up to three byte ranges, by java.security.MessageDigest. */
static jbyteArray sha256(JNIEnv *env, const void *a, size_t an, const void *b, size_t bn, const void *c, size_t cn)
{
	jbyteArray in = (*env)->NewByteArray(env, (jsize) (an + bn + cn));
	if (!in) return NULL;
	(*env)->SetByteArrayRegion(env, in, 0, (jsize) an, a);
	(*env)->SetByteArrayRegion(env, in, (jsize) an, (jsize) bn, b);
	(*env)->SetByteArrayRegion(env, in, (jsize) (an + bn), (jsize) cn, c);
	jclass mc = (*env)->FindClass(env, "java/security/MessageDigest");
	jobject md = (*env)->CallStaticObjectMethod(env, mc,
			(*env)->GetStaticMethodID(env, mc, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
			(*env)->NewStringUTF(env, "SHA-256"));
	if ((*env)->ExceptionCheck(env)) return NULL;
	jbyteArray r = (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, mc, "digest", "([B)[B"), in);
	return (*env)->ExceptionCheck(env) ? NULL : r;
}

/* One javax.crypto.Cipher pass (mode 1 encrypt, 2 decrypt); any failure gives null. */
static jbyteArray aes(JNIEnv *env, const char *transform, jint mode, jbyteArray key, int iv, jbyteArray data)
{
	jclass cc = (*env)->FindClass(env, "javax/crypto/Cipher");
	jclass kc = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
	jclass ic = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
	jobject c = (*env)->CallStaticObjectMethod(env, cc,
			(*env)->GetStaticMethodID(env, cc, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
			(*env)->NewStringUTF(env, transform));
	if ((*env)->ExceptionCheck(env)) goto fail;
	jobject k = (*env)->NewObject(env, kc, (*env)->GetMethodID(env, kc, "<init>", "([BLjava/lang/String;)V"),
			key, (*env)->NewStringUTF(env, "AES"));
	if ((*env)->ExceptionCheck(env)) goto fail;
	if (iv) {
		jobject p = (*env)->NewObject(env, ic, (*env)->GetMethodID(env, ic, "<init>", "([B)V"),
				(*env)->NewByteArray(env, 16));
		(*env)->CallVoidMethod(env, c, (*env)->GetMethodID(env, cc, "init",
				"(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V"), mode, k, p);
	} else {
		(*env)->CallVoidMethod(env, c, (*env)->GetMethodID(env, cc, "init", "(ILjava/security/Key;)V"), mode, k);
	}
	if ((*env)->ExceptionCheck(env)) goto fail;
	jbyteArray r = (*env)->CallObjectMethod(env, c, (*env)->GetMethodID(env, cc, "doFinal", "([B)[B"), data);
	if (!(*env)->ExceptionCheck(env)) return r;
fail:
	(*env)->ExceptionClear(env);
	return NULL;
}

static jbyteArray standinKey(JNIEnv *env)
{
	return newbytes(env, "standin-key-0001", 16);
}

static void tohex(const unsigned char *p, size_t n, char *o)
{
	for (size_t i = 0; i < n; i++) {
		o[2 * i] = "0123456789ABCDEF"[p[i] >> 4];
		o[2 * i + 1] = "0123456789ABCDEF"[p[i] & 15];
	}
}

static int hexval(int c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	return -1;
}

static int keyValid(const unsigned char *k, jsize n)
{
	if (n != KEY_LEN || (k[0] != 'E' && k[0] != 'P')) return 0;
	for (int i = 1; i < KEY_LEN; i++)
		if (hexval(k[i]) < 0 || (k[i] >= 'a' && k[i] <= 'f')) return 0;
	return 1;
}

/* A key: 'E' or 'P', then the 32-byte digest as uppercase hex. */
static jbyteArray makeKey(JNIEnv *env, jboolean enc, jbyteArray digest)
{
	unsigned char d[32];
	char k[KEY_LEN];
	if (!digest) return NULL;
	(*env)->GetByteArrayRegion(env, digest, 0, 32, (jbyte *) d);
	k[0] = enc ? 'E' : 'P';
	tohex(d, 32, k + 1);
	return newbytes(env, k, KEY_LEN);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jbyteArray JNICALL FN(_1getCID)(JNIEnv *env, jclass cls, jbyteArray otid, jbyteArray pw, jstring serial)
{
	if (!otid || !pw) {
		throwEx(env, PKG "PSControllerConfigException", "getCID: one-time id or password missing");
		return NULL;
	}
	jsize on, pn;
	size_t sn = 0;
	unsigned char *o = getbytes(env, otid, &on), *p = getbytes(env, pw, &pn);
	unsigned char *s = serial ? strutf8(env, serial, &sn) : NULL;
	jbyteArray r = (o && p) ? sha256(env, o, on, p, pn, s, sn) : NULL;
	free(o);
	free(p);
	free(s);
	return r;
}

JNIEXPORT jbyteArray JNICALL FN(getHash)(JNIEnv *env, jclass cls, jcharArray buf)
{
	if (!buf) return NULL;
	jsize n = (*env)->GetArrayLength(env, buf);
	jchar *c = malloc(n * sizeof(jchar) + 1);
	unsigned char *u = malloc(3 * (size_t) n + 1);
	jbyteArray r = NULL;
	if (c && u) {
		(*env)->GetCharArrayRegion(env, buf, 0, n, c);
		size_t un = utf8(c, n, u);
		r = sha256(env, u, un, NULL, 0, NULL, 0);
		memset(u, 0, un);
		memset(c, 0, n * sizeof(jchar));
	}
	free(c);
	free(u);
	return r;
}

JNIEXPORT jboolean JNICALL FN(keyIsValid)(JNIEnv *env, jclass cls, jbyteArray secret)
{
	jsize n;
	unsigned char *k = getbytes(env, secret, &n);
	jboolean r = k && secret && keyValid(k, n);
	free(k);
	return r;
}

JNIEXPORT jboolean JNICALL FN(cryptActiv)(JNIEnv *env, jclass cls, jbyteArray secret)
{
	jbyte f = 0;
	if (secret && (*env)->GetArrayLength(env, secret) > 0) (*env)->GetByteArrayRegion(env, secret, 0, 1, &f);
	return f == 'E';
}

JNIEXPORT jbyteArray JNICALL FN(keyCreate)(JNIEnv *env, jclass cls, jboolean enc, jstring passphrase)
{
	jbyteArray d = NULL;
	if (passphrase) {
		size_t n;
		unsigned char *u = strutf8(env, passphrase, &n);
		if (u) d = sha256(env, u, n, NULL, 0, NULL, 0);
		free(u);
	} else {
		unsigned char rnd[16];
		if (getrandom(rnd, sizeof rnd, 0) == sizeof rnd) d = sha256(env, rnd, sizeof rnd, NULL, 0, NULL, 0);
	}
	return makeKey(env, enc, d);
}

JNIEXPORT jbyteArray JNICALL FN(keyModify)(JNIEnv *env, jclass cls, jboolean enc, jbyteArray secret)
{
	jsize n;
	unsigned char *k = getbytes(env, secret, &n);
	jbyteArray r = NULL;
	if (k && secret && keyValid(k, n)) {
		k[0] = enc ? 'E' : 'P';
		r = newbytes(env, k, KEY_LEN);
	}
	free(k);
	return r;
}

JNIEXPORT jbyteArray JNICALL FN(Hex2Bytes)(JNIEnv *env, jclass cls, jbyteArray arg)
{
	if (!arg) return NULL;
	jsize n;
	unsigned char *h = getbytes(env, arg, &n);
	jbyteArray r = NULL;
	if (!h) return NULL;
	if (n % 2) {
		throwEx(env, "java/lang/NumberFormatException", "odd number of hex digits");
	} else {
		for (jsize i = 0; i < n; i += 2) {
			int hi = hexval(h[i]), lo = hexval(h[i + 1]);
			if (hi < 0 || lo < 0) {
				throwEx(env, "java/lang/NumberFormatException", "not a hex digit");
				free(h);
				return NULL;
			}
			h[i / 2] = hi << 4 | lo;
		}
		r = newbytes(env, h, n / 2);
	}
	free(h);
	return r;
}

JNIEXPORT jbyteArray JNICALL FN(Bytes2Hex)(JNIEnv *env, jclass cls, jbyteArray arg)
{
	if (!arg) return NULL;
	jsize n;
	unsigned char *b = getbytes(env, arg, &n);
	char *h = malloc(2 * (size_t) n + 1);
	jbyteArray r = NULL;
	if (b && h) {
		tohex(b, n, h);
		r = newbytes(env, h, 2 * (size_t) n);
	}
	free(b);
	free(h);
	return r;
}

JNIEXPORT jbyteArray JNICALL FN(_1Encrypt___3B)(JNIEnv *env, jclass cls, jbyteArray arg)
{
	return arg ? aes(env, "AES/CBC/PKCS5Padding", 1, standinKey(env), 1, arg) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(_1Decrypt___3B)(JNIEnv *env, jclass cls, jbyteArray arg)
{
	if (!arg || (*env)->GetArrayLength(env, arg) == 0) return NULL;
	return aes(env, "AES/CBC/PKCS5Padding", 2, standinKey(env), 1, arg);
}

JNIEXPORT jbyteArray JNICALL FN(_1AesEncrypt)(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray block)
{
	if (!key || !block || (*env)->GetArrayLength(env, key) != 16 || (*env)->GetArrayLength(env, block) != 16)
		return NULL;
	return aes(env, "AES/ECB/NoPadding", 1, key, 0, block);
}

/* inet_pton then inet_ntop; for IPv6 a "%scope" suffix is kept as given. */
static jstring trim(JNIEnv *env, jstring s, int af)
{
	char buf[INET6_ADDRSTRLEN + 64], out[INET6_ADDRSTRLEN], *scope = NULL;
	unsigned char a[16];
	jstring r = NULL;
	if (s) {
		jsize n = (*env)->GetStringUTFLength(env, s);
		if (n > 0 && n < (jsize) sizeof buf) {
			(*env)->GetStringUTFRegion(env, s, 0, (*env)->GetStringLength(env, s), buf);
			buf[n] = 0;
			if (af == AF_INET6 && (scope = strchr(buf, '%')) != NULL) *scope++ = 0;
			if ((!scope || *scope) && inet_pton(af, buf, a) == 1 && inet_ntop(af, a, out, sizeof out)) {
				if (scope) snprintf(buf, sizeof buf, "%s%%%s", out, scope);
				r = (*env)->NewStringUTF(env, scope ? buf : out);
			}
		}
	}
	if (!r && !(*env)->ExceptionCheck(env))
		throwEx(env, "java/net/UnknownHostException", s ? "invalid address" : "no address");
	return r;
}

JNIEXPORT jstring JNICALL FN(ipv4Trim)(JNIEnv *env, jclass cls, jstring s)
{
	return trim(env, s, AF_INET);
}

JNIEXPORT jstring JNICALL FN(ipv6Trim)(JNIEnv *env, jclass cls, jstring s)
{
	return trim(env, s, AF_INET6);
}

static long long nowms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/*
 * RFC 1350 transfer in octet mode. Writes out[0..outlen) when in is NULL, else reads into *in.
 * Returns 0, or -1 with the reason in err.
 */
static int tftp(const char *host, const char *file, const unsigned char *out, size_t outlen,
		unsigned char **in, size_t *inlen, char *err, size_t errlen)
{
	struct addrinfo hints, *ai;
	struct sockaddr_storage peer, from;
	socklen_t peerlen = 0, fromlen;
	unsigned char pkt[4 + TFTP_BLK], rb[4 + TFTP_BLK];
	size_t plen, fl = strlen(file), off = 0, cap = 0;
	unsigned short blk = in ? 1 : 0;	/* the DATA (read) or ACK (write) block awaited */
	int rc = -1, tries = 0, last = 0, s;

	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_DGRAM;
	hints.ai_flags = AI_NUMERICSERV;
	if (fl > TFTP_BLK - 10) {
		snprintf(err, errlen, "file name too long");
		return -1;
	}
	if ((s = getaddrinfo(host, "69", &hints, &ai)) != 0) {
		snprintf(err, errlen, "%s: %s", host, gai_strerror(s));
		return -1;
	}
	if ((s = socket(ai->ai_family, SOCK_DGRAM, 0)) < 0) {
		snprintf(err, errlen, "socket: %m");
		freeaddrinfo(ai);
		return -1;
	}
	pkt[0] = 0;
	pkt[1] = in ? 1 : 2;	/* RRQ : WRQ */
	memcpy(pkt + 2, file, fl + 1);
	memcpy(pkt + 3 + fl, "octet", 6);
	plen = fl + 9;
	for (;;) {
		if (sendto(s, pkt, plen, 0, peerlen ? (struct sockaddr *) &peer : ai->ai_addr,
				peerlen ? peerlen : ai->ai_addrlen) < 0) {
			snprintf(err, errlen, "send to %s: %m", host);
			break;
		}
		if (in && last) {	/* final ACK sent */
			rc = 0;
			break;
		}
		long long deadline = nowms() + TFTP_TIMEOUT_MS;
		int next = 0;
		while (!next) {
			struct pollfd pfd = { s, POLLIN, 0 };
			long long left = deadline - nowms();
			int p = left > 0 ? poll(&pfd, 1, (int) left) : 0;
			if (p < 0 && errno == EINTR) continue;
			if (p < 0) {
				snprintf(err, errlen, "poll: %m");
				goto done;
			}
			if (p == 0) {
				if (++tries > TFTP_RESENDS) {
					snprintf(err, errlen, "timeout talking to %s", host);
					goto done;
				}
				break;	/* resend the last packet */
			}
			fromlen = sizeof from;
			ssize_t n = recvfrom(s, rb, sizeof rb, 0, (struct sockaddr *) &from, &fromlen);
			if (n < 4) continue;
			if (!peerlen) {
				memcpy(&peer, &from, fromlen);	/* the server's transfer id */
				peerlen = fromlen;
			} else if (fromlen != peerlen || memcmp(&from, &peer, fromlen)) {
				static const unsigned char tid[] = "\0\5\0\5unknown transfer ID";
				sendto(s, tid, sizeof tid, 0, (struct sockaddr *) &from, fromlen);
				continue;
			}
			unsigned op = rb[0] << 8 | rb[1], num = rb[2] << 8 | rb[3];
			if (op == 5) {
				snprintf(err, errlen, "TFTP error %u from %s: %.*s", num, host, (int) strnlen((char *) rb + 4, n - 4), (char *) rb + 4);
				goto done;
			}
			if (in && op == 3 && num == blk) {
				size_t dn = n - 4;
				if (*inlen + dn > cap) {
					unsigned char *nb = realloc(*in, cap = 2 * cap + TFTP_BLK);
					if (!nb) {
						snprintf(err, errlen, "out of memory");
						goto done;
					}
					*in = nb;
				}
				memcpy(*in + *inlen, rb + 4, dn);
				*inlen += dn;
				last = dn < TFTP_BLK;
				next = 1;
			} else if (in && op == 3 && num == (unsigned short) (blk - 1)) {
				break;	/* our ACK was lost: send it again */
			} else if (!in && op == 4 && num == blk) {
				if (last) {
					rc = 0;
					goto done;
				}
				size_t dn = outlen - off < TFTP_BLK ? outlen - off : TFTP_BLK;
				memcpy(pkt + 4, out + off, dn);
				off += dn;
				plen = 4 + dn;
				last = dn < TFTP_BLK;
				next = 1;
			}
		}
		if (next) {	/* new packet: ACK of a read block or the next DATA block */
			pkt[0] = 0;
			pkt[1] = in ? 4 : 3;
			pkt[2] = (in ? blk : blk + 1) >> 8;
			pkt[3] = (in ? blk : blk + 1) & 0xFF;
			if (in) plen = 4;
			blk++;
			tries = 0;
		}
	}
done:
	close(s);
	freeaddrinfo(ai);
	return rc;
}

static jbyteArray xfer(JNIEnv *env, jstring jaddr, jstring jfile, jbyteArray data, int wr)
{
	const char *cls = wr ? PKG "PSControllerConfigWriteException" : PKG "PSControllerConfigReadException";
	char err[700], msg[1400];
	unsigned char *in = NULL, *out = NULL;
	size_t inlen = 0;
	jsize outlen = 0;
	jbyteArray r = NULL;

	if (!jaddr || !jfile || (wr && !data)) {
		throwEx(env, cls, "TFTP: address, file name or data missing");
		return NULL;
	}
	const char *addr = (*env)->GetStringUTFChars(env, jaddr, NULL);
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	if (wr) out = getbytes(env, data, &outlen);
	if (!addr || !file || (wr && !out)) {
		snprintf(err, sizeof err, "out of memory");
	} else if (tftp(addr, file, out, outlen, wr ? NULL : &in, &inlen, err, sizeof err) == 0) {
		if (!wr) r = newbytes(env, in, inlen);
		err[0] = 0;
	}
	if (err[0] && !(*env)->ExceptionCheck(env)) {
		snprintf(msg, sizeof msg, "TFTP %s %s: %s", wr ? "write" : "read", file ? file : "", err);
		throwEx(env, cls, msg);
	}
	if (addr) (*env)->ReleaseStringUTFChars(env, jaddr, addr);
	if (file) (*env)->ReleaseStringUTFChars(env, jfile, file);
	free(in);
	free(out);
	return r;
}

JNIEXPORT jbyteArray JNICALL FN(tftpRecv)(JNIEnv *env, jclass cls, jstring addr, jstring file)
{
	return xfer(env, addr, file, NULL, 0);
}

JNIEXPORT void JNICALL FN(tftpSend)(JNIEnv *env, jclass cls, jstring addr, jstring file, jbyteArray content)
{
	xfer(env, addr, file, content, 1);
}

/* The secure variant is carried as plain TFTP; the flags change nothing. */
JNIEXPORT jbyteArray JNICALL FN(stftpRecv)(JNIEnv *env, jclass cls, jboolean ipv6, jboolean large, jboolean enc,
		jstring addr, jstring file)
{
	return xfer(env, addr, file, NULL, 0);
}

JNIEXPORT void JNICALL FN(stftpSend)(JNIEnv *env, jclass cls, jboolean ipv6, jboolean large, jboolean enc,
		jstring addr, jstring file, jbyteArray content)
{
	xfer(env, addr, file, content, 1);
}
