package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFiles {
    private static final String LOG_TAG = "ZipFiles";
    /**
     * Each file is read whole into memory sized by its length, so sizes above Integer.MAX_VALUE
     * break the cast, and a single read may return fewer bytes than the buffer holds.
     */
    public static void zipFiles(List<File> filesList, File target) throws IOException{
        FileInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(target)));
        try {
            byte data[] = null;
            
            for (File f : filesList) {
                // A source that does not exist is left out; the caller adds logs unchecked.
                if (!f.exists()) {
                    continue;
                }
                String fileName = f.getName();
                Log.d(LOG_TAG, "fileName: " + fileName);
                
                // 设定读入缓冲区  
                data = new byte[(int) f.length()];
                // origin holds the stream that is currently open; each one is closed once its
                // entry has been written.
                FileInputStream fis = new FileInputStream(f);
                origin = fis;
                fis.read(data);
                out.putNextEntry(new ZipEntry(fileName));
                out.write(data);
                out.closeEntry();
                fis.close();
                origin = null;
            }
            
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            out.close();
            if(origin!=null)
                origin.close();
        }
    }

}
