/*
 * Queries an NTP server once per requestTime call over UDP and stores the result in fields that
 * the getters return later, all zero until a call succeeds. The request's transmit timestamp is
 * SystemClock.uptimeMillis(). The echoed originate time and the local receive time are therefore
 * milliseconds since boot, while the server's receive and transmit times become Unix-epoch
 * milliseconds. Because the two scales are mixed, the computed offset is roughly the server's
 * epoch time minus local uptime. The private helpers convert between millisecond longs and the
 * 64-bit big-endian NTP timestamp layout.
 */
package com.ixtemex.timecalibrator.utils;

import android.os.SystemClock;

import com.ixtemex.timecalibrator.model.DownloadObj;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {

    //定义
    private static final int NTP_PORT         = 123;
    private static final int NTP_MODE_CLIENT  = 3;
    private static final int NTP_VERSION      = 3;
    //NTP时间是自从1900年1月1日以来的秒
    private static final long OFFSET_1900_TO_1970 = 2208988800L;
    //NTP数据包长度
    private static final int NTP_PACKET_SIZE  = 48;

    //NTP数据包内的某些字段的偏移量
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET   = 32;
    private static final int TRANSMIT_TIME_OFFSET  = 40;

    private long mNtpTime;      //NTP的服务器参考时间（第一次读数）
    private long mNtpTimeReference;    //本地时钟参照（第一次读数）
    private long mRoundTripTime;     //客户端和服务之间的往返时间

    private long differ;

    public boolean requestTime(String host, int timeout){

        DatagramSocket socket = null;

        try{
            //创建即用于发送，也用于接收的数据包
            socket = new DatagramSocket();
            // A timeout makes receive throw SocketTimeoutException, and the catch below turns that
            // into a false return.
            socket.setSoTimeout(timeout);

            InetAddress address = InetAddress.getByName(host);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // The first byte becomes 0x1B: mode 3 in bits 0 to 2, version 3 in bits 3 to 5, and
            // leap indicator zero.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            //设置发送的数据包
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            //请求的起始时间
            long requestTime = SystemClock.uptimeMillis();
            //最近发送以毫秒为单位的时钟时间
            long requestTicks = requestTime;

            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

            socket.send(request);

            // The response lands in the same buffer as the request, so every field below is read
            // only after receive has overwritten it. The server echoes the client transmit stamp
            // back into the originate field.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            DownloadObj.reveiveResponse = SystemClock.uptimeMillis();
            long responseTicks = SystemClock.uptimeMillis();

            //客户端的发送时间t0
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            //服务端接收时间t1
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            //服务端返回时间t2
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            //客户端接收时间t3
            //往返延迟=t3-t0-(t2-t1)
            //时间差=((t1-t0)+(t2-t3))/2
            long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
            // t0 and t3 are uptime ms and t1 and t2 are epoch ms. For example, t0=1000,
            // t1=t2=50000 and t3=1040 give (49000 + 48960) / 2 = 48980, with a round trip of 40.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2;

            // This adds half of (t1 - t0) + (t3 - t2) to the server transmit time. With the
            // numbers above that is 50000 + (49000 - 48960) / 2 = 50020.
            mNtpTime = transmitTime + ((receiveTime - originateTime) + (responseTicks - transmitTime)) / 2;
            mNtpTimeReference = responseTicks;
            mRoundTripTime = roundTripTime;
            // The second term is the gap between the two back-to-back uptime reads above, normally
            // 0 or a few ms.
            differ = clockOffset + (responseTicks - DownloadObj.reveiveResponse);

        }catch(Exception e){
            // Any failure, such as an unknown host or a timeout, returns false before the fields
            // are assigned, so the previous results stay; finally still closes the socket.
            e.printStackTrace();
            return false;
        }finally{
            if (socket != null){
                socket.close();
            }
        }
        return true;
    }

    public long getOffset(){
        return differ;
    }

    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * Returns the same field as getRoundTripTime.
     */
    public long getTripTime(){
        return mRoundTripTime;
    }

    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    public long getRoundTripTime() {
        return mRoundTripTime;
    }

    /**
     * 从指定偏移处开始读取四个字节，返回一个long,到 unsigned int;
     */
    private long read32(byte[] buffer, int offset) {
        byte b0 = buffer[offset];
        byte b1 = buffer[offset+1];
        byte b2 = buffer[offset+2];
        byte b3 = buffer[offset+3];

        // 将有符号bytes转换为无符号的longs.
        //Java没有提供无符号的数据类型，所以需要把最高位的1作为数据看待
        //最高位为1时，取低7位再加上0X80

        int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
        int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
        int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
        int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

        // Big-endian assembly, after each byte has been mapped to 0..255 (-1 becomes 127 + 128 =
        // 255). For example, bytes FF 00 00 01 give 4278190081.
        return ((long)i0 << 24) + ((long)i1 << 16) + ((long)i2 << 8) + (long)i3;
    }

    private long readTimeStamp(byte[] buffer, int offset) {
        //seconds为NTP时间戳的整数部分（四个字节）
        long seconds = read32(buffer, offset);
        //fraction为NTP时间戳的小数部分（四个字节）
        //Tips :  结果乘以1000L是为了把秒换成毫秒
        long fraction = read32(buffer, offset + 4);

        // The seconds are moved from the 1900 epoch to 1970 and scaled to ms, and the fraction is
        // scaled by 1000 / 2^32, so a fraction of 0x80000000 adds 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Inverse of readTimeStamp: it writes eight big-endian bytes at offset, the seconds shifted to
     * the 1900 epoch followed by a 32-bit binary fraction.
     */
    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;

        seconds += OFFSET_1900_TO_1970;

        //写到缓存
        buffer[offset++] = (byte)(seconds >> 24);
        buffer[offset++] = (byte)(seconds >> 16);
        buffer[offset++] = (byte)(seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        // For example, 500 ms gives 500 * 2^32 / 1000 = 0x80000000. Only its top three bytes are
        // kept, and the last byte is random.
        long fraction = milliseconds * 0x100000000L / 1000L;

        buffer[offset++] = (byte)(fraction >> 24);
        buffer[offset++] = (byte)(fraction >> 16);
        buffer[offset++] = (byte)(fraction >> 8);

        //最低字节填入随机数据
        buffer[offset++] = (byte)(Math.random() * 255.0);
    }

}
