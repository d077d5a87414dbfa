/*
 * Turns a string of '0'/'1' characters into 8-bit unsigned mono PCM at 44.1 kHz, where each bit
 * takes 10 ms. A '1' is a 5 ms burst of a 5300 Hz sine followed by 5 ms of silence, and any other
 * character is 10 ms of silence. The constructor writes all the bits, then freeTime ms of silence,
 * then one final burst, into a byte stream that getPCM drains.
 */
package com.ixtemex.timecalibrator.voice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * AudioDataCode类（编码实现类）设计：
 * 函数入口说明：
 *      public AudioDataCode(String protocolString, int freeTime),两个形参，其中一个表示协议位串，另一个表示协议位串之后的空白时间
 *
 * void writeZero()：
 * 写一个Zero：静音5毫秒，再空转5毫秒
 *
 * void writeOne()：
 * 写一个One：前半个（5毫秒）的信号电平，再空转5毫秒
 *
 *
 * void writeExistData()：
 * 在AudioTrack缓存数据——写入数据段
 *
 * void writeNoneData()：
 * 在AudioTrack缓存数据——写入静音段（空白段）
 *
 * byte[] getPCM()：
 * 输出的方法，直接返回指定格式的PCM码
 */
public class AudioDataCode {
    private final int TIME = 5, SWING = 100, FREQUENCY = 5300;        //发射信号半波的时间，信号正弦半波电平峰值，频率（Hz）
    private final int SAMPLESPERSEC = 44100;
    private int TEMPPOINT = 0;                //采样点记录器
    /**
     * Running total in ms. Sample counts come from this total rather than per segment, so
     * truncation never accumulates.
     */
    private int CURRENTTIME = 0;            //记录总的延迟程度（包括静音和有效数据段）
    private final int MOVETO = 128;            //PCM采样点偏移量

    private ByteArrayOutputStream byteArrOutStream = null;
    private final double CONNER = 43.265306122448976;        //角度速度系数：FREQUENCY / SAMPLESPERSEC * 360

    public static int PCMSize = 0;

    public AudioDataCode(String protocolString, int freeTime){
        // Expected sample count: (bits + 1) × 10 ms plus freeTime, times 44.1. For example, 176
        // bits with 240 ms gives 2010 × 44.1 = 88641. The field is static, so each new instance
        // overwrites it.
        PCMSize = (int)((((double)protocolString.length() + 1) * (2 * TIME) + freeTime) * ((double) SAMPLESPERSEC / 1000));
        byteArrOutStream = new ByteArrayOutputStream();
        for(int i = 0; i < protocolString.length(); i++){
            if(protocolString.charAt(i) == '1')
                writeOne();
            else
                writeZero();
        }
        writeFreeTime(freeTime);
        writeOne();
    }

    private void writeZero(){
        writeNoneData(TIME);
        writeNoneData(TIME);
    }

    private void writeOne(){
        writeExistData();
        writeNoneData(TIME);
    }

    private void writeFreeTime(int freeTime){
        writeNoneData(freeTime);
    }

    private void writeExistData(){
        CURRENTTIME += TIME;
        // At 5 ms this is 220 (220.5 truncated). At 10 ms it is 441, so that second step writes
        // 221 samples.
        int currentPoint = (int)((double)CURRENTTIME * ((double)SAMPLESPERSEC / 1000));

        for(int i = 0; i < currentPoint - TEMPPOINT; i++){
            //sin(x)的x参数为弧度单位
            double soundSource = SWING * Math.sin((i * CONNER % 360) * (Math.PI / 180.0)) - MOVETO;
            // The sine has amplitude 100 around -128. write keeps the low 8 bits, so -128 becomes
            // 0x80 (the silence level) and the samples span 28 to 228 unsigned. The phase restarts
            // at zero for every burst.
            byteArrOutStream.write((int)soundSource);
        }
        TEMPPOINT = currentPoint;
    }

    private void writeNoneData(int last){
        int currentPoint = 0;
        CURRENTTIME += last;
        currentPoint = (int)((double)CURRENTTIME * ((double)SAMPLESPERSEC / 1000));

        for(int i = 0; i < currentPoint - TEMPPOINT; i++)
            //填入静音采样点
            byteArrOutStream.write(-MOVETO);
        TEMPPOINT = currentPoint;
    }

    public byte[] getPCM(){
        try {
            byteArrOutStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] PCM = byteArrOutStream.toByteArray();
        // reset empties the stream, so a second call returns an empty array.
        byteArrOutStream.reset();

        return PCM;
    }

}
