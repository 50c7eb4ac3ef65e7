package com.bratatix.autoreplyprint.caprint;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

public class CAPrintLogger {
    public static String logToDir = null;
    public static synchronized void debug(String format, Object... args) {
        try {
            if (logToDir != null) {
                Date date = new Date();
                final String filePath = logToDir+"/"+ (new SimpleDateFormat("")).format(date) + ".txt";
                final String content = (new SimpleDateFormat("")).format(date) + " " + new Formatter().format(format,args).toString() + "\r\n";
                AddToFile(content, filePath);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
    private static void AddToFile(String content, String filePath)
    { //content是添加的内容
        if(filePath==null||content==null|| "".equals(content)){
            return;
        }
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "");
            try {
                long fileLength = file.length();
                raf.seek(fileLength);
                raf.write(content.getBytes());
            } finally {
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
