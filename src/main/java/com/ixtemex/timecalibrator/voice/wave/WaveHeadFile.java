/*
 * Builds the 44-byte RIFF/WAVE header for mono, 8-bit, 44100 Hz PCM data of a given byte length.
 * The constructor derives the size and rate fields, and getHeader then writes every field in
 * header order, little-endian, into an in-memory stream and returns its bytes.
 */
package com.ixtemex.timecalibrator.voice.wave;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 采样率 44100，单声道，每次采样为8位大小的wav文件头信息类
 * <p/>
 * 每个区域字节数小端排序
 */
public class WaveHeadFile {

    // 每秒采样率：44100
    private final int SAMPLESPERSEC = 44100;
    // 文件首部标志：RIFF
    private final char[] ChunkID = {'R', 'I', 'F', 'F',};
    // 文件格式标志：WAVE
    private final char[] Format = {'W', 'A', 'V', 'E',};
    // 子块标志1：fmt空格
    private final char[] Subchunk1ID = {'f', 'm', 't', ' ',};
    // 子块标志2：data
    private final char[] Subchunk2ID = {'d', 'a', 't', 'a',};
    // Subchunk Size
    private int Subchunk1Size = 16;

    // PCM 音频数据
    private short AudioFormat = 1;
    // 声道数
    private short NumChannels = 1;
    // 采样率
    private int SampleRate = SAMPLESPERSEC;
    // 块对齐
    private short BlockAlign;
    // 比特率
    private int ByteRate;
    // 每次采样大小
    private short BitsPerSample = 8;

    // Subchunk2 的长度
    private int Subchunk2Size;

    // RIFF 块长度：数据长度 + 36
    private int ChunkSize;

    // 文件头先写到数组
    private ByteArrayOutputStream byteArrayOutputStream;

    /**
     * length is the byte count of the sample data; at one byte per sample it is also the sample
     * count.
     */
    public WaveHeadFile(int length) {
        // One channel times 8/8 bytes gives a block align of 1, so ByteRate comes out as 44100
        // bytes per second.
        BlockAlign = (short) (NumChannels * (BitsPerSample / 8));
        ByteRate = SAMPLESPERSEC * BlockAlign;

        Subchunk2Size = length;
        // The RIFF size covers everything after its own 8-byte tag and size field, which is 36
        // header bytes plus the data. For example, 1000 data bytes give 1036.
        ChunkSize = length + 36;

        byteArrayOutputStream = new ByteArrayOutputStream();
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of each char, so the tags must
     * stay ASCII.
     */
    private void writeChars(char[] rs) {
        int len = rs.length;
        int i = 0;
        while (i < len) {
            byteArrayOutputStream.write(rs[i]);
            i++;
        }
    }

    private void writeShort(short rs) {

        // Shifting left and then arithmetically right isolates one byte, and writing the low byte
        // first gives little-endian order, so 1 becomes 01 00.
        byte[] length = new byte[]{
                (byte) (rs << 24 >> 24),
                (byte) (rs << 16 >> 24)
        };

        try {
            byteArrayOutputStream.write(length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeInt(int rs) {

        // Same byte extraction over four bytes, lowest first, so 44100 (0xAC44) is written as 44
        // AC 00 00.
        byte[] length = new byte[]{
                (byte) (rs << 24 >> 24),
                (byte) (rs << 16 >> 24),
                (byte) (rs << 8 >> 24),
                (byte) (rs >> 24)
        };

        try {
            byteArrayOutputStream.write(length);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public byte[] getHeader() {

        // 写RIFF标志
        writeChars(ChunkID);

        // 写文件总长度
        writeInt(ChunkSize);

        // 写WAVE标志
        writeChars(Format);

        // 写fmt标志
        writeChars(Subchunk1ID);

        // 写fmt头部信息的内容
        // 写Subchunk1Size,fmt头部信息Subchunk1长度
        writeInt(Subchunk1Size);
        writeShort(AudioFormat);
        writeShort(NumChannels);
        writeInt(SampleRate);
        writeInt(ByteRate);
        writeShort(BlockAlign);
        writeShort(BitsPerSample);

        // 写data标志
        writeChars(Subchunk2ID);

        // 写Subchunk2Size
        writeInt(Subchunk2Size);

        try {
            byteArrayOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }


        byte[] header = byteArrayOutputStream.toByteArray();

        // The reset empties the buffer after the copy is taken, so a later call does not append a
        // second header.
        byteArrayOutputStream.reset();

        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return header;
    }
}
