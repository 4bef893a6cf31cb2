/*
 * Gathers device diagnostics into text files in the app's private files directory and packs
 * selected ones into one zip archive. collectLogs fills the files: it takes running apps,
 * services, installed apps and processes from AppPackage, reads scan records from a content
 * provider into VirusLogEntry objects, and takes a key/value map from DeviceInfo. Each writer lays
 * out rows with formatLabel. compressLogs then gathers staged files under upload_app, the log
 * files picked by numeric codes and a few fixed files, and hands them to ZipFiles. It reads files
 * by name only, so it packs whatever an earlier collectLogs left there.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LogRetriever {

  private final static String TAG = "LogRetriever";

  /**
   * Type code that writeVirusLog prints as "Manual Scan"; any other type prints as "Real Time
   * Scan". It is public, static and not final, so a change here affects every instance.
   */
  public static int manualScanType = 2;

  /**
   * Used for the files directory, private file output, the content resolver, the activity manager
   * and date formatting; the constructor stores it as given.
   */
  private Context context;

  public LogRetriever(Context ctx) {
    this.context = ctx;
  }
  
  /**
   * Removes regular files directly inside files/upload_app whose lower-cased name ends in "apk",
   * so "Report.APK" goes too, and subfolders are not entered. A missing folder or a null listing
   * ends the method with nothing done.
   */
  public void deleteApkFiles() {
    
    String mRootPath = context.getFilesDir().getAbsolutePath();
    
    if(mRootPath != null) {
  
      File dir = new File(mRootPath + "/upload_app/");
      
      if(!dir.exists())
      {
          return;
      }
  
      File[] files = dir.listFiles();
      
      if(files == null)
      {
          return;
      }
       
      for (int i = 0; i < files.length; i++) 
      {
          if(files[i].isFile())
          {
              if(files[i].getName().toLowerCase().endsWith("apk")) {
                  
                  try {
                        // The boolean result of delete is ignored, so a file that cannot be
                        // removed stays without any log line.
                        files[i].delete();
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }
          }
      }
    }
  }
  
  /**
   * Writes six files in order: four from AppPackage lists, then the scan log, then the device map.
   * Each writer opens its file in private mode, which replaces earlier content, but a writer given
   * a null list or map writes nothing and leaves any older file in place.
   */
  public void collectLogs() {
    
    // write app, service and process information into files.
    writeRunAppLog("run_app_log.txt", AppPackage.getInstance().getRunningApps(context, false));
    writeRunServiceLog("run_service_log.txt", AppPackage.getInstance().getRunningServices(context, false));
    writeInstalledAppLog("install_app_log.txt", AppPackage.getInstance().getInstalledApps(context, false));
    writeRunProcessLog("run_process_log.txt", AppPackage.getInstance().getRunningProcesses(context, false));
        
    // write virus logs from consumer
    Cursor c = context.getContentResolver().query(
      Uri.parse("content://" + "com.pelsavio.tmmssuite.consumer.provider.scan" + "/" + "TMScanLog"),
      null, null, null, null);

    List<VirusLogEntry> virusList = new ArrayList<VirusLogEntry>();
    // A null cursor leaves virusList empty, so writeVirusLog still writes its header with no
    // entries.
    if (c != null) {
      while (c.moveToNext()) {
        VirusLogEntry virusEntry = new VirusLogEntry();
        virusEntry.setType(c.getInt(c.getColumnIndex("Type")));
        virusEntry.setResult(c.getString(c.getColumnIndex("Result")));
        virusEntry.setInstallType(c.getInt(c.getColumnIndex("InstallType")));
        // DateCreated is read as milliseconds since the epoch, the unit that java.util.Date takes.
        Date date = new Date(c.getLong(c.getColumnIndex("DateCreated")));
        virusEntry.setDate(date);
        virusList.add(virusEntry);
      }

      c.close();
    }

    writeVirusLog("virus_log.txt", virusList);
    
    writeMapLog("device_info_log.txt", DeviceInfo.getDeviceInfo(context));
  }

  /**
   * Builds a fixed 20-character label: the prefix left-aligned in 18 columns padded with spaces,
   * then ": ". For "PID" that gives "PID", 15 spaces, a colon and a space, so every value starts
   * in column 21. A prefix of 19 or 20 characters overwrites the colon and space, and one over 20
   * throws ArrayIndexOutOfBoundsException; the longest label used in this class is 17 characters.
   */
  private String formatLabel(String prefix) {
    char[] label = new char[20];

    for (int i = 0; i < 18; ++i) {
      label[i] = ' ';
    }

    label[18] = ':';
    label[19] = ' ';

    for (int j = 0; j < prefix.length(); ++j) {
      label[j] = prefix.charAt(j);
    }

    return new String(label);
  }

  /**
   * Builds destFile as a zip of the files staged under files/upload_app, one log file per code in
   * target, the rotated system log when code 0 appears, a fixed external-storage file when
   * present, and run_process_log.txt. Codes map as 0 sys_log.txt, 1 running apps, 2 running
   * services, 3 installed apps, 4 scan log, 5 device info. For target {1, 4} the list is the
   * staged files, run_app_log.txt, virus_log.txt, then run_process_log.txt. Selected log paths are
   * added without checking that they exist.
   */
  public void compressLogs(int[] target, File destFile) {

    Log.d(TAG, "compress");

    // An old archive is removed first so the result holds only this call's files.
    if (destFile.exists()) {
      destFile.delete();
    }

    String path = null;

    int[] types = target;
    boolean filesMigrate = false;
    int size = types.length;

    List<File> sourceFiles = new ArrayList<File>();
    
    // Add all files from the upload directory
    
    String mRootPath = context.getFilesDir().getAbsolutePath();
    
    if(mRootPath != null) {
  
      File dir = new File(mRootPath + "/upload_app/");
      
      if(dir.exists())
      {
        File[] files = dir.listFiles();

        if(files != null)
        {
          for (int i = 0; i < files.length; i++) 
          {
            if(files[i].isFile())
            {
                  try {
                    Log.e(TAG, "sourceFiles.add : " + files[i].getAbsolutePath());
                    sourceFiles.add(new File(files[i].getAbsolutePath()));
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
            }
          }
        }
      }
    }
      
    
    // add the selected log files
    
    for (int i = 0; i < size; i++) {

      if (types[i] == 0) {
        path = mRootPath + "/sys_log.txt";
        // Remembers that the system log was chosen so its rotated copy can be appended after the
        // loop.
        filesMigrate = true;
      } else if (types[i] == 1) {
        path = mRootPath + "/run_app_log.txt";
      } 
      else if (types[i] == 2) {
        path = mRootPath + "/run_service_log.txt";
      } else if (types[i] == 3) {
        path = mRootPath + "/install_app_log.txt";
      } else if (types[i] == 4) {
        path = mRootPath + "/virus_log.txt";
      } else if (types[i] == 5) {
        path = mRootPath + "/device_info_log.txt";
      } 

      try {
          Log.e(TAG, "sourceFiles.add : " + path);
          sourceFiles.add(new File(path));
        
      } catch (Exception e) {
          e.printStackTrace();
      }
    }

    // The rotated copy sys_log.txt.1 is added only if it exists, and after all coded files.
    if (filesMigrate) {
      File file2 = new File(mRootPath + "/sys_log.txt.1");

      if (file2.exists()) {
        sourceFiles.add(file2);
      }
    }

    
    File ebookFile = null;
    try {
      // Added whenever it exists, whatever target holds.
      ebookFile = new File("/mnt/sdcard/Android/data/jp.co.infocity.ebook/files/library.prop");

      if(ebookFile.exists()) {
        Log.d(TAG, "/mnt/sdcard/Android/data/jp.co.infocity.ebook/files/library.prop" + " exists");
        sourceFiles.add(ebookFile);
      } else {
        Log.e(TAG, "/mnt/sdcard/Android/data/jp.co.infocity.ebook/files/library.prop" + " not exists");
      }
    } catch (Exception e) {
        e.printStackTrace();
    }

    
    try {
      // Added on every call, whatever target holds.
      File runProcessFile = new File(mRootPath + "/run_process_log.txt");
      sourceFiles.add(runProcessFile);
    } catch (Exception e) {
        e.printStackTrace();
    }
    
    try {
      // An IOException from creating the file or zipping is logged, any partial archive is
      // removed, and the staged APKs are kept so a later call can include them again.
      destFile.createNewFile();
      ZipFiles.zipFiles(sourceFiles, destFile);
    } catch (IOException e) {
      e.printStackTrace();
      destFile.delete();
      return;
    }

    // Reached only after a successful zip, because the IOException path returns first; only
    // APK-named files are removed, so other staged files in upload_app remain.
    deleteApkFiles();

  }

  /**
   * Writes each map entry as a "key = value" line into a private file named mapLogFileName,
   * replacing its earlier content. Line order follows HashMap iteration and is not sorted. A null
   * map writes nothing and leaves an older file as it was.
   */
  public void writeMapLog(String mapLogFileName, HashMap<String, String> hashMap) {
    
    if (hashMap == null) {
      return;
    }
    
    File f = new File(mapLogFileName);
    if (f.exists()) {
      f.delete();
    }

    FileOutputStream out = null;
    try {

      out = context.openFileOutput(mapLogFileName, Context.MODE_PRIVATE);
      for (Object key : hashMap.keySet()) {
        // A null value is written as the text "null", which is what StringBuffer appends for a
        // null String.
        String name = (String) hashMap.get(key);
        StringBuffer rows = new StringBuffer();
        rows.append(key.toString()).append(" = ").append(name)
        .append("\n");
        // getBytes uses the platform default charset, as in every writer of this class.
        out.write(rows.toString().getBytes());
      }

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    
  }

  /**
   * Writes a header and one block per running app, each field on a labelled line, with the APK
   * size followed by K. A blank line separates the basic fields from receivers, services,
   * providers and permissions, and each block ends with a dashed line. A null list writes nothing.
   * An IOException stops the writing midway, is logged, and leaves what was already written.
   */
  public void writeRunAppLog(String filePath, List<AppPackage.AppEntry> runningAppList) {

    Log.d(TAG, "createRunLog");

    if (runningAppList != null) {
      FileOutputStream out = null;

      try {
        out = context.openFileOutput(filePath, Context.MODE_PRIVATE);
        out.write("\n-= Running Applications Information=- \n\n".getBytes());
        out.write("---------------------------------------------------------------------------------------------".getBytes());

        for (AppPackage.AppEntry entry : runningAppList) {
          out.write("\n".getBytes());
          out.write(formatLabel("Programe Name").getBytes());
          out.write(entry.getLabel().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Package Name").getBytes());
          out.write(entry.getPackageName().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Version Name").getBytes());
          out.write(entry.getVersionName().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Version Code").getBytes());
          out.write(entry.getVersionCode().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("APK Size").getBytes());
          out.write(String.valueOf(entry.getSize()).getBytes());
          out.write("K\n".getBytes());
          out.write(formatLabel("Package Path").getBytes());
          out.write(entry.getSourceDir().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("isSystem").getBytes());
          out.write(entry.getSource().getBytes());
          out.write("\n\n".getBytes());
          out.write(formatLabel("receivers").getBytes());
          out.write(entry.getReceiversText().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("services").getBytes());
          out.write(entry.getServicesText().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("provides").getBytes());
          out.write(entry.getProvidersText().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("permissions").getBytes());
          out.write(entry.getPermissionsText().getBytes());
          out.write("\n".getBytes());
          out.write("---------------------------------------------------------------------------------------------".getBytes());
          out.write("\n".getBytes());

        }

      } catch (IOException e) {
        Log.e(TAG, "write to run log file error");
        e.printStackTrace();
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Writes a header, then the device's available memory from ActivityManager.MemoryInfo.availMem,
   * turned into a readable size by Formatter.formatFileSize. Then comes one block per process with
   * name, PID, UID and total memory in KB. The memory is read once before the loop, so the memory
   * line appears even when the list is empty.
   */
  public void writeRunProcessLog(String filePath, List<AppPackage.ProcessEntry> runProcessList) {

    Log.d(TAG, "createRunProcessLog");

    if (runProcessList != null) {
      FileOutputStream out = null;

      try {
        out = context.openFileOutput(filePath, Context.MODE_PRIVATE);
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo ai = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(ai);
        long mem = ai.availMem;
        String tempRamSize = Formatter.formatFileSize(context, mem);

        out.write("\n-= Running Process Information=- \n\n".getBytes());
        out.write("---------------------------------------------------------------------------------------------".getBytes());
        out.write("\n".getBytes());
        
        out.write(formatLabel("Available Memeory").getBytes());
        out.write(tempRamSize.getBytes());
        out.write("\n".getBytes());
        
        out.write("---------------------------------------------------------------------------------------------".getBytes());
        out.write("\n".getBytes());

        for (AppPackage.ProcessEntry entry : runProcessList) {
          
          Log.d(TAG, "Process Name: " + entry.getProcessName());
          
          out.write("\n".getBytes());
          out.write(formatLabel("Process Name").getBytes());
          out.write(entry.getProcessName().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("PID").getBytes());
          out.write(Integer.toString(entry.getPid()).getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("UID").getBytes());
          out.write(Integer.toString(entry.getUid()).getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Memory size (KB)").getBytes());
          out.write(Integer.toString(entry.getTotalMemory()).getBytes());
          out.write("\n".getBytes());
          out.write("\n".getBytes());
          out.write("---------------------------------------------------------------------------------------------".getBytes());
          out.write("\n".getBytes());
        }

      } catch (IOException e) {
        Log.e(TAG, "write to install log file error");
        e.printStackTrace();
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
  
  
  /**
   * Writes the installed-app list in the same block layout as writeRunAppLog, under its own
   * header; a null list writes nothing.
   */
  public void writeInstalledAppLog(String filePath, List<AppPackage.AppEntry> installedAppList) {

    Log.d(TAG, "createInstalledLog");
    
    if (installedAppList != null) {
      
      FileOutputStream out = null;
      
      try {
        out = context.openFileOutput(filePath, Context.MODE_PRIVATE);
        out.write("\n-= Installed Applications Information=- \n\n".getBytes());
        out.write("---------------------------------------------------------------------------------------------".getBytes());

        for (AppPackage.AppEntry entry : installedAppList) {

          out.write("\n".getBytes());
          out.write(formatLabel("Programe Name").getBytes());
          out.write(entry.getLabel().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Package Name").getBytes());
          out.write(entry.getPackageName().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Version Name").getBytes());
          out.write(entry.getVersionName().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Version Code").getBytes());
          out.write(entry.getVersionCode().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("APK Size").getBytes());
          out.write(String.valueOf(entry.getSize()).getBytes());
          out.write("K\n".getBytes());
          out.write(formatLabel("Package Path").getBytes());
          out.write(entry.getSourceDir().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("isSystem").getBytes());
          out.write(entry.getSource().getBytes());
          out.write("\n\n".getBytes());
          out.write(formatLabel("receivers").getBytes());
          out.write(entry.getReceiversText().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("services").getBytes());
          out.write(entry.getServicesText().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("provides").getBytes());
          out.write(entry.getProvidersText().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("permissions").getBytes());
          out.write(entry.getPermissionsText().getBytes());
          out.write("\n".getBytes());
          out.write("---------------------------------------------------------------------------------------------".getBytes());
          out.write("\n".getBytes());

        }

      } catch (IOException e) {
        Log.e(TAG, "write to install log file error");
        e.printStackTrace();
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }


  /**
   * Writes one block per running service: uptime text, PSS memory followed by K, class name,
   * process name and package path. The header is followed by two dashed runs with no newline
   * between them.
   */
  public void writeRunServiceLog(String filePath, List<AppPackage.ServiceEntry> RunServiceList) {

    Log.d(TAG, "createServiceLog");
    
    FileOutputStream out = null;
    if (RunServiceList != null) {

      try {
        out = context.openFileOutput(filePath, Context.MODE_PRIVATE);
        out.write("\n-= Running Services Information=- \n\n".getBytes());
        out.write("---------------------------------------------------------------------------------------------".getBytes());
        out.write("---------------------------------------------------------------------------------------------".getBytes());

        for (AppPackage.ServiceEntry entry : RunServiceList) {
          out.write("\n".getBytes());
          out.write(formatLabel("Running Period").getBytes());
          out.write(entry.getUptime().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Memory Used").getBytes());
          out.write(String.valueOf(entry.getPss()).getBytes());
          out.write("K\n".getBytes());
          out.write(formatLabel("Service Name").getBytes());
          out.write(entry.getClassName().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Process Name").getBytes());
          out.write(entry.getProcessName().getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Package path").getBytes());
          out.write(entry.getSourceDir().getBytes());
          out.write("\n".getBytes());
          out.write("---------------------------------------------------------------------------------------------".getBytes());
          out.write("\n".getBytes());

        }

      } catch (IOException e) {

        Log.e(TAG, "write to run service log file error");
        e.printStackTrace();

      } finally {

        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Writes one block per scan record with scan type, install type, creation date and result text.
   * A type equal to manualScanType reads "Manual Scan" and any other "Real Time Scan". Install
   * type 1 reads "Install" and any other value "SDCard". An empty list writes only the header.
   */
  public void writeVirusLog(String fileName, List<VirusLogEntry> virusList) {

    Log.d(TAG, "createVirusLog");
    FileOutputStream out = null;
    if (virusList != null) {

      try {
        out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        out.write("\n-= Virus information from TMMS=- \n\n".getBytes());
        out.write("---------------------------------------------------------------------------------------------".getBytes());

        for (VirusLogEntry entry : virusList) {
          out.write(formatLabel("Scan Type").getBytes());
          if (entry.getType() == manualScanType) {
            out.write("Manual Scan".getBytes());
          } else {
            out.write("Real Time Scan".getBytes());
          }
          out.write("\n".getBytes());
          out.write(formatLabel("Install Type").getBytes());
          if (entry.getInstallType() == 1) {
            out.write("Install".getBytes());
          } else {
            out.write("SDCard".getBytes());
          }
          out.write("\n".getBytes());
          out.write(formatLabel("Created Date").getBytes());

          // Formats the stored millisecond time in the device locale with date, year and time, a
          // capitalised AM/PM marker, clock times instead of the words noon or midnight, and
          // abbreviated names.
          out.write(
            DateUtils.formatDateTime(
              context,
              entry.getDate().getTime(),
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT
                | DateUtils.FORMAT_ABBREV_ALL).getBytes());
          out.write("\n".getBytes());
          out.write(formatLabel("Description").getBytes());
          out.write(entry.getResult().getBytes());

          out.write("\n".getBytes());
          out
            .write("---------------------------------------------------------------------------------------------".getBytes());

          out.write("\n".getBytes());

        }

      } catch (IOException e) {

        Log.e(TAG, "write to install log file error");
        e.printStackTrace();

      } finally {

        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Holds one scan record filled from a cursor row. As a non-static inner class each instance
   * belongs to a LogRetriever, which collectLogs supplies through its implicit this.
   */
  public class VirusLogEntry {
    private int type;

    private String result;

    private int installType;

    /**
     * writeVirusLog calls getTime on this, so it must be set before the entry is written.
     */
    Date date;

    public int getType() {
      return type;
    }

    public void setType(int type) {
      this.type = type;
    }

    public String getResult() {
      return result;
    }

    public void setResult(String result) {
      this.result = result;
    }

    public int getInstallType() {
      return installType;
    }

    public void setInstallType(int installType) {
      this.installType = installType;
    }

    public Date getDate() {
      return date;
    }

    public void setDate(Date date) {
      this.date = date;
    }

  }
}
