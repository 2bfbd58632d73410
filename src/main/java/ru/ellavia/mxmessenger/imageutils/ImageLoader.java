package ru.ellavia.mxmessenger.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ellavia.mxmessenger.Messaging;
import ru.ellavia.mxmessenger.R;

/**
 * Shows message photos in list rows. A photo comes from memoryCache, or is fetched off the main
 * thread through FileLoader.getFile, decoded at row size and set on the main thread.
 * DisplayImage must be called on the main thread.
 */
public class ImageLoader {
    public FileCache fileCache;
    // url -> decoded bitmap, sized in KB
    public LruCache<String, Bitmap> memoryCache;
    private FileLoader fileLoader;
    // The url each view wants now. Rows are recycled, so a finished load only goes to views that
    // still want its url. Touched on the main thread only.
    private WeakHashMap<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();
    // Urls being loaded, so a url is fetched once however often its row is bound.
    private HashSet<String> loading = new HashSet<String>();
    private ExecutorService executorService;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int requiredSize;

    public ImageLoader(Context context){
        fileCache = new FileCache(context);
        fileLoader = new FileLoader(context);
        executorService = Executors.newFixedThreadPool(5);
        // An eighth of the heap
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        // A row photo is at most about half the screen wide.
        requiredSize = context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    public void DisplayImage(String url, ImageView imageView) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(R.drawable.noimage);
        if (loading.add(url)) {
            executorService.submit(new PhotoLoader(url));
        }
    }

    /**
     * Decodes the file scaled down to requiredSize. Null if there is no file or it is no image.
     */
    private Bitmap decodeFile(String path) {
        if (path == null) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = Messaging.calculateInSampleSize(o, requiredSize, requiredSize);
            return BitmapFactory.decodeFile(path, o2);
        } catch (Throwable e) {
            // OutOfMemoryError included: the row keeps the placeholder.
            e.printStackTrace();
            return null;
        }
    }

    class PhotoLoader implements Runnable {
        String url;
        PhotoLoader(String url){
            this.url = url;
        }

        @Override
        public void run() {
            final Bitmap bitmap = decodeFile(fileLoader.getFile(url));
            if (bitmap == null) Log.d("image loader", "no photo for " + url);
            handler.post(new Runnable() {
                public void run() {
                    loading.remove(url);
                    if (bitmap != null) memoryCache.put(url, bitmap);
                    for (Map.Entry<ImageView, String> e : imageViews.entrySet()) {
                        if (!url.equals(e.getValue())) continue;
                        if (bitmap != null) e.getKey().setImageBitmap(bitmap);
                        else e.getKey().setImageResource(R.drawable.noimage);
                    }
                }
            });
        }
    }
}
