/*
 * Turns detected motions into small JSON event strings, or into an empty string when an event is
 * filtered out. MotionIn drops timestamps outside a fixed window, then dispatches by motion id to
 * the shot, capture or step converter; any other id gets a plain time-and-name event. The
 * converters share state across calls: the last step and kick times and the left and right step
 * counts. The step handler sets these, and the shot and capture handlers read them to pick a side
 * and to suppress events too close to a previous one. Raw sensor counts are divided by the scale
 * values chosen in updateScalings.
 */
package com.brirera.router;

import android.util.Log;

import java.util.ArrayList;

public class PreFilterFut {
    public static final String TAG = "PreFilter";
    /**
     * This is the object handed to JsonConvert: time and mov strings plus a list of named
     * parameters. Fields that are never set stay null.
     */
    class MotJSON { // JSON descript. of a motion
        public String time;
        public String mov;
        public ArrayList<parm> parms;
        public MotJSON() {
            parms = new ArrayList<parm>();
        }
    };
    class parm {
        public parm(String p, String v) {
            param = p;
            value = v;
        }
        public String param;
        public String value;
    };


    /**
     * A step that arrives more than this long after the last accepted step restarts both step
     * counts and produces no event.
     */
    public static final long LAST_STEP_THRESHOLD = 60000; // 60 seconds
    /**
     * These start at 0 and are not cleared by Reset, so they carry over between sessions.
     */
    long last_step;
    long last_kick;

    /**
     * The defaults equal index 3 of each table in updateScalings.
     */
    private double a_scaleVal = 1024.0;
    private double g_scaleVal = 8.192;
    private double m_scaleVal = 7.81;

    public int step_count_left;
    public int step_count_right;
    public double total_length_cm;

    public PreFilterFut() {
        Reset();
    }

    private void dLog(String s) {
        Log.d(TAG, s);
    }

    private void eLog(String s) {
        Log.e(TAG, s);
    }

    /**
     * Each index from 0 to 3 halves the divisor, for example acceleration going from 8192 down to
     * 1024. Indexes outside 0 to 3 leave that sensor's divisor unchanged.
     */
    public void updateScalings(int accScale, int gyroScale, int magScale) {
        if (accScale == 0) {
            a_scaleVal = 8192.0;
        } else if (accScale == 1) {
            a_scaleVal = 4096.0;
        } else if (accScale == 2) {
            a_scaleVal = 2048.0;
        } else if (accScale == 3) {
            a_scaleVal = 1024.0;
        }

        if (gyroScale == 0) {
            g_scaleVal = 65.536;
        } else if (gyroScale == 1) {
            g_scaleVal = 32.768;
        } else if (gyroScale == 2) {
            g_scaleVal = 16.384;
        } else if (gyroScale == 3) {
            g_scaleVal = 8.192;
        }

        if (magScale == 0) {
            m_scaleVal = 6842.0;
        } else if (magScale == 1) {
            m_scaleVal = 3421.0;
        } else if (magScale == 2) {
            m_scaleVal = 2281.0;
        } else if (magScale == 3) {
            m_scaleVal = 1711.0;
        }
    }

    /**
     * Only the counts and the total length are cleared; last_step and last_kick keep their values.
     */
    public void Reset() {
        step_count_left = 0;
        step_count_right = 0;
        total_length_cm = 0.0;
    }

    public float convertToRealAcc(float value) {
        // For example, raw 2048 with divisor 1024 gives 2.0.
        return (float) (value / a_scaleVal);
    }

    public int convertToRealGyro(int value)
    {
           // Rounds half away from zero: with divisor 8.192, raw 46 gives 5.62, which rounds to 6,
           // and raw -46 gives -6.
           return value < 0 ? (int) ((value / g_scaleVal) - 0.5) : (int) ((value / g_scaleVal) + 0.5);
    }

    // Convert single buffer to JSON and/or pre-filter event
    private String stepToJSON(DetectedMotion dm) {
        MotJSON p = new MotJSON();
        String json;

        // The first step after a gap is counted for its side and moves last_step, but it emits
        // nothing.
        if(dm.publish_time - last_step > LAST_STEP_THRESHOLD) { // set the step stat to default value
            step_count_left  = 0;// stepcounter for left
            step_count_right = 0;// stepcounter for right
            if (dm.id == Constants.STEP_RIGHT)
                step_count_right = 1;// step counter for right
            if (dm.id == Constants.STEP_LEFT)
                step_count_left  = 1;// step counter for left
            last_step = dm.publish_time;

            json = "";
        }
        else  // track the step statistics
        {
            // A side that gets more than one step ahead is dropped. Starting from left 1, right 1,
            // a right step gives 2 and is emitted, but the next right step gives 3, which is more
            // than 2, so it returns empty. The raised count remains and last_step stays where it
            // was.
            if (dm.id == Constants.STEP_RIGHT) {//right step
                step_count_right++;
                if (step_count_right > step_count_left + 1) {
                    return ""; //check the step alternation , left-right-left-right.. now right-right-right-right
                }
            } else if (dm.id == Constants.STEP_LEFT){
                step_count_left++;
                if (step_count_left > step_count_right + 1) {
                    return ""; //check the step alternation left-right-left-right..now left-left-left-left
                }
            }
            p.time = Long.toString(dm.publish_time);
            p.mov = dm.name;
            if (dm.paramLength == 0) { // no length parameter, generate simple step
                json = JsonConvert.serializeObject(p);
                last_step = dm.publish_time;
            } else {
                double length_cm = 00.0;
                int idx = 0; // start idex to buffer
                // Only the first parameter type is checked. Any other type leaves the length at 0,
                // and pituus 0 is emitted.
                if (dm.paramtype[0] == Constants.PARAMTYPE_STEP_LEN) { // parser for the preprocessed data
                    length_cm = BitConverter.toUInt32(dm.param, idx);
                } else if (dm.paramtype[0] == Constants.ACCGYRO_XYZ_AVG_IDENT) { // parser for the axis values, calculate the estimate based on the data
                    Axint avgA = Helpers.ParseAxInt(dm.param, idx);
                    double avgAx = convertToRealAcc(avgA.x);
                    double avgAy = convertToRealAcc(avgA.y);
                    double avgAz = convertToRealAcc(avgA.z);

                    // If the axis averages sum to 2.2 g, the square root is 1. With timelen 100
                    // the next line then gives 19.5, which the int cast below truncates to 19.
                    length_cm = Math.sqrt(avgAx + avgAy + avgAz - 1.2);

                    length_cm = (dm.timelen * (length_cm) * 0.19) + 0.5; //0.5 it is round up
                }
                // Lengths over 1000 cm, and no length (axis values below 1.2 g), are dropped and do
                // not advance last_step.
                if (length_cm > 1000.0 || Double.isNaN(length_cm)) {
                    json = ""; // filter faulty values
                } else {
                    int int_length = (int) length_cm;
                    // The running total keeps the unrounded length, while the emitted pituus is
                    // the truncated value.
                    total_length_cm += length_cm;
                    p.parms.add(new parm("pituus", Integer.toString(int_length)));
                    json = JsonConvert.serializeObject(p);
                    last_step = dm.publish_time;
                }
            }
        }

        return json;
    }

    // Returns JSON from last shot event (if any)
    private String shotToJSON(DetectedMotion dm) {
        MotJSON p = new MotJSON();
        String json;
        // Anything other than the exact single-sample length and first type is logged and yields
        // no event.
        if (dm.paramLength == Constants.SINGLE_SAMPLE_PARAM_LENGTH && dm.paramtype[0] == Constants.SINGLE_SAMPLE_PARAM_TYPE) {
            int idx = 0; // start idex to buffer
            final SensorValue sv = Helpers.ParseSensorValue(dm.param, idx);
            idx += sv.getParsedSize();
            p.time = Long.toString(dm.publish_time);

            double kickspeed;
            double ax = convertToRealAcc(sv.ax);
            double ay = convertToRealAcc(sv.ay);
            double az = convertToRealAcc(sv.az);
            double gx  = convertToRealGyro(sv.gx);
            double gy = convertToRealGyro(sv.gy);
            double gz = convertToRealGyro(sv.gz);

            // This sum uses the gyro values after rounding, so tiny rotations can count as zero.
            double sumGxyz = Math.abs(gx) + Math.abs(gy) + Math.abs(gz);
            // shot powerful enough with slower start
            if(sumGxyz < Constants.KICK_SPEED_THRESHOLD_1) {
                // Below the threshold, speed depends on gz alone; above it, the acceleration
                // magnitude is divided by the gyro magnitude.
                kickspeed = Math.abs(gz)*0.3;
            }
            else {
                // accelerometer vector magnitude / gyroscope vector magnitude, multiplied by coefficient
                kickspeed = 2023 * Math.sqrt(Math.pow((ax), 2) + Math.pow((ay), 2) + Math.pow((az), 2)) /
                Math.sqrt(Math.pow((gx), 2) + Math.pow(gy, 2) + Math.pow(gz, 2));
            }

            //// filter
            if (kickspeed > 65) {
                // Speeds above 1000 are discarded. Speeds above 65 up to 1000 are scaled by 0.2 or
                // 0.6 depending on which formula made them, so 200 from the ratio formula becomes
                // 120. Speeds of 65 or less are kept as they are.
                if (kickspeed > 1000) {
                    return "";
                } else {
                    if (sumGxyz < Constants.KICK_SPEED_THRESHOLD_1) {
                        kickspeed *= 0.20;
                    } else {
                        kickspeed *= 0.60;
                    }
                }
            }
            Log.e("kick", "speed:" + Double.toString(kickspeed));
            int shot_style;
            // Style comes from gx against gy. gx -10 with gy 12 gives inner, because 15 is more
            // than 12. gx 10 with gy 12 gives chest, because 12 is not more than 12.
            if (gx <= 0 && (1.5 * Math.abs(gx)) > (Math.abs(gy))) {
                shot_style = Constants.R_SHOT_INNER;
            } else if (gx > 0 && (1.2 * Math.abs(gx)) > (Math.abs(gy))) {
                shot_style = Constants.R_SHOT_OUTER;
            } else {
                shot_style = Constants.R_SHOT_CHEST;
            }

            // When there are fewer right steps than left, the style moves into the left-foot range
            // by SHOT_LR_OFFSET.
            if (step_count_right < step_count_left) {
                shot_style = shot_style + Constants.SHOT_LR_OFFSET;
            }
            if (shot_style < 4 ) { // shot came from right

                // A right shot needs |gy| at or above the drop threshold, gy not negative and az
                // not negative. The left branch below mirrors this by requiring gy not positive.
                if (Math.abs(gy) < Constants.SHOT_DROP_THRESHOLD || gy < 0 || az < 0) {
                    json = "";
                } else {
                    p.mov = "potku_O";
                    p.parms.add(new parm("nopeus", Helpers.twoDecimalString(kickspeed)));
                    p.parms.add(new parm("tyyli", Integer.toString(shot_style)));
                    // last_kick is recorded only for shots that are emitted; captureToJSON uses it
                    // to suppress captures that follow within 600.
                    last_kick = dm.publish_time;
                    json = JsonConvert.serializeObject(p);
                    Log.e("kick",json);
                }
            } else {
                if(Math.abs(gy) < Constants.SHOT_DROP_THRESHOLD || gy > 0 || az < 0) {
                    json = "";
                } else {
                    p.mov = "potku_V";
                    p.parms.add(new parm("nopeus", Helpers.twoDecimalString(kickspeed)));
                    p.parms.add(new parm("tyyli", Integer.toString(shot_style)));
                    last_kick = dm.publish_time;
                    json = JsonConvert.serializeObject(p);
                    Log.e("kick",json);
                }
            }
        } else {
            eLog("Single shot parameter failure!");
            json = "";
        }
        return json;
    }

    // Compile a JSON from previously elapsed events
    public String captureToJSON(DetectedMotion dm) {
        MotJSON p = new MotJSON();
        p.time = Long.toString(dm.publish_time);
        String json;

        // With a capture at 10000, a step at 9800 is later than 9750, so the capture is dropped.
        // The same holds for any step time after the capture.
        if(last_step > (dm.publish_time - 250)) { // check right order step-event
            eLog("Abandon receive/possession: step too recent!");
            json = "";
        }
        else if(last_kick > (dm.publish_time - 600))
        {
            json = "";
        }
        else
        {
            // The side comes from the step counts, and a tie goes to haltuun_O.
            if(step_count_right >= step_count_left)
                p.mov = "haltuun_O";
            else
                p.mov = "haltuun_V";
            json = JsonConvert.serializeObject(p);
        }

        return json;
    }

    // Ids of capture (ball catching) motions
    public boolean idIsAnyOfCaptureIdents(int id) {
        return (id == 53 || id == 54 || id == 67 || id == 68);
    }


    public String MotionIn(DetectedMotion dm) {
        String json;

        // Publish times outside this fixed inclusive range are logged and produce no event.
        if(dm.publish_time > 1814021903345L || dm.publish_time < 1514021903345L) {
            Log.e("TIME", "MotionIn" + Long.toString(dm.publish_time));
            json = "";
        }
        else
        {
            // The ids are checked in this order, so the one-shot id is handled before the capture
            // and step ids.
            if(dm.id == Constants.ONE_SHOT_IDENT) {
                json = shotToJSON(dm);
            }
            else if(idIsAnyOfCaptureIdents(dm.id)) {
                json = captureToJSON(dm);

            }
            else if(dm.id == Constants.STEP_RIGHT || dm.id == Constants.STEP_LEFT)
            {
                json = stepToJSON(dm);
            } else
            {
                // Any other id gets a bare time-and-name event with no parameters, and the shared
                // state is not touched.
                MotJSON p = new MotJSON();
                p.time = Long.toString(dm.publish_time);
                p.mov = dm.name;
                json = JsonConvert.serializeObject(p);
            }
        }
        return json;
    }
}
