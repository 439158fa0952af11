package com.quameto.ctid.security.sdt;

/**
 * 使用SM3算法进行摘要计算操作接口。
 */
public interface SM3Hash
{
    /**
     * SM3-HASH init阶段
     */
    void SM3_Init();

    /**
     * SM3-HASH update阶段
     * @param message
     * @param message_len
     * @return
     */
    int SM3_Update(byte[] message, int message_len);

    /**
     * SM3-HASH final阶段，并返回摘要结果
     * @param output
     * @param output_off
     * @param output_len
     * @return
     */
    int SM3_Final(byte[] output, int output_off, int output_len);

    /**
     *	初始化；
     *  对一块待计算的数据做hash计算(SM3),返回结果
     * @param message
     * @param message_len
     * @param output
     * @param output_len
     * @return
     */
     int SM3_Once( byte[] message, int message_len, byte[] output,
             int output_len);
}
