/*
 * Downloads files for URLs into the local cache, either synchronously through getFile or in the
 * background through queueFile. A download first asks the server for a download URL with the
 * get_file command. It then streams that URL into a temporary file beside the cache file. When a
 * stored message refers to that file name, the file passes through LocalStorageHandler, and it is
 * then renamed into place. Queued jobs run on a pool of five threads and report start, success or
 * failure to an optional FileLoaderAction.
 */
package ru.ellavia.mxmessenger.imageutils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.ellavia.mxmessenger.communication.MessageReader;
import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Message;

public class FileLoader {
    private FileCache fileCache;
    private LocalStorageHandler localstoragehandler;

    public FileLoader(Context context){
        fileCache = new FileCache(context);
        // Five worker threads, so at most five queued downloads run at once and the rest wait in
        // the pool's queue.
        executorService = Executors.newFixedThreadPool(5);
        localstoragehandler = new LocalStorageHandler(context);
    }

    /**
     * Its methods are called on the pool thread running the download, not on the caller's thread.
     */
    public interface FileLoaderAction {
        void onDownloadStart(String url);
        void onDownloadComplete(String url, String localFile);
        void onDownloadFailure(String url);
    }

    public void queueFile(String url, FileLoaderAction fla) {
        FileToLoad p=new FileToLoad(url, fla);
        executorService.submit(new FilesLoader(p));
    }

    public String getFile(String url) {
        String return_s = null;
        File f = fileCache.getFile(url);

        //from SD cache
        if(f.exists()) {
            return_s = f.getAbsolutePath();
            return return_s;
        }

        File part = null;
        try {
            Log.d("file loader", "request file " + url);
            JSONObject filejs = null;

            HashMap<String,String> addParams = new HashMap<>();
            addParams.put("url", url);
            filejs = MessageReader.requestCMD("get_file", addParams);
            // A response that fails MyUtils.notError leaves return_s null, so the caller sees a
            // failure.
            if (MyUtils.notError(filejs)) {
                String download_url = filejs.getJSONObject("file").getString("download_url");
                Log.d("image loader", "download url " + download_url);
                URL imageUrl = new URL(download_url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // Allows up to 30 seconds to connect and up to 30 seconds to wait between reads.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                // Writes into a file of its own and moves it into the cache when complete, so the
                // cache file exists only whole, and parallel downloads of one url don't mix.
                part = File.createTempFile("download", null, f.getParentFile());
                OutputStream os = new FileOutputStream(part);
                Utils.CopyStream(is, os);
                os.close();

                // The stored message is looked up by the cache file's name, and cryptFile works on
                // the temporary file before it is renamed.
                Message ms = localstoragehandler.getMessageByFileName(f.getName());
                if (ms != null) {
                    localstoragehandler.cryptFile(ms, part.getAbsolutePath(), true, true);
                }
                // If the rename fails, return_s stays null and the download counts as failed.
                if (part.renameTo(f)) return_s = f.getAbsolutePath();
            }
        } catch(Exception ex){
            ex.printStackTrace();
            // Removes a partly written temporary file, so a failed download leaves nothing beside
            // the cache file.
            if (part != null) part.delete();
        }
        return return_s;
    }


    private ExecutorService executorService;

    //Task for the queue
    private class FileToLoad
    {
        public String url;
        public FileLoaderAction fileLoaderAction;
        public FileToLoad(String u, FileLoaderAction fla){
            url=u;
            fileLoaderAction =fla;
        }
    }

    class FilesLoader implements Runnable {
        FileToLoad fileToLoad;
        FilesLoader(FileToLoad fileToLoad){
            this.fileToLoad=fileToLoad;
        }

        @Override
        public void run() {
            if(fileToLoad.fileLoaderAction!=null)
                fileToLoad.fileLoaderAction.onDownloadStart(fileToLoad.url);
            String s=getFile(fileToLoad.url);
            if(fileToLoad.fileLoaderAction!=null) {
                if(s!=null)
                    fileToLoad.fileLoaderAction.onDownloadComplete(fileToLoad.url, s);
                else
                    fileToLoad.fileLoaderAction.onDownloadFailure(fileToLoad.url);
            }
        }
    }

}
