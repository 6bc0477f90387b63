/*
 * Reads and writes whole text files by path, swallowing failures instead of throwing.
 */
package com.drasarex.sdk.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class FileUtil {
    public static String readFile(String path){
        String res="";
        try{
            File file = new File(path);
            FileInputStream fin = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read; any exception
            // leaves the empty string as the result.
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            fin.close();
            res = EncodingUtils.getString(buffer, "UTF-8");
        }
        catch(Exception e){
        }
        return res;
    }

    public static void writeFile(String path, String content){
        // Opening the stream truncates an existing file; errors are only printed.
        try(FileOutputStream fout = new FileOutputStream(path)){
            byte [] bytes = content.getBytes();
            fout.write(bytes);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
