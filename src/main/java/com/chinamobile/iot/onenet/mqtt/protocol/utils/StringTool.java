/*
 * Byte helpers for framing packets. One produces the MQTT variable-length remaining length, one
 * concatenates arrays in order, and one produces a length-prefixed string encoding identical to
 * DataOutputStream.writeUTF. The last lets sizes be counted without a stream.
 */
package com.chinamobile.iot.onenet.mqtt.protocol.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 报文编码用的字节工具
 */
public class StringTool {

    /**
     * 将剩余长度编码成MQTT的变长字节
     *
     * 每个字节低7位存放数值，最高位表示后面还有字节，共1到4个字节
     *
     * @param length 剩余长度
     * @return byte[] 编码结果
     */
    public static byte[] length2Bytes(int length)
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        do
        {
            // For 205, the first pass gives digit 77 with 1 left over, so 77|0x80 = 0xCD is
            // written. The second pass gives 1 with nothing left, so 0x01 is written. The do-while
            // still writes a single 0x00 for a length of 0.
            int digit = length % 128;
            length = length / 128;
            if (length > 0)
            {
                digit = digit | 0x80;
            }
            byteOut.write(digit);
        } while (length > 0);
        return byteOut.toByteArray();
    }

    /**
     * 按顺序拼接多个数组
     *
     * @param arrays 待拼接的数组
     * @return byte[] 拼接结果
     */
    public static byte[] concatAll(byte[]... arrays)
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        for (byte[] array : arrays)
        {
            // Arrays are written in argument order with nothing between them, so concatAll(header,
            // length, body) yields exactly those bytes in sequence.
            byteOut.write(array, 0, array.length);
        }
        return byteOut.toByteArray();
    }

    /**
     * 将字符串编码成带2字节长度前缀的UTF-8字节，与DataOutputStream.writeUTF一致
     *
     * @param str 字符串
     * @return byte[] 编码结果
     */
    public static byte[] stringToByte(String str)
    {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try
        {
            // Rethrowing as an unchecked IllegalArgumentException lets size-only callers such as
            // MqttConnect.remainingLength avoid declaring IOException.
            new DataOutputStream(byteOut).writeUTF(str);
        }
        catch (IOException e)
        {
            // writeUTF仅在字符串超过65535字节时出错
            throw new IllegalArgumentException(e);
        }
        return byteOut.toByteArray();
    }
}
