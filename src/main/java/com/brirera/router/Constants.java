/*
 * Shared constant values for the app. They cover token request fields and endpoints, motion
 * thresholds and conversion divisors, shot and step codes, JSON field names, and file name
 * prefixes. Most are final. A few are plain static fields that any code can change at run time.
 */
package com.brirera.router;

/**
 *  Application-wide constant values
 */
public class Constants
{
    public static final String SCOPE_VALUE="brirera_player_api openid profile";
    public static final String CLIENT_ID_VALUE="YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET_VALUE="YOUR_CLIENT_SECRET";
    public static final String GRANT_TYPE_VALUE="password";
    public static final String DEFAULT_TOKEN_URL="http://api-host.example/user/authenticate";
    public static  final String TEST_USERNAME="test.user@mail.example";
    public static final  String TEST_PASSWORD="YOUR_TEST_PASSWORD";

    public static final double KICK_SPEED_THRESHOLD_1=700.0;
    /**
     * Not final, so it can be changed at run time and every later reader sees the new value.
     */
    public static double SHOT_DROP_THRESHOLD=200.0;

    public static final int SZ_AXINT_VALUE=12;
    public static final int SZ_SENSOR_VALUE=24;
    public static final int SZ_SINGLE_SHOT=8;

    /**
     * Helpers.ConvertToRealGyro divides raw counts by this, so 8192 becomes 1000.
     */
    public static final double REAL_GYRO_DIV=8.192;
    /**
     * Helpers.ConvertToRealAcc divides by this, so 2048 becomes 2.0.
     */
    public static final double REAL_ACC_DIV=1024.0;

    public static final int R_SHOT_INNER=1;
    public static final int R_SHOT_CHEST=2;
    public static final int R_SHOT_OUTER=3;
    public static final int L_SHOT_INNER=5;
    public static final int L_SHOT_CHEST=6;
    public static final int L_SHOT_OUTER=7;
    /**
     * Each left code is the matching right code plus this offset: 1+4=5, 2+4=6 and 3+4=7.
     */
    public static final int SHOT_LR_OFFSET=4;
    public static final int SHOT_STYLE_NONE=0;
    public static final int INVALID_IDENT=-1;
    public static final byte ACCGYRO_XYZ_AVG_IDENT=1;

    /**
     * BitConverter.getSensorId adds this to a 16-bit CRC. The largest id is therefore 20863+65535,
     * which is MAX_ID_SENSOR_ID.
     */
    public static final int SENSOR_ID_ADDITION=20863;

    public static final int MAX_ID_SENSOR_ID=86398;

    public static final int ONE_SHOT_IDENT=77;
    public static final byte PARAMTYPE_STEP_LEN=4;

    /**
     * Not final, like the length below, so both can be changed at run time.
     */
    public static int SINGLE_SAMPLE_PARAM_TYPE=8;
    public static int SINGLE_SAMPLE_PARAM_LENGTH=26;

    public static final int STEP_RIGHT=17;
    /**
     * Evaluates to 20.
     */
    public static final int STEP_LEFT=18+2;

    public static final String JSON_MOT_INDICATOR="mov";
    public static final String JSON_LIB_PART="library";
    public static final String JSON_SENSOR_PART="sensor";
    public static final String JSON_MOT_ARRAY_NAME="movements";
    public static final String JSON_REQ_PROPERTY="application/json";
    public static final String UPLOAD_URL="http://api-host.example/movement";
    public static final String CAPTURE_FILE_PREFIX="captured_";
    public static final String TOKEN_URL=" https://identity-host.example/connect/token";
    public static final String DATALOG_FILE_PREFIX="datalog_";
    public static final String UPLOAD_FILE_PREFIX="upload_";
    /**
     * Ends with a space so a token can be appended straight after it.
     */
    public static final String AUTH_PREFIX="Bearer ";
    public static final String PROP_GRANT_TYPE="grant_type";
    public static final String PROP_CLIENT_SECRET="client_secret";
    public static final String PROP_CLIENT_ID="client_id";
    public static final String PROP_USER="username";
    public static final String PROP_PWD="password";
    public static final String PROP_SCOPE="scope";
    public static final String CURRENT_TOKEN_METHOD="POST";
    public static final String UPLOAD_METHOD="POST";
    public static final String JSON_SOCCER_URN="urn:brirera:soccer:1";


}
