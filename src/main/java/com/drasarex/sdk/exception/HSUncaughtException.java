/*
 * A single eagerly created uncaught-exception handler that appends crashes to a JSON array in a
 * cache file. init(Context) sets the log path and registers the handler; init() only registers it.
 * On a crash, a new thread records the throwable if it matches and then kills the process.
 */
package com.drasarex.sdk.exception;

import android.content.Context;
import android.os.Looper;

import com.drasarex.sdk.a.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSUncaughtException implements Thread.UncaughtExceptionHandler     {
    private static HSUncaughtException INSTANCE = new HSUncaughtException();
    private String crashLogPath;
    private HSUncaughtException(){

    }

    public static HSUncaughtException getInstance() {
        return INSTANCE;
    }

    final void printError(Throwable ex){
        String stackTrace = "";
        for(StackTraceElement element:ex.getStackTrace()){
            stackTrace += element.toString() + "\n";
        }
        // The stack was read beforehand because fillInStackTrace replaces it; only throwables
        // whose text contains the lowercase "hiar" are saved.
        String errorName = ex.fillInStackTrace().toString();
        if (errorName.indexOf("hiar")!=-1){
            saveCrashLog(errorName, stackTrace);
        }
    }

    private void saveCrashLog(String errorName, String errorContent){
        JSONArray arr = new JSONArray();
        File file = new File(crashLogPath);
        // A missing file is created and the array starts empty; if an existing file does not parse
        // as a JSON array, its earlier entries are replaced by a fresh array.
        if (!file.exists()){
            try{
                file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            String crashJson = FileUtil.readFile(crashLogPath);
            try {
                arr = new JSONArray(crashJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject obj = new JSONObject();
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curDate =format.format(date);
        try {
            obj.put("errorName",errorName);
            obj.put("errorContent", errorContent);
            obj.put("errerType", "crash");
            obj.put("datetime", curDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arr.put(obj);
        // The whole array, earlier entries plus this one, is rewritten on each crash.
        FileUtil.writeFile(crashLogPath, arr.toString());
    }

    public void init(){
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void init(Context context){
        // getExternalCacheDir returns null when external storage is unavailable; the internal cache
        // dir is used then.
        File cacheDir = context.getExternalCacheDir();
        crashLogPath = (cacheDir != null ? cacheDir : context.getCacheDir()).getPath() + "/crashLog.txt";
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, final Throwable ex){
        Thread thread = new Thread(){
            @Override public void run(){
                // The crash is handled on a fresh thread that is given its own Looper before
                // logging and killing the process.
                Looper.prepare();
                printError(ex);
                android.os.Process.killProcess(android.os.Process.myPid());
                Looper.loop();
            }
        };
        thread.start();
    }


}
