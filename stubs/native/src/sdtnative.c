/*
 * Stand-in for the native library behind SM3HashNativeImpl and SMSyntaxParser (stubs/native),
 * built on OpenSSL's libcrypto. A caller loads it with System.loadLibrary("sdtnative").
 */
#include <jni.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>

static const unsigned char DEFAULT_ID[] = "1234567812345678";

/* Adds the 32-byte big-endian encoding of v to the digest. */
static int digest_bn32(EVP_MD_CTX *ctx, const BIGNUM *v)
{
    unsigned char buf[32];
    return BN_bn2binpad(v, buf, 32) == 32 && EVP_DigestUpdate(ctx, buf, 32);
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || x || y) for the 64-byte public key x || y. */
static int sm2_z(const unsigned char *pubkey, unsigned char *z)
{
    int ok = 0;
    EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
    BN_CTX *bn = BN_CTX_new();
    BIGNUM *p = BN_new(), *a = BN_new(), *b = BN_new(), *gx = BN_new(), *gy = BN_new();
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char entl[2] = {0, (sizeof(DEFAULT_ID) - 1) * 8};

    if (group && bn && p && a && b && gx && gy && ctx
        && EC_GROUP_get_curve(group, p, a, b, bn)
        && EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), gx, gy, bn)
        && EVP_DigestInit_ex(ctx, EVP_sm3(), NULL)
        && EVP_DigestUpdate(ctx, entl, 2)
        && EVP_DigestUpdate(ctx, DEFAULT_ID, sizeof(DEFAULT_ID) - 1)
        && digest_bn32(ctx, a) && digest_bn32(ctx, b) && digest_bn32(ctx, gx) && digest_bn32(ctx, gy)
        && EVP_DigestUpdate(ctx, pubkey, 64)
        && EVP_DigestFinal_ex(ctx, z, NULL))
        ok = 1;

    EVP_MD_CTX_free(ctx);
    BN_free(p); BN_free(a); BN_free(b); BN_free(gx); BN_free(gy);
    BN_CTX_free(bn);
    EC_GROUP_free(group);
    return ok;
}

/* SM3 of prefix (when not NULL, 32 bytes) then message[0..len) into out. */
static int sm3(const unsigned char *prefix, const unsigned char *message, size_t len, unsigned char *out)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = ctx && EVP_DigestInit_ex(ctx, EVP_sm3(), NULL)
        && (prefix == NULL || EVP_DigestUpdate(ctx, prefix, 32))
        && EVP_DigestUpdate(ctx, message, len)
        && EVP_DigestFinal_ex(ctx, out, NULL);
    EVP_MD_CTX_free(ctx);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_quameto_ctid_security_sdt_SM3HashNativeImpl_NativeTest(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quameto_ctid_security_sdt_SM3HashNativeImpl_SM3_1Once_1Native(
    JNIEnv *env, jobject self, jbyteArray message, jint len, jbyteArray hash, jint hash_len)
{
    unsigned char out[32];
    jbyte *in = (*env)->GetByteArrayElements(env, message, NULL);
    int ok = sm3(NULL, (unsigned char *) in, (size_t) len, out);
    (*env)->ReleaseByteArrayElements(env, message, in, JNI_ABORT);
    if (!ok)
        return -1;
    (*env)->SetByteArrayRegion(env, hash, 0, hash_len < 32 ? hash_len : 32, (jbyte *) out);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quameto_ctid_security_sdt_SM3HashNativeImpl_SM3_1SM2_1Once_1Native(
    JNIEnv *env, jobject self, jbyteArray message, jint len, jbyteArray pubkey, jbyteArray hash)
{
    unsigned char key[64], z[32], out[32];
    jbyte *in;
    int ok;

    (*env)->GetByteArrayRegion(env, pubkey, 0, 64, (jbyte *) key);
    if ((*env)->ExceptionCheck(env) || !sm2_z(key, z))
        return -1;
    in = (*env)->GetByteArrayElements(env, message, NULL);
    ok = sm3(z, (unsigned char *) in, (size_t) len, out);
    (*env)->ReleaseByteArrayElements(env, message, in, JNI_ABORT);
    if (!ok)
        return -1;
    (*env)->SetByteArrayRegion(env, hash, 0, 32, (jbyte *) out);
    return 0;
}

/* The subject CN (UTF-8) of the signer's certificate in a DER PKCS#7 SignedData; empty when none. */
JNIEXPORT jbyteArray JNICALL Java_com_quameto_ctid_security_sdt_SMSyntaxParser_getCNFromP7SignByASN1C(
    JNIEnv *env, jobject self, jbyteArray p7)
{
    jsize len = (*env)->GetArrayLength(env, p7);
    jbyte *der = (*env)->GetByteArrayElements(env, p7, NULL);
    const unsigned char *cursor = (const unsigned char *) der;
    PKCS7 *pkcs7 = d2i_PKCS7(NULL, &cursor, len);
    STACK_OF(X509) *signers = pkcs7 ? PKCS7_get0_signers(pkcs7, NULL, 0) : NULL;
    unsigned char *cn = NULL;
    int cn_len = 0;
    jbyteArray result;

    if (signers && sk_X509_num(signers) > 0) {
        X509_NAME *subject = X509_get_subject_name(sk_X509_value(signers, 0));
        int i = X509_NAME_get_index_by_NID(subject, NID_commonName, -1);
        if (i >= 0)
            cn_len = ASN1_STRING_to_UTF8(&cn, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(subject, i)));
    }
    if (cn_len < 0)
        cn_len = 0;
    result = (*env)->NewByteArray(env, cn_len);
    if (result && cn_len > 0)
        (*env)->SetByteArrayRegion(env, result, 0, cn_len, (jbyte *) cn);

    OPENSSL_free(cn);
    sk_X509_free(signers);
    PKCS7_free(pkcs7);
    (*env)->ReleaseByteArrayElements(env, p7, der, JNI_ABORT);
    return result;
}
