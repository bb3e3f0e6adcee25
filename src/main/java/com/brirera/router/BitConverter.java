/*
 * Reads little-endian integers out of byte arrays, formats bytes as hex text, parses
 * colon-separated MAC strings into reversed byte arrays, and computes a 16-bit CRC with polynomial
 * 0x1021. getSensorId chains these steps: the MAC becomes bytes, the bytes go through the CRC, and
 * a fixed offset is added to give a sensor number. No range checks are made, so a read past the
 * end of the array throws ArrayIndexOutOfBoundsException.
 */
package com.brirera.router;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helper class to pick values from binary byte buffers.
 *
 *  Conventions: little endian byte order.
 *
 */
public class BitConverter
{
    public static final String TAG="BitConverter";

    public static int toUInt16(byte[] source,int offset)
    {
        // The high byte is not masked and sign-extends. The final mask drops those extra bits:
        // {0x34,0x82} gives 0xFFFF8234, which masks to 0x8234 = 33332.
        int uint=(source[offset+1] << 8)|(source[offset]&0xFF);
        return (0xFFFF & uint);
    }

    public static short toInt16(byte[] source,int offset)
    {
        int word_val=((source[offset+1])&0xFF);
        word_val<<=8;
        word_val|=(source[offset]&0xFF);
        // {0xFF,0xFF} builds 0xFFFF, which the cast turns into -1.
        return (short) word_val; // cast to signed type!
    }

    public static long toUInt32(byte[] source,int offset)
    {
        // With a top byte of 0x80 or more, the int shift goes negative and sign-extends when
        // widened to long. {0,0,0,0x80} gives -2147483648, which the mask turns back into
        // 2147483648.
        long ulong=(source[offset]&0xFF)|((source[offset+1]&0xFF)<<8)|((source[offset+2]&0xFF)<<16)|((source[offset+3]&0xFF)<<24);
        return (0x00000000FFFFFFFFL & ulong);
    }

    public static int toInt32(byte[] source,int offset)
    {
        return ((source[offset+3]&0xFF)<<24)|((source[offset+2]&0xFF)<<16)|((source[offset+1]&0xFF)<<8)|((source[offset]&0xFF));
    }

    public static long toInt64(byte[] source,int offset)
    {
        // Needs eight bytes from offset onward.
        byte[] lBytes=new byte[8];
        lBytes[0]=source[offset++];
        lBytes[1]=source[offset++];
        lBytes[2]=source[offset++];
        lBytes[3]=source[offset++];
        lBytes[4]=source[offset++];
        lBytes[5]=source[offset++];
        lBytes[6]=source[offset++];
        lBytes[7]=source[offset++];

        ByteBuffer bb=ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(lBytes);
        ((Buffer) bb).flip();
        // After the flip, the position is 0 and the limit is 8, so the eight bytes just put in are
        // read in little-endian order.
        return bb.getLong();
    }

    /**
     * Converts at most maxLen bytes, e.g. {0x0A,0xFF} with spaces gives "0A FF". The first byte is
     * always emitted, so a maxLen of 0 or 1 both give "0A".
     */
    public static String bytesToHexString(byte[] data,int maxLen,boolean doSpaces)
    {
        String strRet="";
        if (data==null)
            strRet="(null)";
        else if (data.length<1)
            strRet="(empty)";
        else
        {
            strRet+=String.format("%02X",data[0]);
            for (int b=1;b<data.length && b<maxLen;b++)
                strRet+=doSpaces?(" "+String.format("%02X",data[b])):String.format("%02X",data[b]);

        }
        return strRet;
    }

    /**
     * The empty check looks at the whole array, so offset must be below data.length; bytes are
     * taken from offset to the end, capped at maxLen.
     */
    public static String bytesToHexString(byte[] data,int offset,int maxLen,boolean doSpaces)
    {
        String strRet="";
        if (data==null)
            strRet="(null)";
        else if (data.length<1)
            strRet="(empty)";
        else
        {
            strRet+=String.format("%02X",data[offset]);
            for (int b=1;b<data.length-offset&&b<maxLen;b++)
                strRet+=doSpaces?(" "+String.format("%02X",data[offset+b])):String.format("%02X",data[offset+b]);

        }
        return strRet;
    }

    /**
     * Returns 0..255, or -1 for null, empty, non-hex or out-of-range text: "1FF" parses to 511 and
     * gives -1.
     */
    public static int getByteValue(String strHEX)
    {
        int nRet=-1;
        if (!(strHEX==null || strHEX.isEmpty()))
        {
            try
            {
                nRet=Integer.parseInt(strHEX,16); // parse as hex-string!
                if (nRet<0 || nRet>0xFF)
                    nRet=-1;
                // else ok!
            }
            catch (Exception eMac)
            {
                nRet=-1;
            }
        }
        return nRet;
    }

    public static byte[] macToBytes(String strMAC)
    {
        if (strMAC!=null)
        {
            String[] macParts=strMAC.split(":");
            // split drops trailing empty parts, so a trailing colon still leaves six parts.
            if (macParts.length==6)
            {
                byte[] macBuffer=new byte[6];
                int RB=5;
                for (String strPart:macParts)
                {
                    int nGetPart=getByteValue(strPart);
                    if (nGetPart<0)
                        return null;
                    // Fills the array back to front, so "01:02:03:04:05:06" becomes
                    // {06,05,04,03,02,01}.
                    macBuffer[RB--]=(byte) nGetPart;
                }
                return macBuffer;
            }
            // else bail out!
        }
        // else can't do either!
        return null;
    }

    public static int calcCRC16(byte[] data)
    {
        return calcCRC16(data,0xFFFF);
    }

    /**
     * Null or empty data gives -1, which cannot collide with a real result because results are
     * masked to 0..0xFFFF.
     */
    public static int calcCRC16(byte[] data,int startValue)
    {
        int crcResult=0xFFFF;
        if (data==null || data.length<=0)
            crcResult=-1;
        else
        {
            startValue&=0xFFFF;
            for (int x=0;x<data.length;x++)
            {
                // A byte of 0x80 or more sign-extends when shifted; the mask keeps only its eight
                // bits in the high half.
                int ib_and=(data[x]<<8)&0xFF00;
                startValue^=ib_and;
                for (int j=0;j<8;j++)
                {
                    if ((0x8000 & startValue) > 0)
                        startValue=(startValue<<1^0x1021)&0xFFFF;
                    else
                        startValue=(startValue<<1)&0xFFFF; // force 16-bits always!
                }
            }
            crcResult=startValue;
        }
        return crcResult;
    }

    /**
     * Invalid MAC text makes macToBytes return null and the CRC return -1, so the result is -1.
     * Otherwise the result lies between 20863 and 20863+65535 = 86398.
     */
    public static int getSensorId(String strMAC)
    {
        int nId=-1;
        byte[] brMAC=BitConverter.macToBytes(strMAC);
        int nCRC=BitConverter.calcCRC16(brMAC);
        if (nCRC>-1)
            nId=nCRC+Constants.SENSOR_ID_ADDITION;
        return nId;
    }


}
