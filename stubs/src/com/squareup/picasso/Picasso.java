// Stand-in for Square's Picasso: get().load(url).into(imageView) reads the URL's bytes on a
// background thread and, if they decode to a bitmap, sets it on the view on the main thread.
// A failed load leaves the view as it is.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Picasso {

    public static class RequestCreator {
        private final Picasso picasso;
        private final String url;

        RequestCreator(Picasso picasso, String url) {
            this.picasso = picasso;
            this.url = url;
        }

        public void into(final ImageView target) {
            // An empty URL is silently skipped here, unlike Picasso, whose load() throws
            // IllegalArgumentException for an empty path.
            if (url == null || url.isEmpty()) {
                return;
            }
            picasso.executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetch(url);
                    if (bitmap != null) {
                        picasso.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                target.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        }
    }

    private static Picasso instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Picasso");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Picasso() {
    }

    public static synchronized Picasso get() {
        if (instance == null) {
            instance = new Picasso();
        }
        return instance;
    }

    public RequestCreator load(String path) {
        return new RequestCreator(this, path);
    }

    private static Bitmap fetch(String url) {
        // Each request downloads the URL again in this stub, while Picasso can serve a repeated
        // URL from its memory or disk cache.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
            return null;
        }
    }
}
