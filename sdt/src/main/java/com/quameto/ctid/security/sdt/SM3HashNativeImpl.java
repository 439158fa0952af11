/*
 * Computes SM3 digests through native methods. The constructor calls NativeTest, so if the native
 * code is not linked, construction fails with UnsatisfiedLinkError. SM3_Once passes its arguments
 * straight to the native routine and returns that routine's status.
 */
package com.quameto.ctid.security.sdt;

public class SM3HashNativeImpl implements SM3Hash
{
    private int IV[] = new int[32/4];
    private byte[] ctxm = new byte[64];
    private int len = 0;

    public SM3HashNativeImpl()
    {
        NativeTest();
    }

    public void SM3_Init()
    {
        IV[0] = 0x7380166F;
        IV[1] = 0x4914B2B9;
        IV[2] = 0x172442D7;
        IV[3] = 0xDA8A0600;
        IV[4] = 0xA96F30BC;
        IV[5] = 0x163138AA;
        IV[6] = 0xE38DEE4D;
        IV[7] = 0xB0FB0E4E;

        len = 0;
    }

    /**
     *	对一块待计算的数据做sm3运算,返回结果
     */
    public int SM3_Once( byte[] message, int message_len, byte[] hash,
                            int hash_len)
    {
        return SM3_Once_Native(message, message_len, hash, hash_len);
    }

    public int SM3_Update(byte[] message, int message_len) {
        return -1;
    }

    public int SM3_Final(byte[] output, int output_off,
                            int output_len)
    {
        return -1;
    }

    private native int SM3_Once_Native(byte[] message, int message_len, byte[] hash, int hash_len);

    private native int SM3_SM2_Once_Native(byte[] message, int message_len,
                                           byte[] pubkey, byte[] hash);

    /**
     * Allocates the 32-byte SM3 result and passes e, len and pk to SM3_SM2_Once_Native; the native
     * status is dropped, so the buffer is returned whatever it reports.
     */
    public byte [] genPHash(byte[] pk, byte[] e, int len) {
        byte [] hash = new byte[32];
        SM3_SM2_Once_Native(e, len, pk, hash);
        return hash;
    }

    private native int NativeTest();

}
