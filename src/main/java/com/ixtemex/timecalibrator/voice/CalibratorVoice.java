/*
 * A worker thread that plays one time-signal tone through AudioTrack. run first plays a one-second
 * silent buffer at zero volume for 500 ms. It then encodes a time a few seconds ahead through
 * ProtocolCoding and AudioDataCode, busy-waits until the next whole second of the corrected clock
 * (uptime plus DownloadObj.OFFSET_TO_LOCAL), and plays the result. A broadcast with action
 * RELEASECALIBRATORVOICE may release the current track at any time, so the later play and
 * unregister calls catch the exceptions that follow. Finally it sends message 8 to the handler.
 * The second constructor switches the encoded data to hand-position values.
 */
package com.ixtemex.timecalibrator.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.ixtemex.timecalibrator.model.DownloadObj;
import com.ixtemex.timecalibrator.voice.wave.WaveSubPCMFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * CalibratorVoice类（播放功能类）设计：
 * 入口函数说明:
 *
 * private void makeSilentBytes();
 * 制作静音PCM码
 *
 * private float getMobileVolume();
 * 获取播放音量大小
 *
 * private void create_PCM_and_write_TRACK(Date date);
 * 制成PCM码并上传到AudioTrack播放
 *
 * private void useAudioTrackStart(float volumnRatio, byte[] pcmStream);
 * 使用AudioTrack播放的函数
 *
 * protected void useMediaPlayerStart(float volumnRatio);
 * 使用MediaPlayer加载wave文件
 *
 * protected void useSoundPoolStart(float volumnRatio);
 * 使用SoundPool加载wave文件
 *
 */
public class CalibratorVoice extends Thread {
    private final String TAG = "Rhett", GAT = "Hyaku";
    private final int SAMPLESPERSEC = 44100;

    public Handler handler = null;

    /**
     * SOUND_FINISH is the message code sent to handler after the tone has played and been
     * released.
     */
    private final int MOVETO = 128, SOUND_FINISH = 8;
    private byte[] mSilenceBytes = null;
    private AudioTrack audioTrack = null;

    private MediaPlayer mediaPlayer = null;
    private SoundPool soundPool = null;
    private Context context = null;
    private int musicID = 0;
    private boolean isReady = false;
    private float volumnRatio = 0f;

    //指针位置校正数据
    private int hourLocality = -1, minuteLocality = -1, secondLocality = -1;

    //初始化成员变量isCalibratorHand
    boolean isCalibratorHand = false;

    //正常启动构造函数
    public CalibratorVoice(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
        // The silence buffer must exist before run starts, because run plays it first.
        makeSilentBytes();
        getMobileVolume();
    }

    //带指针位置参数的构造函数
    //此时，时间数据传入时对其进行转换，然后由ProtocolCoding生成协议序列
    public CalibratorVoice(Context context, Handler handler, int hourLocality, int minuteLocality, int secondLocality){
        // Each position must fit in a byte, because ProtocolCoding parses every field with
        // Byte.parseByte and throws for anything outside -128 to 127.
        this.context = context;
        this.handler = handler;
        this.hourLocality = hourLocality;
        this.minuteLocality = minuteLocality;
        this.secondLocality = secondLocality;

        //指明isCalibratorHand
        isCalibratorHand = true;
        makeSilentBytes();
        getMobileVolume();
    }


    /**
     * private void makeSilentBytes()
     * 设计方法：模仿AudioDataCode写AudioTrack数据的方法进行PCM静音数据的写入动作
     */
    private void makeSilentBytes(){
        // 44100 bytes of -128, which is 0x80 unsigned, make one second of 8-bit silence at 44.1
        // kHz.
        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
        for(int i = 0; i < SAMPLESPERSEC; i++)
            byteArrOutStream.write(-MOVETO);

        try {
            byteArrOutStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mSilenceBytes = byteArrOutStream.toByteArray();
        byteArrOutStream.reset();
    }

    private float getMobileVolume(){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        int maxMobileVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int myMobileVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        //固定返回0.8
        return 0.8f;
    }

    @Override
    public void run() {
        super.run();

        // At zero volume this silent track is inaudible. It is released after a 500 ms busy wait,
        // before the tone track replaces audioTrack.
        useAudioTrackStart(0f, mSilenceBytes);
        audioTrack.play();
        Log.i(TAG, "1——>使用AudioTrack播放静音！");
        long playingTime = SystemClock.uptimeMillis();
        while(SystemClock.uptimeMillis() - playingTime < 500){}
        audioTrack.release();
        Log.i(TAG, "2——>使用AudioTrack释放静音！");

        //关闭播放广播
        BroadcastReceiver releaseBroadBroadcastReceiver = new BroadcastReceiver() {
            // Reads audioTrack when the broadcast arrives, so it releases whichever track is
            // current. It then unregisters itself, which is why the final unregister in run may
            // throw.
            @Override
            public void onReceive(Context contextFromFun, Intent intentFromFun) {
                //在这里接受广播
                if(audioTrack != null){
                    audioTrack.release();
                    Log.i(TAG, "Exit——>使用AudioTrack释放校时音！");
                }
                //释放广播
                contextFromFun.unregisterReceiver(this);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RELEASECALIBRATORVOICE");
        context.registerReceiver(releaseBroadBroadcastReceiver, intentFilter);

        //获得当前时间（最终精确度由时间归零点决定）
        long currentTime = (SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL);
        // currentTime is the corrected clock in ms. The deprecated Date getters read it in the
        // default time zone.
        Log.i(TAG, "获取时间的秒值：" + new Date(currentTime).getSeconds());
        //以下要延迟3秒发声，先把时间日期数据工作做好上传
        create_PCM_and_write_TRACK(new Date(currentTime + 3 * 1000));
        Log.i(TAG, "currentTime =" + currentTime);

        ////直接在一个线程中按照时间延迟进行直接定时播放
        ////若生成PCM期间跨过了整秒，则重新生成下一秒的数据
        if (((SystemClock.uptimeMillis() + DownloadObj.OFFSET_TO_LOCAL) / 1000) - (currentTime / 1000) != 0){
            Log.i(TAG, "进入跨秒时间判断！");
            audioTrack.release();
            create_PCM_and_write_TRACK(new Date(currentTime + 4 * 1000));
            // For example, 10400 + 600 + 1000 = 12000, two boundaries ahead.
            currentTime = currentTime + (1000 - currentTime % 1000) + 1000;
        }else {
            currentTime = currentTime + (1000 - currentTime % 1000);
        }
        ////等待到整秒时刻再播放校时音
        while (SystemClock.uptimeMillis() < (currentTime - DownloadObj.OFFSET_TO_LOCAL));
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            // The release broadcast has released the track already.
            Log.i(TAG, "Exit——>校时音已释放！");
        }
        Log.i(TAG, "3——>使用AudioTrack播放校时音！");
        long playCalibratorVoiceTime = SystemClock.uptimeMillis();
        // The 2500 ms wait covers the roughly 2010 ms track (88641 samples) before release.
        while(SystemClock.uptimeMillis() - playCalibratorVoiceTime < 2500){}
        audioTrack.release();
        Log.i(TAG, "4——>使用AudioTrack释放校时音！");
        try {
            context.unregisterReceiver(releaseBroadBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // The release broadcast has unregistered it already.
        }

        // Sent only after the track is released and the receiver is unregistered.
        handler.sendEmptyMessage(SOUND_FINISH);
    }

    /**
     * private void create_PCM_and_write_TRACK(Date date)
     * 设计方法：取时间数据作为参数输入，然后进行时间各项数据转PCM编码，最后编码写入AudioTrack准备发声；
     * 注意：①、输入均为十进制；
     * 			date.getYear() - 100 是输入的年参数
     * 			date.getMonth() + 1	是输入的月参数
     */
    private void create_PCM_and_write_TRACK(Date date){
        // The protocol string below passes, in normal mode, flag true with locality values 0, 0,
        // 1, and in hand mode flag false with the stored positions. Both modes use city code 127,
        // no summer time, timeFormat true, a 1-based month, and getYear() (counted from 1900)
        // minus 100.
        long currentTime2 = SystemClock.uptimeMillis();
        //new ProtocolCoding([是否为有效数据], [是否为校准器数据], [输入的秒数据], [输入的分数据], [输入的时数据], [输入的日数据], [月], [年（不需要百位数）], [是否为夏令时], [12/24时间制], [所在地代码], [秒校正参数], [分校正参数], [时校正参数])
        ///当isCalibratorHand为true时，带入指针位置校正数据
        ///当isCalibratorHand为false时，调用是时间输出功能
        String timeProtocolString = (isCalibratorHand == false) ? (new ProtocolCoding(true, true, date.getSeconds(), date.getMinutes(), date.getHours(), date.getDate(), date.getMonth() + 1, date.getYear() - 100, false, true, 127, 0, 0, 1).getProtocolString()) : (new ProtocolCoding(false, true, date.getSeconds(), date.getMinutes(), date.getHours(), date.getDate(), date.getMonth() + 1, date.getYear() - 100, false, true, 127, secondLocality, minuteLocality, hourLocality).getProtocolString());

        Log.i(TAG, "实际发出的秒值：" + date.getSeconds());

        //输入时间协议串，计算输出播放值的PCM值
        AudioDataCode audioDataCode = new AudioDataCode(timeProtocolString, 240);
        //直接调用byte[] getPCM()方法提取PCM
        byte[] pcmStream = audioDataCode.getPCM();

        // Loads the PCM, which has a 240 ms gap before its last burst, into a new static
        // AudioTrack at volume 0.8. Playback itself starts later in run.
        useAudioTrackStart(getMobileVolume(), pcmStream);
        Log.i(TAG, "执行create_PCM_and_write_TRACK时间：" + (SystemClock.uptimeMillis() - currentTime2));
    }

    /**
     * private void useAudioTrackStart(float volumnRatio, byte[])
     * */
    private void useAudioTrackStart(float volumnRatio, byte[] pcmStream){

        // In MODE_STATIC with a buffer exactly the PCM length, the whole clip is written before
        // play. The audioTrack field is overwritten here, and run releases the old track before
        // each call.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLESPERSEC, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT, pcmStream.length, AudioTrack.MODE_STATIC);
        audioTrack.write(pcmStream, 0, pcmStream.length);

        //最好映射到一个0-1的范围内
        audioTrack.setStereoVolume(volumnRatio, volumnRatio);
    }

    /**
     * protected void useMediaPlayerStart(float volumnRatio)
     * */
    protected void useMediaPlayerStart(float volumnRatio){
        // Prepares the wave file at WaveSubPCMFile.path without starting playback. Each load
        // failure resets the player and prints the trace, and prepare is still attempted
        // afterwards.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //最好映射到一个0-1的范围内
        mediaPlayer.setVolume(volumnRatio, volumnRatio);
        try (FileInputStream wave = new FileInputStream(new File(WaveSubPCMFile.path))) {
            mediaPlayer.setDataSource(wave.getFD());
        } catch (IllegalArgumentException e) {
            Log.i(GAT, "MediaPlayer加载错误-1");
            mediaPlayer.reset();
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.i(GAT, "MediaPlayer加载错误-2");
            mediaPlayer.reset();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.i(GAT, "MediaPlayer加载错误-3");
            mediaPlayer.reset();
            e.printStackTrace();
        } catch (IOException e) {
            Log.i(GAT, "MediaPlayer加载错误-4");
            mediaPlayer.reset();
            e.printStackTrace();
        }
        try {
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * protected void useSoundPoolStart(float volumnRatio)
     * */
    protected void useSoundPoolStart(float volumnRatio){
        this.volumnRatio = volumnRatio;

        // maxStreams is 1, so this pool plays at most one sound at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);	//SoundPool的最大可能同时可播放的数目也可以用此来控制
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
            @Override
            public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
                isReady = true;
                Log.i(GAT, "SoundPool准备好了！");
            }
        });
        // load returns the sound ID. The loop below spins on the calling thread until the
        // load-complete listener sets isReady.
        musicID = soundPool.load(WaveSubPCMFile.path, 1); //加载音源

        while(isReady == false); //等待加载完成
    }
}
