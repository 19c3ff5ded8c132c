/*
 * Downloads images over HttpURLConnection, keeps decoded bitmaps in a byte-bounded LRU map owned
 * by the singleton, and hands them to an ImageView or a listener. Both load paths check the cache
 * first. On a miss they download on ThreadManager's IO pool, cache any successful bitmap, and
 * switch back to the UI thread to deliver it. Circular cropping is applied at display time, so the
 * cache always holds the uncropped bitmap.
 */
package com.misanix.tools.call.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

/**
 * 简单的网络图片加载工具
 * 基于原生Java实现，无需第三方依赖
 * 使用LRU内存缓存优化性能
 */
public class ImageLoader {
    
    private static abstract class ImageLoaderHolder{
        private static final ImageLoader INSTANCE = new ImageLoader();
    }
    
    public static ImageLoader getInstance() {
        return ImageLoaderHolder.INSTANCE;
    }
    
    private final LruBitmapCache memoryCache;
    
    private ImageLoader() {
        // 最大 10 MB（按字节计）
        final int cacheSize = 10 * 1024 * 1024;
        // 10 * 1024 * 1024 = 10485760 bytes; a 1000x1000 ARGB_8888 bitmap takes 4000000, so
        // caching a third such image evicts the least recently used one.
        memoryCache = new LruBitmapCache(cacheSize);
    }
    
    /**
     * 加载图片到ImageView
     * @param imageView 目标ImageView
     * @param url 图片URL
     * @param placeholderResId 占位图资源ID
     * @param isCircle 是否显示圆形图片
     */
    public void loadImage(ImageView imageView, String url, int placeholderResId, boolean isCircle) {
        // Invalid input returns before the placeholder is set, leaving the view's current image
        // untouched.
        if (imageView == null || url == null || url.isEmpty()) {
            return;
        }
        
        // 设置占位图
        if (placeholderResId != 0) {
            imageView.setImageResource(placeholderResId);
        }

        // The tag set next records the latest URL requested for this view; the UI callback below
        // compares against it, so a late download for an earlier request on a reused view is
        // discarded.
        clearTag(imageView);
        
        // 设置Tag标记
        imageView.setTag(url);
          
        // 检查LRU内存缓存
        Bitmap cachedBitmap = (Bitmap) memoryCache.get(url);
        // On a hit, toCircle allocates a new cropped bitmap each time; the cached bitmap itself is
        // never cropped.
        if (cachedBitmap != null) {
            // 缓存命中
            imageView.setImageBitmap(isCircle ? toCircle(cachedBitmap) : cachedBitmap);
            return;
        }

        
        // 异步加载
        ThreadManager.getInstance().runOnIoThread(() -> {
            Bitmap bitmap = downloadBitmap(url);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
            
            ThreadManager.getInstance().runOnUiThread(() -> {
                // On a failed download the placeholder stays visible.
                if (bitmap != null && url.equals(imageView.getTag())) {
                    // 如果需要圆形，处理圆角
                    imageView.setImageBitmap(isCircle ? toCircle(bitmap) : bitmap);
                }
            });
        });
    }

    /**
     * 加载图片Bitmap，结果通过回调返回
     * @param url 图片URL
     * @param listener 加载结果回调（下载失败时回调null）
     */
    public void loadBitmap(String url, OnBitmapLoadedListener listener) {
        if (url == null || url.isEmpty()) {
            // Invalid URLs return without invoking the listener at all, whereas a failed download
            // reports null.
            return;
        }
    
        // 检查LRU内存缓存
        Bitmap cachedBitmap = (Bitmap) memoryCache.get(url);
        if (cachedBitmap != null) {
            // 缓存命中
            if (listener != null) {
                // A cache hit calls the listener synchronously on the caller's thread, while a
                // miss calls it later on the UI thread.
                listener.onBitmapLoaded(cachedBitmap);
            }
            return;
        }

        
        // 异步加载
        ThreadManager.getInstance().runOnIoThread(() -> {
            Bitmap bitmap = downloadBitmap(url);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            }
            
            ThreadManager.getInstance().runOnUiThread(() -> {
                if (listener != null) {
                    listener.onBitmapLoaded(bitmap);
                }
            });
        });
    }
    
    /**
     * 加载图片到ImageView（带默认loading图）
     */
    public void loadImageWithDefault(ImageView imageView, String url, int defaultResId) {
        // 使用默认的loadImage逻辑
        loadImage(imageView, url, defaultResId, false);
    }
    
    /**
     * 清除ImageView的Tag标记
     */
    private void clearTag(ImageView imageView) {
        if (imageView.getTag() != null) {
            imageView.setTag(null);
        }
    }
    
    /**
     * 下载图片
     */
    private Bitmap downloadBitmap(String urlString) {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 is decoded; any other status, an exception, or data that BitmapFactory
            // cannot decode yields null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            Logger.error("ImageLoader", "downloadBitmap error: " + e.getMessage());
        } finally {
            // The stream is closed and the connection disconnected on every path, including the
            // successful return above.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger.error("ImageLoader", "downloadBitmap close inputStream error: " + e.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
    
    /**
     * 将Bitmap转换为圆形
     */
    private Bitmap toCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The square side is the shorter edge, and the source rect below starts at 0,0. A 200x100
        // bitmap is therefore cut to its left 100x100 square, not its centre.
        int diameter = Math.min(width, height);
        
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        Rect rect = new Rect(0, 0, diameter, diameter);
        RectF rectF = new RectF(rect);
        
        float roundPx = diameter / 2f;
        // A rounded rect whose corner radius is half the side is a full circle; SRC_IN then keeps
        // bitmap pixels only where that circle was painted.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        return output;
    }
    
    /**
     * 清除缓存
     */
    public void clearCache() {
        memoryCache.evictAll();
    }

    /**
     * 自制简单 LRU 内存缓存（按字节容量）
     */
    private static class LruBitmapCache {
        /**
         * Built with accessOrder true, so get() moves a key to the end and the first key in
         * iteration is always the least recently used.
         */
        private final LinkedHashMap<Object,Object> map;
        private final int maxSize;
        private int currentSize;

        public LruBitmapCache(int maxSize) {
            this.maxSize = maxSize;
            // accessOrder = true 表示按访问顺序排序
            this.map = new LinkedHashMap<>(16, 0.75f, true);
        }

        /**
         * Bitmaps are weighed by getByteCount; any other value counts as one byte.
         */
        private int sizeOf(Object value) {
            if (value instanceof Bitmap) {
                return ((Bitmap) value).getByteCount();
            }
            return 1;
        }

        public synchronized Object get(Object key) {
            return map.get(key);
        }

        public synchronized void put(Object key, Object value) {
            // Replacing a key first subtracts the old value's size, which keeps currentSize equal
            // to the sum over all entries.
            if (map.containsKey(key)) {
                currentSize -= sizeOf(map.get(key));
            }
            map.put(key, value);
            currentSize += sizeOf(value);
            // 确保总容量不超过最大值
            while (currentSize > maxSize) {
                // 使用keySet().iterator()获取第一个元素，避免使用eldest()
                Object eldest = map.keySet().iterator().next();
                // Evicts from the front until the total fits. A single bitmap larger than maxSize
                // is itself evicted right after insertion, leaving the map empty and currentSize
                // at zero.
                Object oldValue = map.remove(eldest);
                currentSize -= sizeOf(oldValue);
            }
        }

        public synchronized void evictAll() {
            map.clear();
            currentSize = 0;
        }
    }
    
    public interface OnBitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
