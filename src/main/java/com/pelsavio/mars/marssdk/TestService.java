/*
 * Runs one batch scan each time the service is started. A background Scanner task clears earlier
 * output on external storage, extracts patterns, starts a ScanEngine, scans every file listed
 * under the scan folder one at a time, and writes each result into result.json. Engine setup must
 * finish before any task is scanned, and the engine is stopped in the task's finally block. An
 * empty finish file is created when the task ends, whether or not scanning succeeded, except when
 * the engine returns no result for a file.
 */
package com.pelsavio.mars.marssdk;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.mars.marssdk.scan.EngineException;
import com.pelsavio.mars.marssdk.scan.OnScanEventsListener;
import com.pelsavio.mars.marssdk.scan.ScanCtx;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ScanResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestService extends Service {
    public static final String TAG = "TestService";

    /**
     * Deleted at the start of every run and recreated once the run ends, so while it is absent a
     * run is in progress or was cut short.
     */
    private static final File finishMark = new File(Environment.getExternalStorageDirectory(), "finish");
    /**
     * Rewritten on every run: an opening bracket, then one scan result per line, and a closing
     * bracket only when every listed file was scanned.
     */
    private static final File resultFile = new File(Environment.getExternalStorageDirectory(), "result.json");

    private static final String scanDirPath;
    private static final String patternDirPath;
    static {
        String basePath = Environment.getExternalStorageDirectory() + File.separator;
        scanDirPath = basePath + "scan";
        patternDirPath = basePath + "pattern";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "TestService onCreate...");

        Log.d(TAG, "Pattern dir: " + patternDirPath);
        Log.d(TAG, "Scan    dir: " + scanDirPath);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onCreate();

        Log.d(TAG, "onStartCommand...");

        // Every start command launches a new Scanner, so each start scans the whole folder again
        // and overwrites the earlier result file.
        new Scanner().execute();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Fills a ScanCtx with the pattern folder, the app's private files folder for temporary data,
     * one local and two cloud threads, the update and query servers with their credentials, and a
     * timeout of 10000 with 3 retries. It then starts the engine with it; a false return becomes
     * an EngineException, so the caller skips scanning.
     */
    private ScanEngine setupEngine() throws EngineException {
        ScanEngine engine = new ScanEngine(getApplicationContext());
        ScanCtx ctx = new ScanCtx();
        ctx.setPatternFolder(patternDirPath);
        ctx.setTempFolder(getFilesDir().getAbsolutePath());
        ctx.setLocalThreadNum(1);
        ctx.setCloudThreadNum(2);
        ctx.setDomain("http://203.0.113.10:8000");
        ctx.setProxy(null);
        ctx.setPath("/sdk/pattern/update");
        ctx.setUser("YOUR_USER");
        ctx.setPwd("YOUR_PASSWORD");
        ctx.setId("YOUR_APP_ID");
        ctx.setQueryDomain("https://query.example");
        ctx.setQueryPath("/app/tmmi");
        ctx.setQueryUser("YOUR_QUERY_USER");
        ctx.setQueryPwd("YOUR_QUERY_PASSWORD");
        ctx.setTimeout(10000);
        ctx.setRetry(3);
        // ResultListener's callbacks are empty, so scan results reach this class only through
        // scanFileBlocked's return value.
        if (!engine.start(ctx, new ResultListener())) throw new EngineException("start engine error.");
        return engine;
    }

    /**
     * Wraps every file that ScanEngine.listAllFiles puts into the list for this folder in a
     * ScanTaskInfo keyed by its absolute path. The other constructor arguments are passed as null
     * or false. The list is empty when the folder holds no files, which the caller treats as an
     * error.
     */
    private List<ScanEngine.ScanTaskInfo> listScanFiles(String path) throws EngineException {
        List<ScanEngine.ScanTaskInfo> taskInfoList = new ArrayList<>();
        File dir = new File(path);
        List<File> files = new ArrayList<>();
        ScanEngine.listAllFiles(dir, files);
        for (File file : files) {
            taskInfoList.add(new ScanEngine.ScanTaskInfo(file.getAbsolutePath(), null, false, null, false, null));
            Log.d(TAG, file.getAbsolutePath());
        }
        return taskInfoList;
    }

    private class Scanner extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ScanEngine scanEngine = null;
            FileWriter writer = null;

            // Removing the old marker and result first keeps output from an earlier run from being
            // taken for this one.
            if (finishMark.exists())
                finishMark.delete();

            if (resultFile.exists())
                resultFile.delete();

            try {
                writer = new FileWriter(resultFile);
                // Written before the engine starts, so a failure in any later step leaves only
                // this opening bracket in the file.
                writer.write("[\n");

                Log.d(TAG, "extract pattern...");
                PatternExtractor patternExtractor = new PatternExtractor(getApplicationContext());
                patternExtractor.extractPattern();
                Log.d(TAG, "start engine...");
                scanEngine = setupEngine();
                Log.d(TAG, String.format("pattern version is %s", scanEngine.getPatternVersion()));
                Log.d(TAG, "scan files...");
                List<ScanEngine.ScanTaskInfo> scanTaskInfoList = listScanFiles(scanDirPath);
                // Throwing here still reaches the finally block, which stops the engine that was
                // just started.
                if (scanTaskInfoList.size() == 0) throw new EngineException("there is no file in scan dir.");
                Log.d(TAG, String.format("file num: %d", scanTaskInfoList.size()));
                // Only the low two bits of the global scan type are kept, so the value passed on
                // is 0 to 3; a gScanType of 6 gives 2.
                int scanType = (ScanEngine.gScanType & 3);
                long start_all_time = System.currentTimeMillis();
                int fileNum = 0;
                for (ScanEngine.ScanTaskInfo taskInfo : scanTaskInfoList) {
                    fileNum += 1;
                    long start = System.currentTimeMillis();
                    Log.d(TAG, String.format("[%d/%d] scan %s...", fileNum, scanTaskInfoList.size(), taskInfo.getPath()));
                    ScanResult result = scanEngine.scanFileBlocked(taskInfo, scanType, 0);
                    // The finally block still runs on this early return, so the engine is stopped
                    // and the writer closed, leaving the list unterminated.
                    if (result == null) {
                        Log.d(TAG,
                                "Scan result null. target = \"" + taskInfo.getPath() +
                                        "\", scan type = " + scanType);
                        // Stop without closing the result list or writing the finish mark
                        return null;
                    }
                    String scanresult = result.toString();
                    Log.d(TAG, scanresult);
                    long end = System.currentTimeMillis();
                    // fileNum starts at 1 inside the loop, so the average never divides by zero;
                    // after 4 files and 2000 ms in total it reports 500 ms.
                    Log.d(TAG, String.format("This cost: " + (end - start) + " ms        All cost by now: " + (end - start_all_time) + " ms        Average cost: " + ((end - start_all_time) / fileNum) + " ms"));
                    writer.write(scanresult);
                    writer.write("\n");
                }
                writer.write("]");

            } catch (EngineException e) {
                Log.d(TAG, e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            } finally {
                Log.d(TAG, "stop engine");
                if (scanEngine != null) scanEngine.stop();

                // Closing the writer flushes what was written; a failed close is ignored so the
                // finish mark is still created.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {

                    }
                }
            }

            try {
                // createNewFile makes an empty marker; the old one was deleted at the start, and a
                // failure to create it is ignored.
                finishMark.createNewFile();
            } catch (IOException e) {

            }

            Log.d(TAG, "finish");

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class ResultListener implements OnScanEventsListener {
        @Override
        public void onPatternUpdated(String pattern) {

        }

        @Override
        public void onReportResult(ScanResult result) {

        }
    }
}
