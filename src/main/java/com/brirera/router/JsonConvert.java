package com.brirera.router;

import android.util.Log;

/**
 *   JSON conversion stuff
 *
 */
public class JsonConvert
{
    public static String TAG="JsonConvert";

    private static void eLog(String strMsg)
    {
        Log.e(TAG,strMsg);
    }

    private static void dLog(String strMsg)
    {
        Log.d(TAG,strMsg);
    }

    public static String makeSingleParamSet(PreFilterFut.parm oneParam)
    {
        // Neither field is escaped; this yields e.g. {"param":"Sensor ID","value":"18714"}.
        return "{"+Helpers.makeQuotedString("param")+":"+Helpers.makeQuotedString(oneParam.param)+","+
                Helpers.makeQuotedString("value")+":"+Helpers.makeQuotedString(oneParam.value)+"}";
    }


    /***
     * {
         "mov" : "keskihyokkays_ALL",
         "time" : 975528000,
         "parms" : [
         {
             "param" : "Sensor ID",
             "value" : "18714"
         },
         {
             "param" : "Accelerated to",
             "value" : "20/h"
         },
         {
             "param" : "GPS distance",
             "value" : "4.2 m"
         },
         {
             "param" : "Power available",
             "value" : "52 %"
         },
         {
             "param" : "Power capacity",
             "value" : "370 W"
         },
         {
             "param" : "Intensity",
             "value" : "232 %"
         },
         {
             "param" : "Maximum speed",
             "value" : "29 km/h"
         }
         ]
        }
     */
    public static final String serializeObject(PreFilterFut.MotJSON detMotion)
    {
        // mov is quoted and time is written as a bare number; the object stays open until the
        // closing brace below. parms must not be null.
        String strToSend="{"+Helpers.makeQuotedString(Constants.JSON_MOT_INDICATOR)+":"+Helpers.makeQuotedString(detMotion.mov)+", "+
                Helpers.makeQuotedString("time")+":"+detMotion.time; // No quotes for time number!
        if (detMotion.parms.size()>0)
        {
            strToSend+=", "+Helpers.beginJSONArray("parms");
            int lastPos=detMotion.parms.size()-1;
            for (int z=0;z<detMotion.parms.size();z++)
            {
                PreFilterFut.parm oneParam=detMotion.parms.get(z);
                strToSend+=makeSingleParamSet(oneParam);
                // Commas go only between entries, so the array has none trailing.
                if (z<lastPos) strToSend+=",";
            }
            if (strToSend.endsWith(",")) strToSend=strToSend.substring(0,strToSend.length()-1);
            strToSend+="]";
        }
        else eLog("Goofy parameters : none.");
        strToSend+="}";

        return strToSend;
    }



}
