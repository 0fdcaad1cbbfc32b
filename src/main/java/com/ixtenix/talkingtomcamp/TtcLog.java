/*
 * Appends timestamped lines to TTC.log in the root of external storage. Init creates the single
 * instance once, and its constructor sets the static Path and creates or resets the file. writeLog
 * checks Path first, so a call made before Init, or when storage has no root, only prints an error
 * to logcat.
 */
package com.ixtenix.talkingtomcamp;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TtcLog {

    private static TtcLog mTtcLog = null;

    public static void Init() {
        if (mTtcLog == null) {
            mTtcLog = new TtcLog();
        }
    }

    private TtcLog() {
        InitFin();
    }

    private static BufferedWriter out = null;
    private static String Path = "";

    private static void InitFin() {

        // If there is no root directory, Path stays empty and every later writeLog returns early.
        File sdDir = Environment.getExternalStorageDirectory();

        if (sdDir != null) {
            Path = sdDir.getPath();
            File fin = new File(Path + "/TTC.log");
            if (!fin.exists()) {
                try {
                    fin.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                final int sizeTemp = 1000000;
                // Integer division counts whole megabytes: 2,500,000 bytes gives 2, so the file is
                // deleted and recreated empty; 999,999 bytes gives 0, so it is kept.
                long length = fin.length() / sizeTemp;
                // recreate the log once it reaches the size limit
                if (length >= 1) {
                    try {
                        fin.delete();
                        fin.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e("TtcDebug", "获取不到系统跟目录");
            return;
        }
    }

    public static synchronized void writeLog(String content) {

        if ("".equals(Path)) {
            Log.e("TtcDebug", "获取不到系统跟目录");
            return;
        }
        try {
            // Each call opens the file in append mode and closes it in finally, so no handle stays
            // open between calls; synchronized stops concurrent writers from interleaving lines.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Path + "/" + "TTC.log", true)));
            // Timestamp at one-second resolution in the device's default time zone, followed by "
            // : ".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String Time = sdf.format(new Date(System.currentTimeMillis())) + " : ";
            out.write(Time + content + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
