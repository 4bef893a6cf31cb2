/*
 * Runs a full scan on a background AsyncTask when the activity is created and shows each progress
 * message as a new line on screen. The task extracts pattern files, starts a ScanEngine configured
 * by setupEngine and updates its patterns. It then scans each regular file in the external scan
 * folder and writes each result to result.json, one per line between brackets. The task deletes
 * the finish marker at the start and creates it after the run, so the marker's presence shows the
 * task has ended, whether or not the scan succeeded.
 */
package com.pelsavio.mars.marssdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.R;
import com.pelsavio.mars.marssdk.scan.EngineException;
import com.pelsavio.mars.marssdk.scan.OnScanEventsListener;
import com.pelsavio.mars.marssdk.scan.ScanCtx;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ScanEngine.ScanTaskInfo;
import com.pelsavio.mars.marssdk.scan.ScanResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity {
    /**
     * Deleted at the start of each run so a marker left by an earlier run is not taken for this
     * one.
     */
    private static final File finishMark = new File(Environment.getExternalStorageDirectory(), "finish");
    private static final File scanDir = new File(Environment.getExternalStorageDirectory(), "scan");
    private static final File resultFile = new File(Environment.getExternalStorageDirectory(), "result.json");

    private RelativeLayout root = null;
    private TextView lastOutput = null;
    /**
     * Id for the next output line; it starts at 1 and increments, so each line has a distinct id
     * the following line can be placed below.
     */
    private int id = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mars_test_activity);
        root = (RelativeLayout) findViewById(R.id.mars_test_root);

        // Each creation of the activity, including recreation after a configuration change, starts
        // another full run.
        new Scanner().execute();
    }

    private class Scanner extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (finishMark.exists()) {
                finishMark.delete();
            }
            if (resultFile.exists()) {
                resultFile.delete();
            }

            ScanEngine engine = null;
            FileWriter fw = null;
            try {
                // A non-append FileWriter truncates, and it is opened before any engine work, so
                // result.json exists and holds at least "[" even when a later step fails.
                fw = new FileWriter(resultFile);
                fw.write("[\n");
                // extract pattern
                publishProgress("extract pattern...");
                // Must run before setupEngine, because the engine's pattern folder is getFilesDir,
                // where openFileOutput places the extracted files; extractPattern logs its own
                // errors and never throws here.
                new PatternExtractor(
                        getApplicationContext()).extractPattern();

                // start engine
                publishProgress("start engine...");
                engine = setupEngine();

                // update pattern
                publishProgress("update pattern...");
                engine.updatePattern();
                publishProgress(String.format("update pattern done, pattern version is %s",
                        engine.getPatternVersion()));

                // list scan files
                publishProgress("scan files...");
                // Throws EngineException when the folder holds no regular files, which jumps past
                // the scan loop and the closing bracket.
                List<ScanTaskInfo> list = listScanFiles();
                for (ScanTaskInfo tmp : list) {
                    publishProgress(String.format("scan %s...", tmp.getPath()));
                    // Scans synchronously with arguments 0 and 3; each result's toString() is both
                    // shown and written on its own line.
                    String ret = engine.scanFileBlocked(tmp, 0, 3).toString();
                    publishProgress(ret);
                    fw.write(ret);
                    fw.write("\n");
                }
                // Reached only when every step succeeded; on an EngineException or IOException the
                // file ends without the closing bracket.
                fw.write("]");
            } catch (EngineException e) {
                publishProgress(e.getMessage());
            } catch (IOException ex) {
                publishProgress(ex.getMessage());
            } finally {
                // stop engine
                publishProgress("stop engine");
                // engine is still null when setupEngine threw, so stop is called only on an engine
                // that started.
                if (engine != null) {
                    engine.stop();
                }

                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        publishProgress(e.getMessage());
                    }
                }
            }
            // Placed after the finally block, so the marker appears only once the engine is
            // stopped and the result file is closed.
            try {
                finishMark.createNewFile();
            } catch (IOException e) {
                publishProgress(e.getMessage());
            }
            publishProgress("finish");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // onProgressUpdate runs on the UI thread, so appendOutput can touch views; each
            // publishProgress call passes one string, so only values[0] is read.
            appendOutput(values[0]);
            super.onProgressUpdate(values);
        }
    }

    /**
     * Stacks lines vertically: each new TextView gets a BELOW rule on the previous one's id, and
     * the first has no rule, so it sits at the top-left of root.
     */
    private void appendOutput(final String line) {
        TextView tv = new TextView(this);
        tv.setText(line);
        tv.setId(id);
        id += 1;

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (lastOutput != null) {
            rlp.addRule(RelativeLayout.BELOW, lastOutput.getId());
        }

        lastOutput = tv;
        root.addView(tv, rlp);
    }

    private ScanEngine setupEngine() throws EngineException {
        ScanEngine engine = new ScanEngine(getApplicationContext());
        ScanCtx ctx = new ScanCtx();
        // Pattern and temp folders both point at getFilesDir, matching where PatternExtractor
        // copies the assets.
        ctx.setPatternFolder(this.getFilesDir().getAbsolutePath());
        ctx.setTempFolder(this.getFilesDir().getAbsolutePath());
        ctx.setLocalThreadNum(1);
        ctx.setCloudThreadNum(2);
        ctx.setDomain("https://update.example/pattern");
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
        // A false from start becomes an EngineException, so doInBackground handles it like any
        // other engine error.
        if (!engine.start(ctx, new ResultListener())) {
            throw new EngineException("start engine error.");
        }

        return engine;
    }

    /**
     * Only regular files directly inside scanDir are taken, and subfolders are skipped. listFiles
     * returns null when the folder cannot be read, and an empty result throws.
     */
    private List<ScanTaskInfo> listScanFiles() throws EngineException {
        List<ScanTaskInfo> list = new ArrayList<ScanEngine.ScanTaskInfo>();
        if (scanDir.exists()) {
            File[] files = scanDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        // Only the path is set; the remaining constructor arguments are null or
                        // false.
                        list.add(new ScanTaskInfo(f.getAbsolutePath(), null,
                                false, null, false, null));
                    }
                }
            }
        }

        if (list.size() == 0) {
            throw new EngineException("there is no file in scan dir.");
        }
        
        return list;
    }

    /**
     * Both callbacks are empty; results reach result.json through scanFileBlocked's return value,
     * not through this listener.
     */
    private class ResultListener implements OnScanEventsListener {

        @Override
        public void onReportResult(ScanResult result) {
            
        }

        @Override
        public void onPatternUpdated(String curVersion) {

        }

    }
}
