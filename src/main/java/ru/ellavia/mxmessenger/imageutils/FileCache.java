/*
 * Maps URLs to files in the cache directory supplied by MyUtils, and can empty that directory.
 */
package ru.ellavia.mxmessenger.imageutils;

import android.content.Context;
import android.util.Log;

import java.io.File;

import ru.ellavia.mxmessenger.communication.MyUtils;

public class FileCache {
    private File cacheDir;

    public FileCache(Context context){
        cacheDir = new File( MyUtils.getCacheDir() );
        Log.i("file cache", cacheDir.toString());
    }

    //create a file name
    public File getFile(String url){
        // Only builds the path; the file may not exist yet, so callers check exists().
        File f = new File(getFullFileName(url));
        return f;
    }

    //clear all cache
    public void clear(){
        File[] files = cacheDir.listFiles();
        // listFiles gives null if the directory is missing or unreadable.
        if(files==null) return;
        for(File f:files)
            f.delete();
    }

    public String getFileName(String url) {
        return MyUtils.getFileName(url);
    }
    public String getFullFileName(String url){
        return MyUtils.getCacheFileName(url);
    }
}
