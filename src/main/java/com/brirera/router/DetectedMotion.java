/*
 * Builds a motion record from a little-endian binary message that starts at a given offset and
 * exposes its parts as public fields. The boolean flag picks the layout. The new layout has two
 * parameter type, position and time entries, plus one extra byte after the parameter length field.
 * The old layout has eight entries and no extra byte. deserialize() stores the bytes it consumed,
 * so cloneRaw() can parse them again. clone() copies the parsed fields instead.
 */
package com.brirera.router;

import android.util.Log;

import java.util.Arrays;

/**
 *  Detected motion record, deserialized from a little endian binary message.
 */
public class DetectedMotion
{
    public static String TAG="DET_M";

    public static final int TIMESTAMP_LENGTH=8;
    public static final int MAX_NR_PARAM_POS_TIME=8;
    public static final int NR_PARAM_POS_TIME_V2=2;
    public static final int MAX_PARAM_LENGTH=128;
    public static final int MAX_NAME_LEN=32;

    // Fields
    public int id;
    public long publish_time;
    public String name;
    public int timelen;
    public byte[] paramtype;	// byte
    public int[] paramPos;		// int16
    public int[] paramTime;		// uint16
    public int nrActualPosTime;
    public int paramLength=0;
    public byte[] param=new byte[MAX_PARAM_LENGTH];
    private byte[] mRawData;
    /**
     * Picks the layout in deserialize(), and cloneRaw() passes it on.
     */
    private boolean mNewMessageVersion=true; // otherwise old message version

    public DetectedMotion()
    {
        super();
    }

    private void eLog(String strMsg)
    {
        Log.e(TAG,strMsg);
    }

    private void dLog(String strMsg)
    {
        Log.d(TAG,strMsg);
    }

    public byte[] getRawData()
    {
        return mRawData!=null?Arrays.copyOf(mRawData,mRawData.length):null;
    }

    /**
     * target must hold at least paramLength bytes; the return value is the number copied.
     */
    public int getParamData(byte[] target)
    {
        System.arraycopy(param,0,target,0,paramLength);
        return paramLength;
    }

    private byte[] makeCopyForName(byte[] src,int start)
    {
        int nChars=0;
        int x=start;
        // Stops at the first zero byte or after 32 bytes, whichever comes first.
        for (;x<start+MAX_NAME_LEN && src[x]!=0 && nChars!=MAX_NAME_LEN;nChars++,x++) ;
        byte[] nameBuffer=new byte[nChars];
        System.arraycopy(src,start,nameBuffer,0,nChars);
        return nameBuffer;
    }

    @Override
    public DetectedMotion clone()
    {
        DetectedMotion motClone=new DetectedMotion();
        motClone.id=id;
        motClone.publish_time=publish_time;
        motClone.name=name;
        motClone.timelen=timelen;
        // Only the first nrActualPosTime entries are copied; the clone shares the raw data, so a
        // clone can be cloned again, and keeps the default message version.
        motClone.nrActualPosTime=nrActualPosTime;
        motClone.mRawData=mRawData;
        motClone.paramtype=Arrays.copyOf(paramtype,nrActualPosTime);
        motClone.paramPos=Arrays.copyOf(paramPos,nrActualPosTime);
        motClone.paramTime=Arrays.copyOf(paramTime,nrActualPosTime);
        motClone.paramLength=getParamData(motClone.param);

        return motClone;
    }

    public DetectedMotion cloneRaw()
    {
        // Works only on a record built from bytes. With the no-argument constructor there is no
        // raw data, and parsing null throws NullPointerException.
        return new DetectedMotion(getRawData(),0,mNewMessageVersion);
    }

    public DetectedMotion(byte[] input,int start,boolean newMessageVersion)
    {
        mNewMessageVersion=newMessageVersion;
        deserialize(input,start);
    }

    public DetectedMotion(byte[] input,boolean newMessageVersion)
    {
        this(input,0,newMessageVersion);
    }

    private void tempFixName()
    {
        // Shorten a direction suffix to a single letter
        String strLC=name.toLowerCase();
        String shotDir="O";
        int posDir=strLC.indexOf("oikealla__");
        if (posDir<0)
        {
            shotDir="V";
            posDir=strLC.indexOf("vasemmalla__");
        }
        if (posDir>=0)
        {
            name=strLC.substring(0,posDir)+shotDir;
        }

    }

    public void deserialize(byte[] input,int start)
    {
        int position=start;
        int triggerLen=0;
        if (mNewMessageVersion)
        {   // new
            // The new layout puts parameters at fixed offsets: id 0, name 4, time 36, length 44,
            // pad 46, types 47, positions 49, times 53, param length 57, extra byte 61, params 62.
            nrActualPosTime=NR_PARAM_POS_TIME_V2;
            triggerLen=1;
        }
        else
        {   // old
            // The old layout moves the later fields: positions start at 55, times at 71, the param
            // length at 87 and the params at 91.
            nrActualPosTime=MAX_NR_PARAM_POS_TIME;
            triggerLen=0;
        }
        paramtype=new byte[nrActualPosTime];
        paramPos=new int[nrActualPosTime];
        paramTime=new int[nrActualPosTime];

        id=BitConverter.toInt32(input,position);  // 4
        position+=4;
        // The bytes are decoded with the platform default charset.
        name=new String(makeCopyForName(input,position));  // 32-bytes, not a unicode string!
        tempFixName();
        position+=MAX_NAME_LEN;
        publish_time=BitConverter.toInt64(input,position);
        position+=TIMESTAMP_LENGTH;
        timelen=BitConverter.toUInt16(input,position);
        position+=2;

        position+=1;	// packing byte
        System.arraycopy(input,position,paramtype,0,nrActualPosTime);
        position+=nrActualPosTime;
        for (int x=0;x<nrActualPosTime;x++)
        {
            paramPos[x]=BitConverter.toInt16(input,position);
            position+=2;
        }

        for (int x=0;x<nrActualPosTime;x++)
        {
            paramTime[x]=BitConverter.toUInt16(input,position);
            position+=2;
        }

        paramLength=BitConverter.toInt32(input,position);
        position+=triggerLen;
        // Accepts 1..128 bytes, and only when the whole block lies inside input.
        if (paramLength>0 && paramLength<=MAX_PARAM_LENGTH && input.length>=position+4+paramLength)
        {
            System.arraycopy(input,position+4,param,0,paramLength);
        }
        else
        {   // "no param!"
            paramLength=0;
        }
        // When the length was rejected, only the 4-byte length field and the extra byte are
        // consumed.
        position+=4+paramLength;

        // The raw copy is the whole record: header, paramLength field, the extra byte of the new
        // version and the kept param bytes; cloneRaw() parses it again from offset 0.
        mRawData=Arrays.copyOfRange(input,start,position);
    }

}
