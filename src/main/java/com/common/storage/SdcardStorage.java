/*
 * Keeps string key-value pairs in a properties file on external storage, inside a shared folder
 * with one subfolder per app package. The constructor checks that storage is mounted, creates the
 * folders and loads any existing file into memory. readValue answers from that in-memory copy, and
 * writeValue updates it and then rewrites the whole file. If storage was not mounted at
 * construction, reads return null and writes are dropped with only a log line.
 */
package com.common.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SdcardStorage {

    private Properties properties;

    private File storageFile;

    private boolean storageAvailable = false;

    /**
     * storageAvailable is decided once, here; if storage is mounted later, this instance still
     * behaves as though it is unavailable.
     */
    public SdcardStorage(String filename,Context context){

        storageAvailable = isSdcardMounted();

        if(storageAvailable){
            String packageName = context.getPackageName();

            properties = new Properties();

            File parentDir = new File(Environment.getExternalStorageDirectory(),"xindong_storage");

            File dir = new File(parentDir,packageName);

            // A plain file that has the folder's name is deleted and replaced by a directory.
            // mkdir creates only one level, so the parent has to be handled before the package
            // folder.
            if (!parentDir.exists()){

                parentDir.mkdir();

            }else if (parentDir.isFile()){

                parentDir.delete();

                parentDir.mkdir();
            }

            if (!dir.exists()){

                dir.mkdir();

            }else if (dir.isFile()){

                dir.delete();

                dir.mkdir();
            }

            storageFile = new File(dir,filename);

            InputStream inputStream = null;

            // Load failures are caught and printed and leave properties empty, so an unreadable
            // file behaves like a missing one.
            try {
                if(storageFile.exists()){

                    inputStream = new BufferedInputStream(new FileInputStream(storageFile));

                    properties.load(inputStream);
                }
            } catch (Throwable t) {
                 t.printStackTrace();
            } finally {
                if (inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }else {

            Log.v("error------->","SDcard isn't exist");
        }

    }

    /**
     * 判断SDCard是否已挂载
     */
    private boolean isSdcardMounted(){

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }

    /**
     * An unknown key returns null, the same result as when storage is unavailable.
     */
    public String readValue(String key) {

        if (storageAvailable){

            return properties.getProperty(key);

        }else {
            Log.v("readValue------>","error");
            return null;
        }

    }

    public void writeValue(String key, String value) {

        if (storageAvailable){

            OutputStream outputStream = null;

            try {

                // Opening the stream truncates the file, and store then writes every property held
                // in memory, not just the changed key. The header comment records which key was
                // updated.
                outputStream = new FileOutputStream(storageFile);

                properties.setProperty(key, value);

                properties.store(outputStream, "Update '" + key + "' value");

            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }else {
            Log.v("writeProperties------>","error");
        }

    }

}
