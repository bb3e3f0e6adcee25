/*
 * Static helpers shared by the router code. They build small JSON text fragments, construct
 * SensorValue and Axint objects from buffers, and scale raw accelerometer and gyro counts. They
 * also list upload files in the external storage root, format numbers and epoch seconds as text,
 * and check dotted IPv4 strings.
 */
package com.brirera.router;

import android.os.Environment;
import android.util.Patterns;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper functions
 */
public class Helpers
{
    public static final String TAG="Helpers";

    /**
     * Inner quotes are not escaped, and null text becomes "\"null\"".
     */
    public static String makeQuotedString(String from)
    {
        return "\""+from+"\"";
    }


    public static String addQuotedString(String addThis,String toThis)
    {
        return toThis+makeQuotedString(addThis);
    }

    public static String beginJSONArray(String indicator)
    {
        // beginJSONArray("parms") gives "\"parms\":[", and the caller adds the closing bracket.
        return makeQuotedString(indicator)+":"+"[";
    }


    public static SensorValue ParseSensorValue(byte[] buf_d,int sensorStart)
    {
        return new SensorValue(buf_d,sensorStart);
    }

    public static float ConvertToRealAcc(float value_int)
    {
        // 512 becomes 0.5.
        return (float)(value_int/Constants.REAL_ACC_DIV);
    }

    public static int ConvertToRealGyro(int value_int)
    {
        // converts raw gyro counts to degrees/sec, rounded half away from zero
        double round_it;
        // The int cast truncates toward zero, so the ±0.5 gives rounding: -12 gives -1.46-0.5 =
        // -1.96, which becomes -1, and 8192 gives 1000.
        if (value_int<0) round_it=(value_int/Constants.REAL_GYRO_DIV)-0.5;
        else round_it=(value_int/Constants.REAL_GYRO_DIV)+0.5;
        return (int)round_it;
    }

    public static Axint ParseAxInt(byte[] buf,int axIntStart)
    {
        // get data
        return new Axint(buf,axIntStart);
    }


    /**
     * Returns null, not an empty array, when no file matches or the directory cannot be listed.
     */
    public static String[] getUploadableFiles()
    {
        String[] targets=null;
        File fDir=new File(getLocalDirectory());
        File[] filesFound=fDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
                String tmpName=pathname.getAbsolutePath();
                int sep=tmpName.lastIndexOf('/');
                // Only the name after the last '/' is tested against the prefix.
                if (sep>0) tmpName=tmpName.substring(sep+1);
                return !tmpName.isEmpty() && tmpName.startsWith(Constants.UPLOAD_FILE_PREFIX);
            }
        });

        if (filesFound!=null && filesFound.length>0)
        {
            targets=new String[filesFound.length];
            for (int f=0;f<filesFound.length;f++)
                targets[f]=filesFound[f].getAbsolutePath();
        }
        return targets;
    }

    public static String getLocalDirectory()
    {
        String strDir=Environment.getExternalStorageDirectory().getAbsolutePath();
        // The trailing slash lets callers append a bare file name.
        if (!strDir.endsWith("/"))
            strDir=strDir+"/";
        return strDir;
    }

    public static String yesNo(boolean yesNo)
    {
        return yesNo?"YES":"NO";
    }

    public static final String timeFromSeconds(int nSeconds)
    {
        // Multiplying by a long avoids int overflow for any seconds value; the date is formatted
        // with the default zone and locale.
        long timeMs=nSeconds*1000L;
        Date timeStamp=new Date(timeMs);
        SimpleDateFormat dtFormat=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return dtFormat.format(timeStamp);
    }

    public static String twoDecimalString(double value)
    {
        // Locale.US keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.US,"%.2f",value);
    }

    public static String threeDecimalString(double value)
    {
        return String.format(Locale.US,"%.3f",value);
    }

    public static String fourDecimalString(double value)
    {
        return String.format(Locale.US,"%.4f",value);
    }

    public static final boolean validIP(String strIpAddress)
    {
        boolean valid=false;
        try
        {
            // Dotted IPv4 text only: a host name or any other text is not an address.
            valid=Patterns.IP_ADDRESS.matcher(strIpAddress).matches();
        }
        catch (Exception enrr)
        {
            // Null input makes matcher() throw, so null gives false.
            valid=false;
        }
        return valid;
    }



}
