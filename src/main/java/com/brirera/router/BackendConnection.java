/*
 * Moves captured motion data to a backend over HTTPS, either straight away or through local text
 * files kept for a later upload. Motions from the processor given to setProcessor are cloned into
 * a reused upload processor. buildJSONContents turns that copy into one JSON object with library,
 * sensor and movements parts, so the copy must be made first. handleNetworkLoss and executeUpload
 * write that JSON to a timestamped file. uploadLocalFiles starts a worker thread that reads each
 * uploadable file, POSTs it through doBackendUpload and deletes it once the server accepts it.
 * Progress is shared through mState, mFileUploading and mLastUploadWasOK, and results reach a
 * BackendEventListener, which falls back to a logging default when none is given.
 */
package com.brirera.router;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// BackendConnection
// Works with backend via an HTTP connection
public class BackendConnection
{
    public static final String TAG = "BEConnection";

    /**
     * Chunk size for dumpJSON: a 150-character JSON is logged as two 64-character lines and one
     * 22-character line.
     */
    private static final int JSON_DUMP_CHUNK = 64;

    /**
     * Result codes share one int space. NOT_STARTED is negative and NO_ERROR is 0. Codes 1 to 12
     * mark the local step that failed. Codes 20 to 24, PROCESSING and UNKNOWN_ERROR come from
     * translateHttpError. PROCESSING is 200, the same number as HTTP_OK.
     */
    public static final int NOT_STARTED = -1;
    public static final int NO_ERROR = 0;
    public static final int NOT_LOGGED_IN = 1;
    public static final int NO_DATA = 2;
    public static final int BUSY = 3;
    public static final int URL_ERROR = 4;
    public static final int OPEN_ERROR = 5;
    public static final int PROPERTY_ERROR = 6;
    public static final int SET_IO_ERROR = 7;
    public static final int PROTOCOL_ERROR = 8;
    public static final int CONNECT_ERROR = 9;
    public static final int OUTPUT_STREAM_ERROR = 10;
    public static final int STREAM_WRITE_ERROR = 11;
    public static final int FILE_ERROR = 12;
    public static final int PROCESSING = 200;
    public static final int NOT_RECOGNIZED = 20;
    public static final int INVALID_AUTH = 21;
    public static final int PLAYER_NOT_FOUND = 22;
    public static final int CONFLICT = 23;
    public static final int SERVER_ERROR = 24;
    public static final int UNKNOWN_ERROR = 100;

    /**
     * mState moves IDLE to CONNECTING in uploadLocalFiles, then to UPLOADING on the worker, and
     * back to IDLE when the worker ends; isUploading reports any non-idle state.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_UPLOADING = 2;

    public static final String LIBRARY_KEY = "library";
    public static final String LIBRARY_VALUE = "";

    /**
     * When true, makeCopyOfData also writes the raw data of every copied motion to a datalog_
     * file.
     */
    private boolean mUseDataLogging = false;

    private int mState = STATE_IDLE;
    private BackendEventListener mListener = null;

    /**
     * Wraps executeUpload so the send of recent data can run on its own thread.
     */
    private Runnable mUploadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            executeUpload();
        }
    };

    /**
     * Snapshot buffer filled by makeCopyOfData and read by buildJSONContents. It is created once
     * and then cleared and reused, so it holds only the latest copy.
     */
    private MotionProcessor mUploadProcessor;
    private Object mUploadSync = new Object();
    private int mUploadResult = NOT_STARTED;
    private Thread mUploadThread;
    /**
     * While true, setAuthToken and setSensorId change nothing and return false.
     */
    private boolean mInProgress = false;
    private boolean mTerminate = false;
    /**
     * True once any non-empty token has been stored. No later call sets it back to false.
     */
    private boolean mHasAuthToken = false;
    private String mAuthToken = "";
    private String mSensorId = "Brirera_MOTION";

    /**
     * True while the worker sends a batch of files, so endUpload skips the per-file
     * onMotionUploadResult callback.
     */
    private boolean mFileUploading = false;
    /**
     * Written by endUpload after every upload. The file runner reads it to count successful files.
     */
    private boolean mLastUploadWasOK = false;
    private int mFilesToUpload = 0;
    private int mFilesUploaded = 0;

    /**
     * Defaults to true. After each successful upload, the sent JSON is also kept in a captured_
     * file.
     */
    private boolean mDebugBackup = true;

    private void dLog(String msg)
    {
        Log.d(TAG, msg);
    }

    private void eLog(String msg)
    {
        Log.e(TAG, msg);
    }

    public void setDebugCopySave(boolean save)
    {
        mDebugBackup = save;

        dLog("Debug backup is to be saved: " + Helpers.yesNo(save));
    }

    public void setDataLogUse(boolean use)
    {
        // The flag is read while this object is locked; there may be no processor yet.
        synchronized (this)
		{
			mUseDataLogging = use;
		}
    }

    public boolean isUploading()
    {
        synchronized (this)
        {
            return (mState != STATE_IDLE);
        }
    }

    /**
     * Accepts both raw HTTP codes and translated ones: NO_ERROR, 200, 201 and 502 pass. Because
     * PROCESSING equals 200, a translated PROCESSING result passes too, even though it comes from
     * a 502.
     */
    public static boolean isOkReply(int resp)
    {
        return (resp == NO_ERROR || resp == HttpURLConnection.HTTP_CREATED || resp == HttpURLConnection.HTTP_OK
                || resp == HttpURLConnection.HTTP_BAD_GATEWAY);
    }

    /**
     * Codes with no case, UNKNOWN_ERROR included, fall to the default, so errorMessage(100) gives
     * "unknown error 100".
     */
    public static String errorMessage(int errCode)
    {
        String msg;

        switch (errCode)
        {
        case NOT_STARTED:
            msg = "not started";
            break;
        case NO_ERROR:
            msg = "OK";
            break;
        case NOT_LOGGED_IN:
            msg = "not logged in/missing authentication";
            break;
        case NO_DATA:
            msg = "no data or motion processor is null";
            break;
        case BUSY:
            msg = "another operation in progress";
            break;
        case URL_ERROR:
            msg = "URL encoding error";
            break;
        case OPEN_ERROR:
            msg = "connection open error";
            break;
        case PROPERTY_ERROR:
            msg = "request property setup error";
            break;
        case SET_IO_ERROR:
            msg = "I/O set up error";
            break;
        case PROTOCOL_ERROR:
            msg = "protocol error";
            break;
        case CONNECT_ERROR:
            msg = "connect error";
            break;
        case OUTPUT_STREAM_ERROR:
            msg = "output stream error";
            break;
        case STREAM_WRITE_ERROR:
            msg = "stream write error";
            break;
        case FILE_ERROR:
            msg = "local file save error";
            break;
        case PROCESSING:
            msg = "data is being processed";
            break;
        case NOT_RECOGNIZED:
            msg = "not recognized";
            break;
        case INVALID_AUTH:
            msg = "invalid authentication";
            break;
        case PLAYER_NOT_FOUND:
            msg = "player not found";
            break;
        case CONFLICT:
            msg = "server indicated a conflict";
            break;
        case SERVER_ERROR:
            msg = "server error";
            break;

        default:
            msg = "unknown error " + errCode;
        }

        return msg;
    }

    /**
     * A null or empty token keeps the previous one. The return value says whether any token is
     * held, so after a valid token, setAuthToken("") still returns true.
     */
    public boolean setAuthToken(String authToken)
    {
        boolean ok = false;

        if (!mInProgress)
        {
            if (null != authToken && !authToken.isEmpty())
            {
                mAuthToken = authToken;
                mHasAuthToken = true;
            }

            ok = mHasAuthToken;
        }

        return ok;
    }

    /**
     * Unlike setAuthToken, this returns true only when the id was actually replaced; otherwise the
     * previous id, or the default, stays.
     */
    public boolean setSensorId(String sensorID)
    {
        boolean ok = false;

        if (!mInProgress)
        {
            if (null != sensorID && !sensorID.isEmpty())
            {
                mSensorId = sensorID;
                ok = true;
            }
        }

        return ok;
    }

    /**
     * A null listener is replaced by mDummyListener, so callers of mListener never need a null
     * check.
     */
    public void setListener(BackendEventListener listener)
    {
        if (null != listener)
            mListener = listener;
        else
            mListener = mDummyListener;
    }

    public void setProcessor(MotionProcessor mp)
    {
        mProcessor = mp;
    }

    /**
     * Bad arguments leave the defaults: without a token mHasAuthToken stays false, and
     * uploadLocalFiles then reports NOT_LOGGED_IN.
     */
    public BackendConnection(String authToken, String sensorID, BackendEventListener listener)
    {
        setAuthToken(authToken);
        setSensorId(sensorID);
        setListener(listener);
    }

    /**
     * Blocks until the worker thread ends. Any exception from join is ignored, and the reference
     * is dropped so a later upload creates a new thread.
     */
    public void stop()
    {
        mTerminate = true;

        if (mUploadThread != null)
        {
            try
            {
                mUploadThread.join();
            }
            catch (Exception ex)
            {
                // do nothing
            }
        }

        mUploadThread = null;
    }

    /**
     * Live motion data supplied through setProcessor; only handleNetworkLoss reads it.
     */
    private MotionProcessor mProcessor;

    /**
     * Holds the lock on mp for the whole copy, so motions can't be added to or removed from mp
     * while it is cloned and then cleared. With logging on, mp.get(0) needs at least one motion;
     * handleNetworkLoss checks the count before calling.
     */
    private void makeCopyOfData(MotionProcessor mp)
    {
		MotionProcessor mpUpload;

        synchronized (mp)
		{
			String name = mp.getName();

			if (mUploadProcessor == null)
				mUploadProcessor = new MotionProcessor(name);
			else
			{
				// On reuse, both the motions and the prefilter state from the previous copy are
				// dropped before new clones go in.
				mUploadProcessor.clear();
				mUploadProcessor.resetAllPrefilters();
			}

			mUploadProcessor.setName(name);

			mpUpload = mUploadProcessor;

			DetectedMotion motion;
			MotionDataLogger dataLogger = null;

			if (mUseDataLogging)
			{
				dataLogger = new MotionDataLogger();
				// The log is started from the publish time of the first live motion.
				dataLogger.start(mp.get(0).publish_time);
			}

			for (int i = 0; i < mp.getCount(); i++)
			{
				// Getting derived values from the prefiltered data
				// will produce different results than from the raw data
				// and, of course, slower... so let's clone...
				motion = mp.cloneMotion(i);
				mpUpload.add(motion);
				if (mUseDataLogging)
					dataLogger.put(mp.get(i).getRawData());
			}

			if (mUseDataLogging)
			{
				String dataContents = dataLogger.end();
				saveLoggerContents(dataContents);
			}

			// After the copy, the live buffer is emptied, so the upload processor is the only
			// holder of these motions.
			mp.clear();
			mp.resetAllPrefilters();
		}
    }

    // check all JSON files beforehand
    public boolean hasUploadableFiles()
    {
        synchronized (this)
        {
			String[] names = Helpers.getUploadableFiles();
            return (null != names && names.length > 0);
        }
    }

    /**
     * Records the outcome for the file runner's count. The listener hears it only for single
     * uploads, not for each file of a batch.
     */
    private void endUpload(int result)
    {
        if (result == NO_ERROR)
            mLastUploadWasOK = true;
        else
            mLastUploadWasOK = false;

        // do not notify if just reporting one file done.
        if (!mFileUploading)
            mListener.onMotionUploadResult(result);
    }

    /**
     * These builders give bare JSON fragments such as "library" : "..." with no braces or commas;
     * buildJSONContents adds those.
     */
    private String addPktLibraryPart(String src)
    {
        return src + Helpers.makeQuotedString(LIBRARY_KEY) + " : " + Helpers.makeQuotedString("urn:brirera:soccer:1");
    }

    private String getPktLibraryPart()
    {
        return Helpers.makeQuotedString(LIBRARY_KEY) + " : " + Helpers.makeQuotedString("urn:brirera:soccer:1");
    }

    private String addPktSensorPart(String src)
    {
        return src + Helpers.makeQuotedString("sensor") + " : " + Helpers.makeQuotedString(mSensorId);
    }

    private String getPktSensorPart()
    {
        return Helpers.makeQuotedString("sensor") + " : " + Helpers.makeQuotedString(mSensorId);
    }

    /**
     * Maps HTTP status to result codes. Example: 503 falls in the 500 to 505 range and gives
     * SERVER_ERROR, while 403 has no case and gives UNKNOWN_ERROR.
     */
    public int translateHttpError(int httpErr)
    {
        int rmErr;

        switch (httpErr)
        {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_CREATED:
            rmErr = BackendConnection.NO_ERROR;
            break;

        case HttpURLConnection.HTTP_BAD_REQUEST : // not recognized
            rmErr = BackendConnection.NOT_RECOGNIZED;
            break;

        case HttpURLConnection.HTTP_UNAUTHORIZED : // invalid or no authentication
            rmErr = BackendConnection.INVALID_AUTH;
            break;

        case HttpURLConnection.HTTP_NOT_FOUND : // player not found
            rmErr = BackendConnection.PLAYER_NOT_FOUND;
            break;

        case HttpURLConnection.HTTP_CONFLICT : // conflict
            rmErr = BackendConnection.CONFLICT;
            break;

        case HttpURLConnection.HTTP_BAD_GATEWAY : // processing
            rmErr = BackendConnection.PROCESSING;
            break;

        default :
            if (httpErr >= HttpURLConnection.HTTP_INTERNAL_ERROR && httpErr <= HttpURLConnection.HTTP_VERSION) // server error
                rmErr = BackendConnection.SERVER_ERROR;
            else
                rmErr = BackendConnection.UNKNOWN_ERROR;
        }

        return rmErr;
    }

    // save JSON contents to a text file
    private String putToFile(String fileContents)
    {
        // Files are named upload_ plus the time in whole seconds, which is the pattern this class
        // later picks up as uploadable.
        String fname = Helpers.getLocalDirectory() + "upload_" +  System.currentTimeMillis() / 1000 + ".txt";
        BufferedWriter bw = null;

        dLog("JSON file: " + fname);

        try
        {
            File f = new File(fname);
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(fileContents);
            bw.flush();
            bw.close();
            return fname;
        }
        catch (Exception e)
        {
            eLog("Writing JSON to file failed: " + e.getMessage());
        }
        finally
        {
            // Runs after the close in the try as well. Closing a closed BufferedWriter again has
            // no effect.
            if (bw != null) try
            {
                bw.close();
            }
            catch (Exception e2)
            {
                // do nothing
            }
        }

        // An empty name means nothing was saved; handleNetworkLoss tests for that, and
        // doBackendUpload then skips deletion.
        return "";
    }

    // save JSON contents to a text file - debug version for capturing data that was not necessarily submitted
	// TODO: make a genericised version with a name prefix
    private String saveCopy(String fileContents)
    {
        // Same write as putToFile, but with the captured_ prefix, so these backups are kept apart
        // from the upload_ files.
        String fname = Helpers.getLocalDirectory() + "captured_" +  System.currentTimeMillis() / 1000 + ".txt";
        BufferedWriter bw = null;

        dLog("CAPTURE file: " + fname);

        try
        {
            File f = new File(fname);
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(fileContents);
            bw.flush();
            bw.close();
            return fname;
        }
        catch (Exception e)
        {
            eLog("Writing JSON to file failed: " + e.getMessage());
        }
        finally
        {
            if (bw != null) try
            {
                bw.close();
            }
            catch (Exception e2)
            {
                // do nothing
            }
        }

        return "";
    }

    private boolean saveLoggerContents(String dataLogSource)
    {
		// Writes the raw data log as datalog_<seconds>.cs in the local directory.
		String name = makeStampedLocalName("datalog_", "cs");
		return saveStringDataToFile(name, dataLogSource);
    }

    // local directory + prefix + time stamp in seconds + extension
    // calls Helpers.getLocalDirectory();
    private String makeStampedLocalName(String prefix, String fnSfx)
    {
        // Example: the prefix "datalog_", the suffix "cs" and 12345678 ms give the local directory
        // plus "datalog_12345.cs"; milliseconds are cut to whole seconds.
        return Helpers.getLocalDirectory() + prefix + System.currentTimeMillis() / 1000 + "." + fnSfx;
    }

    // TODO: move this method to the Helpers class
    private boolean saveStringDataToFile(String fname, String strContents)
    {
        // Returns true only when the whole string was written and flushed; any exception is logged
        // and gives false.
        BufferedWriter bw = null;

        dLog("Saving to file: " + fname);

        try
        {
            File f = new File(fname);
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(strContents);
            bw.flush();
            bw.close();

            dLog("File " + fname + " + written OK.");

            return true;
        }
        catch (Exception e)
        {
            eLog("Writing data to file failed: " + e.getMessage());
        }
        finally
        {
            if (bw != null) try
            {
                bw.close();
            }
            catch (Exception e2)
            {
                // do nothing
            }
        }

        return false;
    }

    // TODO: these are synchronous calls... not good for a GUI thread
    // ...but they are always used inside a worker thread, so it's OK.
    private String tryReadFileContents(String name)
    {
        // Reads the whole file into one string with line breaks removed. Any read error gives ""
        // even after a partial read, and an empty file also gives "", which the runner treats as
        // no contents.
        FileReader fr = null;
        BufferedReader br = null;

        StringBuilder bld = new StringBuilder();
        boolean ok = false;

        try
        {
            fr = new FileReader(name);
            br = new BufferedReader(fr);

            String line;

            while ((line = br.readLine()) != null)
            {
                bld.append(line); // do not add nl, to keep JSON contents in one line
            }

            ok = true;
        }
        catch (Exception e)
        {
            eLog("tryReadFileContents error: " + e.getMessage());
        }

        try
        {
            if (br != null)
                br.close();
            if (fr != null)
                fr.close();
        }
        catch (Exception e2)
        {
            // ignore
        }

        return (ok) ? bld.toString() : "";
    }

    /**
     * The checks run in a fixed order: no files gives NO_DATA before the token is checked, and
     * then BUSY. NO_ERROR means only that the worker started; the outcome arrives through the
     * listener.
     */
    public int uploadLocalFiles()
    {
        synchronized (this)
        {
            dLog("uploadLocalFiles");

            int err = NO_ERROR;

            // check if data is available

            if (!hasUploadableFiles())
            {
                eLog("Begin local: no files!");

                err = NO_DATA;
            }
            // check if already logged in
            else if (!mHasAuthToken)
            {
                eLog("uploadLocalFiles : not logged in!");

                err = NOT_LOGGED_IN;
            }
            // check that no upload is running
            else if (mState == STATE_CONNECTING || mState == STATE_UPLOADING)
            {
                eLog("uploadLocalFiles : busy!");

                err = BUSY;
            }
            else
            {
                dLog("uploadLocalFiles : starting!");
                // The state is set before the thread starts, so a second call made at once already
                // sees BUSY.
                mState = STATE_CONNECTING;
                mUploadThread = new Thread(mFileUploadRunner);
                mUploadThread.start();
                err = NO_ERROR;
            }

            return err;
        }
    }

    // logs the JSON in chunks of JSON_DUMP_CHUNK characters
    private void dumpJSON(String header, String js)
    {
        // Example: length 150 gives nChunks 2 and rem 22. The loop logs [0,64) and [64,128), and
        // the final line logs [128,150). A length of exactly 128 ends with an empty last line.
        int nChunks = js.length() / JSON_DUMP_CHUNK;
        int rem = js.length() % JSON_DUMP_CHUNK;
        int i;
        String s;

        dLog("*** " + header + " ***");
        dLog("JSON DUMP:");

        for (i = 0; i < nChunks; i ++)
        {
            s = js.substring(i*JSON_DUMP_CHUNK , i*JSON_DUMP_CHUNK + JSON_DUMP_CHUNK);

            dLog(s);
        }

        s = js.substring(i*JSON_DUMP_CHUNK , i*JSON_DUMP_CHUNK + rem);
        dLog(s);
    }

    // for saving to a file
    public String buildJSONContents()
    {
        // Builds the JSON from mUploadProcessor, so makeCopyOfData or another filler must have run
        // first. With no motions it returns "" instead of an object with an empty array.
        synchronized (this)
        {
			StringBuilder bld = new StringBuilder();

			// header
			bld.append("{");
			bld.append(addPktLibraryPart(""));
			bld.append(",");
			bld.append(addPktSensorPart(""));
			bld.append(",");
			bld.append(Helpers.beginJSONArray("movements"));

			int n = mUploadProcessor.getCount();
			int iLast = n - 1;

			String motionData;

			if (n < 1) // no data..
				return "";

			for (int i = 0; i < n; i++)
			{
				// process may return "" for a motion it drops, and such records are left out of
				// the array.
				motionData = mUploadProcessor.process(i);

				if (!motionData.isEmpty()) // some records can be dropped!!!
				{
					// A comma follows each kept record except the last index. If the last records
					// are dropped, the output ends in a comma, which the check below removes.
					// Example: records 0 and 1 kept and 2 dropped give "a,b," and then "a,b".
					if (i < iLast)
						motionData += ",";
					bld.append(motionData);
				}
			}

			// Just in case the array is empty (maybe we may want NOT to check here and put it the inner logic)
			if (bld.lastIndexOf(",") == bld.length() - 1)
				bld.deleteCharAt(bld.length() - 1);

			// end of array, end of object
			bld.append("]");
			bld.append("}");

            return bld.toString();
        }
    }

    /**
     * Logs the Authorization and Content-Type header fields of the connection for debugging; each
     * lookup failure is logged and skipped.
     */
    private void debugUrlConnection(HttpURLConnection urlCon)
    {
        String s;

        try
        {
            s = urlCon.getHeaderField("Authorization");
            dLog("DBG URL: \"Authorization\" = \"" + s + "\".");
        }
        catch (Exception e)
        {
            eLog("DBG URL: can't get \"Authorization\".");
        }

        try
        {
            s = urlCon.getHeaderField("Content-Type");
            dLog("DBG URL: \"Content-Type\" = \"" + s + "\".");
        }
        catch (Exception e)
        {
            eLog("DBG URL: can't get \"Content-Type\".");
        }
    }

    /**
     * Reads the reply body only to log it. HttpURLConnection throws from getInputStream for error
     * statuses, and that exception is caught here.
     */
    private void tryReadHttpResponse(HttpURLConnection urlCon)
    {
        StringBuilder sb = new StringBuilder();

        String inputLine;

        try
        {
            dLog("Opening input stream.");

            BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));

            dLog("Got reader OK.\n");

            while ((inputLine = in.readLine()) != null)
                sb.append(inputLine); // do not add new line (\n)!

            in.close();

            dLog("Reply from backend: " + sb.toString());
        }
        catch (Exception e)
        {
            eLog("Error when reading input stream: " + e.getMessage());
        }
    }

    // Runs on a worker thread
    public void doBackendUpload(String jsonContents, String fileName)
    {
        // Sends one JSON string as a POST and reports through endUpload. fileName names the local
        // copy to delete on success and may be empty.
        DataOutputStream wr = null;
        HttpURLConnection urlCon = null;

        eLog("doBackendUpload, start.");

        // err tracks the step reached, reported if the upload fails
        int err = URL_ERROR;
        // Starts below 200 so translation is skipped when no response arrives. err then keeps the
        // last step reached, for example CONNECT_ERROR if connect throws.
        int httpResponseCode = UNKNOWN_ERROR;
        boolean okToRead = false;

        try
        {
            dLog("Create URL.");

            URL url = new URL("https://api.backend.example/movement");

            err = OPEN_ERROR;

            dLog("Open connection.");

            urlCon = (HttpURLConnection) url.openConnection();

            err = PROPERTY_ERROR;

            dLog("Set properties.");

            // The stored token is sent as a Bearer credential on every upload.
            urlCon.setRequestProperty ("Authorization", "Bearer " + mAuthToken);
            urlCon.setRequestProperty ("Content-Type", "application/json");

            err = SET_IO_ERROR;

            dLog("Set do I/O.");

            urlCon.setDoOutput (true);
            urlCon.setDoInput (true);

            err = PROTOCOL_ERROR;

            dLog("Set method.");

            urlCon.setRequestMethod("POST");

            err = CONNECT_ERROR;

            dLog("Connect.");

            urlCon.connect();

            err = OUTPUT_STREAM_ERROR;

            dLog("Create output stream.");

            wr = new DataOutputStream(urlCon.getOutputStream());

            err = STREAM_WRITE_ERROR;

            dLog("Write stream.");
            dumpJSON("STREAM WRITE", jsonContents);
            // The body is sent as UTF-8 bytes; the logged dump above is the same text.
            wr.write(jsonContents.getBytes("UTF-8"));

            dLog("Flush and close stream.");

            wr.flush();
            wr.close();

			eLog("*** Stream write is OK ***");

            // Only reached once the body is fully written, so okToRead means that a status code
            // exists.
            httpResponseCode = urlCon.getResponseCode();

            eLog("HTTP response code is " + httpResponseCode + ".");

            okToRead = true;
        }
        catch (IOException e)
        {
            eLog("Upload I/O exception: " + e.getMessage());
        }
        catch (Exception e)
        {
            eLog("Upload exception: " + e.getMessage());
        }

        // reply reading

        if (okToRead)
        {
            eLog("Now reading reply.");

            tryReadHttpResponse(urlCon);
        }

        // Get result message
        if (httpResponseCode >= 200)
            err = translateHttpError(httpResponseCode);

        // cleanup
        if (!fileName.isEmpty())
        {
            // The local file is removed only on NO_ERROR, so any failed or PROCESSING reply leaves
            // it for the next uploadLocalFiles run.
            if (err == NO_ERROR)
                tryRemoveOutputFile(fileName);
        }

        if (err == NO_ERROR)
        {
			// The captured_ backup is written only for accepted uploads, and only while
			// mDebugBackup is on.
			if (mDebugBackup)
	            saveCopy(jsonContents);
		}

        // Always called once per upload, on success and on failure, which keeps mLastUploadWasOK
        // current for the batch counter.
        endUpload(err);
    }

    /**
     * The result of delete is not checked; only exceptions are logged.
     */
    private void tryRemoveOutputFile(String name)
    {
        try
        {
            File f = new File(name);
            f.delete();
        }
        catch (Exception e)
        {
            eLog("File: " + name + " deletion error.");
        }
    }

    /**
     * Deletes every file Helpers.getUploadableFiles lists, without sending them.
     */
    public void removeAllUploadableFiles()
    {
        synchronized (this)
        {
			String[] names = Helpers.getUploadableFiles();

            if (null != names && names.length > 0)
            {
                for (String name : names)
                    tryRemoveOutputFile(name);
            }
        }
    }

    /**
     * Body of the uploadLocalFiles worker. It sends each file in turn, counts the successes and
     * always returns the state to idle at the end.
     */
    private Runnable mFileUploadRunner = new Runnable()
    {
        @Override
        public void run()
        {
            eLog("mFileUploadRunner, checking...");

            // TODO: actually check auth. token validity

            {
                // Without a token the worker reports NOT_LOGGED_IN through endUpload. Since
                // mFileUploading is still false here, the listener hears it.
                if (null == mAuthToken || mAuthToken.isEmpty())
                {
                    endUpload(NOT_LOGGED_IN);
                }
                else
                {
                    // Load and send...
                    mState = STATE_UPLOADING;
                    eLog("mFileUploadRunner, running.");

					// The list is read again, so files added or removed since the check in
					// uploadLocalFiles are reflected here.
					String[] names = Helpers.getUploadableFiles();

					mFilesToUpload = 0;
					mFilesUploaded = 0;

                    if (null != names && names.length > 0)
                    {
                        if (names.length > 1)
                            mListener.onUploadStart("Multiple files.");
                        else
                            mListener.onUploadStart("One local file.");

                        // Set before the loop so that endUpload stays silent per file; the batch
                        // result is reported once through onMultipleFilesUploaded.
                        mFileUploading = true;
                        mFilesToUpload = names.length;
                        mFilesUploaded = 0;

                        for (int i = 0; i < names.length; i++)
                        {
                            eLog("Reading: " + names[i]);

                            String savedJson = tryReadFileContents(names[i]);

                            // A file that is not sent counts as not uploaded.
                            mLastUploadWasOK = false;
                            // Each file's outcome is read right after its upload, so a file that
                            // could not be read adds nothing to mFilesUploaded.
                            if (!savedJson.isEmpty())
                                doBackendUpload(savedJson, names[i]);
                            else
                                eLog("No contents in " + names[i] + "!");

                            if (mLastUploadWasOK)
                                mFilesUploaded ++;
                        }
                    }
                    else if (null == names)
                    {
                        eLog("Names were NULL!");
                    }
                    else
                    {
                        eLog("Name array was empty!");
                    }

                    // report counters
                    mListener.onMultipleFilesUploaded(mFilesToUpload, mFilesUploaded);
                }
            }

            // Cleared on every path so a later single upload notifies the listener again and
            // uploadLocalFiles is no longer BUSY. onMultipleFilesUploaded was already called, even
            // with zero files.
            mFileUploading = false;
            mState = STATE_IDLE;
        }
    };

	// current recent data
    public int handleNetworkLoss()
    {
        synchronized (this)
        {
            // Copies and clears the live data, then writes it to a local file for a later
            // uploadLocalFiles run. Nothing is sent here. If the file can't be written, the
            // motions stay in the live data.
            int err = NO_ERROR;

            // handleNetworkLoss requires at least one live motion, which makeCopyOfData also needs
            // when data logging is on.
            if (null == mProcessor || mProcessor.getCount() < 1)
            {
                eLog("handleNetworkLoss : no data [1]!");

                err = NO_DATA;
            }
            else
            {
                makeCopyOfData(mProcessor);

                String jsonContents = buildJSONContents();

                if (jsonContents.isEmpty())
                {
                    eLog("handleNetworkLoss : no data [2]!");
                    err = NO_DATA;
                }
                else if (putToFile(jsonContents).isEmpty())
                {
                    // Nothing was saved: the copied motions go back to the live data for the next
                    // save.
                    eLog("handleNetworkLoss : saving failed!");
                    // The copied motions are cloned back into the live processor, which
                    // makeCopyOfData emptied.
                    for (int i = 0; i < mUploadProcessor.getCount(); i++)
                        mProcessor.add(mUploadProcessor.cloneMotion(i));
                    err = FILE_ERROR;
                }
                else
                {
                    eLog("handleNetworkLoss : data has been saved!");
                }
            }

            return err;
        }
    }

    // Runs on a worker thread via mUploadRunnable
    private void executeUpload()
    {
        // Builds from whatever mUploadProcessor currently holds, then clears it after saving, so
        // the same motions are not sent twice.
        mState = STATE_UPLOADING;

        String jsonContents = buildJSONContents();

        // send, if any data
        if (null != jsonContents && !jsonContents.isEmpty())
        {
            // save into a file
            String name = putToFile(jsonContents);

            // The data now lives only in the saved file, which doBackendUpload deletes when the
            // send succeeds.
            mUploadProcessor.clear();

            // check auth token status
            if (mHasAuthToken)
            {
                mListener.onUploadStart("Recent data.");

                // Without a token nothing is sent and the listener hears nothing; the saved file
                // waits for uploadLocalFiles.
                doBackendUpload(jsonContents, name);
            }
        }

        mState = STATE_IDLE;
    }

    /**
     * Reports only that a non-empty token was stored at some point; the token is not checked with
     * the server.
     */
    public boolean authIsValid()
    {
        return mHasAuthToken;
    }

    /**
     * Default listener used when none is given. It ignores start and count events and logs each
     * result code with its message.
     */
    private BackendEventListener mDummyListener = new BackendEventListener()
    {
        @Override
        public void onUploadStart(String upMessage)
        {

        }

        @Override
        public void onMotionUploadResult(int result)
        {
            String s = "DummyBackendListener, result";
            s += "code = " + result + ", message: " + BackendConnection.errorMessage(result);
            eLog(s);
        }

        @Override
        public void onMultipleFilesUploaded(int nFilesDone, int nFilesUploaded)
        {

        }
    };
}
