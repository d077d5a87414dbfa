/*
 * Saves raw 8-bit mono 44100 Hz recording bytes as a WAV file under the app's internal files
 * directory. Constructing it resolves the target path, deleting any earlier file there, and
 * immediately writes a WaveHeadFile header followed by the bytes.
 */
package com.ixtemex.timecalibrator.voice.wave;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 存储AudioRecord录音原始数据，
 * 参数音频采样率：44100，单声道，每次采样为8位大小的wav文件
 */
public class WaveSubPCMFile {

    private Context context = null;
    /**
     * The path is static, so it holds the path set by the most recent instance and can be read
     * without one.
     */
    public static String path;
    // 文件存储位置标识
    private final int INTERNALDIR = 0;
    private final int SDCARDDIR = 1;
    // 录音原始数据数组
    private byte[] mExistBytes = null;

    public WaveSubPCMFile(Context context, byte[] bytes) {
        this.context = context;
        // Only the internal directory is used here, and the earlier file is deleted during this
        // step, before the new one is written.
        path = getFilePath(INTERNALDIR);
        this.mExistBytes = bytes;

        writeWaveFile();
    }

    private String getFilePath(int dir) {

        String filePath = null;

        switch (dir) {
            case INTERNALDIR:

                File inparent = context.getFilesDir();

                // This rebuilds the files-directory path from its parent and name, then creates
                // the directory if it is missing.
                filePath = inparent.getParent() + File.separator + inparent.getName();
                break;
            case SDCARDDIR:

                // 返回 SDCARD 目录
                File outparent = Environment.getExternalStorageDirectory();

                filePath = outparent.getParent() + File.separator + outparent.getName();
                break;
        }

        // 创建私有目录
        File dirfile = new File(filePath);
        if (!dirfile.exists()) {
            dirfile.mkdir();
        }

        filePath += File.separator + "ixtemex.wav";

        File f = new File(filePath);

        // 文件存在就删除
        if (f.exists()) {
            // A failed delete is ignored. FileOutputStream then truncates the existing file
            // anyway.
            f.delete();
        }

        return filePath;
    }

    private void writeWaveFile() {

        // The header assumes 44100 Hz, one channel and 8 bits, so the bytes must already be in
        // that format or players will misread them.
        WaveHeadFile waveHeadFile = new WaveHeadFile(mExistBytes.length);
        byte[] header = waveHeadFile.getHeader();

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 文件无法打开时不写入
        if (fileOutputStream == null) {
            // If the file can't be opened, nothing is written and the path names a file that does
            // not exist.
            return;
        }

        try {
            fileOutputStream.write(header);
            fileOutputStream.write(mExistBytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


}
