/*
 * Builds the bit string for one time message as '0'/'1' characters. The constructor runs
 * scrambleTime, which appends an 11-bit frame for each of twelve values: a flag byte, second,
 * minute, hour, day, month, year, a second flag byte, city code and three hand positions. It then
 * puts in front a frame holding a 4-bit CRC over the data bits, an all-ones preamble frame and two
 * all-zero frames, 16 frames or 176 characters in total. Each data frame is the byte with its bit
 * order reversed and even parity forced into its last bit, written as 1, eight bits, 00.
 */
package com.ixtemex.timecalibrator.voice;

import java.io.UnsupportedEncodingException;

/**
 * ProtocolCoding类设计：
 * 构造器接收字段：
 * (1)boolean isValidOfHandData；
 * (2)boolean calibratorFlag；
 * (3)int mSecond；
 * (4)int mMinute；
 * (5)int mHour；
 * (6)int mDay；
 * (7)int mMonth；
 * (8)int mYear；
 * (9)boolean summerTime；
 * (10)boolean timeFormat；
 * (11)int cityCode；
 * (12)int secondLocality；
 * (13)int minuteLocality；
 * (14)int hourLocality；
 *
 * 入口函数说明:
 *
 * getProtocolString()；
 * 函数类型：public String;
 * 功能：输出编码好的协议串（2进制位串）；
 * 传入参数：无；
 *
 * scrambleTime()；
 * 函数类型：private void;
 * 功能：将各项时间数据按协议处理，生成实际发声协议串；
 * 传入参数：无；
 * 内部调用子函数列表：
 *   private void integerCoding(byte b, boolean isFrontOrBack);//单个字节的编码；
 *   private byte getCRCVerify(String s);//计算校验值；
 *
 * integerCoding()；
 * 函数类型：private void;
 * 功能：将一个字节反转位序并进行奇偶填充后，添加进协议串；
 * 传入参数：byte b -- 原始数据；boolean isFrontOrBack -- 添加在协议串之后（true）或之前（false）；
 *
 * getCRCVerify(String s)
 * 功能：对有效协议串计算校验值；
 * 返回值说明：返回计算出来的检验值;
 */
public class ProtocolCoding {
    private static final String TAG = "Hyaku";
    private String protocolString = "", effectiveProtocolString = "";	//输出的最终协议串完整（含开始位），进行CRC校验的协议串。

    boolean isValidOfHandData, calibratorFlag, summerTime, timeFormat;
    private int mSecond, mMinute, mHour, mDay, mMonth, mYear, cityCode, secondLocality, minuteLocality, hourLocality;

    public ProtocolCoding(boolean isValidOfHandData, boolean calibratorFlag, int mSecond, int mMinute, int mHour, int mDay, int mMonth, int mYear, boolean summerTime, boolean timeFormat, int cityCode, int secondLocality, int minuteLocality, int hourLocality){
        //初始化成员变量
        this.isValidOfHandData = isValidOfHandData;
        this.calibratorFlag = calibratorFlag;
        this.mSecond = mSecond;
        this.mMinute = mMinute;
        this.mHour = mHour;
        this.mDay = mDay;
        this.mMonth = mMonth;
        this.mYear = mYear;
        this.summerTime = summerTime;
        this.timeFormat = timeFormat;
        this.cityCode = cityCode;
        this.secondLocality = secondLocality;
        this.minuteLocality = minuteLocality;
        this.hourLocality = hourLocality;

        //时间编码组合成协议需求的
        scrambleTime();
    }

    //将十进制的时间数组输入（8位），然后经过协议处理后得到2进制协议串
    private void scrambleTime(){
        String copyTimeDataString = "";
        //填充8位数据
        byte b0 = computeB2(isValidOfHandData, calibratorFlag);
        byte b8 = computeB9(summerTime, timeFormat);
        copyTimeDataString = b0 + "," + mSecond + "," + mMinute + "," + mHour + "," + mDay + "," + mMonth + "," + mYear + "," + b8 + "," + cityCode + "," + secondLocality + "," + minuteLocality + "," + hourLocality;

        // Every field goes through Byte.parseByte, so a value outside -128 to 127 throws
        // NumberFormatException out of the constructor.
        byte[] timeDatas = new byte[copyTimeDataString.split(",").length];		//数据段12个

        for(int i = 0; i < copyTimeDataString.split(",").length; i++){
            timeDatas[i] = Byte.parseByte(copyTimeDataString.split(",")[i]);
            // Each coded frame is appended in field order, and its eight coded bits also go into
            // effectiveProtocolString, which is the 96-bit CRC input.
            integerCoding(timeDatas[i], true);
        }

        //CRCVerify位处理
        integerCoding(getCRCVerify(effectiveProtocolString), false);

        //前导段
        timeDatas[2] = (byte)0xFF;
        // 0xFF framed prints as 11111111100 and goes in front of the CRC frame.
        addToString(timeDatas[2], false);

        //全零空串
        timeDatas[0] = 0;
        timeDatas[1] = 0;
        // Zero frames print as 10000000000. They are added directly, with no reversal or parity,
        // and end up first in the string.
        for(int i = 1; i >= 0; i--)
            addToString(timeDatas[i], false);
    }

    //把每个字节的各个数据位反转，进行奇偶的检验与填充，生成最终需求格式[1_YYYYYYYY_00]
    private void integerCoding(byte b, boolean isFrontOrBack){
        //1、因为直接编制出来的数据序列是高位在前低位在后，所以，首先要进行数据的方向反转
        byte invertNumber = reverseByte(b);

        //2、判断invertNumber的1的个数是否为偶数，偶，不需填充；奇，需填充校验
        byte verifyValue = (byte)FindOneInNumber(invertNumber);

        //是偶数，直接添加进字串；是奇数，先进行校验填充生成最终成品，再添加进字串；
        byte finalCode = (byte)(((verifyValue % 2) == 0 ? invertNumber : lastBitReverse(invertNumber)));
        //CRC计算使用校验好的最终值
        effectiveProtocolString += ToBinaryString(finalCode);

        //3、添加进协议串
        addToString(finalCode, isFrontOrBack);

    }

    /**
     * A Byte gives 8 characters: OR-ing 0x100 guarantees at least nine digits (negative bytes
     * sign-extend to 32), and the last eight are kept, so 5 gives 00000101. Any other Number gives
     * the low 11 bits of its short value in the same way, which is how frames are printed.
     */
    public <T extends Number> String ToBinaryString(T number) {
        if(number.getClass().getName().equals("java.lang.Byte")){
            //将number准换成二进制的时候，前面的0会截断，因此先补上高位再截取，将数字位数补全。
            String tempString = Integer.toBinaryString(number.byteValue() | 0x100);
            tempString = tempString.substring(tempString.length() - 8, tempString.length());
            return tempString;
        }else{
            //将number准换成二进制的时候，前面的0会截断，因此先补上高位再截取，将数字位数补全。
            String tempString = Integer.toBinaryString(number.shortValue() | 0x800);
            tempString = tempString.substring(tempString.length() - 11, tempString.length());
            return tempString;
        }
    }

    //填充起止位后，字串填充
    private void addToString(byte b, boolean isFrontOrBack){
        // true appends and false prepends. scrambleTime relies on prepending to place the CRC,
        // preamble and zero frames ahead of the data.
        if(isFrontOrBack)
            protocolString += ToBinaryString(FillValue(b));
        else
            protocolString = ToBinaryString(FillValue(b)) + protocolString;
    }

    //按多项式0x13(10011)逐位计算4位校验值
    private byte getCRCVerify(String protocolString){
        //最后补最后校验
        protocolString += "0000";

        byte b;

        // Remainder register for division by x^4+x+1 (0x13). The four appended zeros flush the
        // data through, so the result is the 4-bit remainder of the data shifted by four bits.
        byte crcBits = 0;
        byte[] bytes = null;

        //使用字串转字节方法的转换
        try {
            // '0' and '1' encode as 0x30 and 0x31, so the masking below leaves each bit's value.
            bytes = protocolString.getBytes("gb2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        for(int i = 0; i < bytes.length; i++)
            bytes[i] &= 0x01;

        // Each step shifts the next bit into the remainder and XORs 0x13 when bit 4 is set. For
        // input '1' plus four zeros, the register runs 1, 2, 4, 8, then 16 xor 0x13 = 3.
        for(int i = 0; i < bytes.length; i++){
            b = (byte) (crcBits + bytes[i]);
            if((b & 0x10) == 0x10){
                b = (byte) (b ^ 0x13);
            }
            crcBits = (byte) (b << 1);
        }
        // crcBits holds the remainder shifted left once, so undoing that gives a value from 0 to
        // 15.
        return (byte)(crcBits >>> 1);
    }


    public String getProtocolString(){
        return protocolString;
    }

    //给每个Byte的高位填1，低两位填0
    //1_YYYYYYYY_00
    private short FillValue(byte b){
        // Puts the byte in bits 2 to 9 and sets bit 10 as the start bit. For example, 0x81 prints
        // as 11000000100; for negative bytes, sign extension has already set bit 10.
        short c = (short)(b << 2);
        return (short)(c | 0x400);
    }


    /**
     * Parallel bit count: adjacent bits, then pairs, then nibbles. For example, 0xA0 gives 2.
     * Masking after each unsigned shift drops the sign-extended bits.
     */
    private int FindOneInNumber(byte b){
        b = (byte)((b & 0x55) + ((b >>> 1) & 0x55));   //计奇数位和偶数位 做两两记和
        b = (byte)((b & 0x33) + ((b >>> 2) & 0x33));  //在将上面两两记和比特记和,分出高双位和低双位，分别做记和
        b = (byte)((b & 0x0F) + ((b >>> 4) & 0x0F));  //最后，两双位记和

        return b;
    }

    private byte computeB2(boolean isValidOfHandData, boolean calibratorFlag){
        byte b2 = 0x00;
        if(isValidOfHandData)
            b2 += 0x01;
        if(calibratorFlag)
            b2 += 0x02;
        return b2;
    }

    /**
     * Bit 0 is summerTime and bit 1 is timeFormat, so CalibratorVoice's false, true gives 2.
     */
    private byte computeB9(boolean summerTime, boolean timeFormat){
        byte b9 = 0x00;
        if(summerTime)
            b9 += 0x01;
        if(timeFormat)
            b9 += 0x02;
        return b9;
    }

    /**
     * Flips only bit 0. After reverseByte, that bit holds the value's original bit 7, which is 0
     * for values 0 to 127, so it serves as the parity bit. For example, value 1 reverses to 0x80,
     * has a single 1, and becomes 0x81.
     */
    private byte lastBitReverse(byte b){
        return (byte)((b & 0xFE) + (~b & 0x01));
    }

    /**
     * Mirrors the bit order in three swap stages. For example, 5 (00000101) becomes 0xA0
     * (10100000), so the lowest bit of the value follows the start bit.
     */
    private byte reverseByte(byte b){
        // 交换相邻1位
        byte c = (byte)(((b & 0x55) << 1) | ((b & 0xAA) >>> 1));
        // 交换相邻2位
        byte d = (byte)(((c & 0XCC) >>> 2) | ((c & 0X33) << 2));
        //交换相邻的4位
        c = (byte)(((d & 0X0F) << 4) | ((d & 0XF0) >>> 4));

        return c;
    }
}
