/*
 * Eagerly created singleton that stores, selects and shows the start page. refresh saves the
 * server's "pages" array, then on a background thread downloads each entry's image under its
 * hashed name and deletes any file not named by the current entries. getCurrentPage returns the
 * first stored entry in its date window whose image file exists. show decodes that image off the
 * main thread at the view's size, sets it as the background and wires the click handlers. The
 * decoded bitmap is kept for getBitmap and recycle.
 */
package com.bralazo.startpage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.bralazo.MainActivity;
import com.millionaire.happybuy.R;
import com.bralazo.util.BitmapUtils;
import com.bralazo.util.EventReporter;
import com.bralazo.util.FileUtils;
import com.bralazo.util.ImageLoader;
import com.bralazo.util.UiUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartPageManager {
    private static StartPageManager instance = new StartPageManager();
    /**
     * Last result of show's apply step; it is replaced on every show, with null when decoding
     * fails.
     */
    private Bitmap bitmap;

    private StartPageManager() {

    }

    public interface DisplayCallback {
        void onDisplayed();
    }

    public static StartPageManager getInstance() {
        return instance;
    }

    /**
     * Entries are tried in stored JSON order, and the result is null when none qualifies.
     */
    public StartPageInfo getCurrentPage(Context context) {
        List<StartPageInfo> pages = StartPageInfo.parseList(StartPageStorage.getPageJson(context));
        File imageDirFile = StartPageStorage.getImageDir(context);

        for (StartPageInfo page : pages) {
            String fileName = StartPageStorage.hashFileName(page.imageUrl);
            // An entry with an empty imageUrl has no file name and can never be chosen.
            if (TextUtils.isEmpty(fileName)) {
                continue;
            }

            File imageFile = new File(imageDirFile, fileName);
            if (page.isInDateRange() && imageFile.exists()) {
                return page;
            }
        }

        return null;
    }

    public void refresh(final Context context, JSONObject json) {
        // A null json or a missing "pages" key keeps the previously saved array, and images are
        // still re-synced from it.
        if (json != null) {
            JSONArray array = json.optJSONArray("pages");
            if (array != null) {
                StartPageStorage.savePageJson(context, array.toString());
            }
        }

        // The list is parsed on the calling thread before the worker starts, and the thread only
        // reads it.
        final List<StartPageInfo> pages = StartPageInfo.parseList(StartPageStorage.getPageJson(context));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // download absent image files
                File imageDirFile = StartPageStorage.getImageDir(context);
                final Set<String> imageFileNameSet = new HashSet<String>();
                for (StartPageInfo page : pages) {
                    String fileName = StartPageStorage.hashFileName(page.imageUrl);
                    if (TextUtils.isEmpty(fileName)) {
                        continue;
                    }

                    File imageFile = new File(imageDirFile, fileName);
                    // Only missing files are fetched; a failed fetch writes nothing, so the next
                    // refresh tries again.
                    if (!imageFile.exists()) {
                        Bitmap bitmap = ImageLoader.fetchBitmap(context, page.imageUrl);
                        if (bitmap != null) {
                            FileUtils.saveBitmap(imageFile, bitmap);
                        }
                    }

                    // Added whatever the download outcome, so the cleanup below never deletes a
                    // current entry's file.
                    imageFileNameSet.add(fileName);
                }

                // delete unwanted image files
                String[] strings = imageDirFile.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        return !imageFileNameSet.contains(name);
                    }
                });

                if (strings != null) {
                    for (String name : strings) {
                        FileUtils.deleteFile(new File(imageDirFile, name));
                    }
                }
            }
        }).start();
    }

    /**
     * Must be called on the main thread, since the AsyncTask runs onPreExecute and onPostExecute
     * there and touches the views.
     */
    public void show(final Context context, final View imageView, final View skipView, final StartPageInfo info,
            final View.OnClickListener listener, final DisplayCallback callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            private int width;
            private int height;

            private boolean loaded;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                return this.loadBitmap(voids);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                this.apply(bitmap);
            }

            @Override
            protected void onPreExecute() {
                // The view size is read on the main thread before decoding and passed as the
                // target size.
                this.width = imageView.getWidth();
                this.height = imageView.getHeight();
            }

            protected Bitmap loadBitmap(Void... voids) {
                Bitmap bitmap = null;

                if (info != null) {
                    String fileName = StartPageStorage.hashFileName(info.imageUrl);
                    // Returning null makes apply fall back to the loading drawable.
                    if (TextUtils.isEmpty(fileName)) {
                        return null;
                    }

                    File file = new File(StartPageStorage.getImageDir(context), fileName);

                    bitmap = BitmapUtils.decodeFile(context, file, width, height);
                    this.loaded = bitmap != null;
                }

                return bitmap;
            }

            protected void apply(final Bitmap bitmap) {
                // Stored even when null, which drops the reference to any earlier bitmap.
                StartPageManager.this.bitmap = bitmap;

                if (bitmap != null) {
                    BitmapDrawable d = new BitmapDrawable(context.getResources(), bitmap);

                    UiUtils.setBackgroundCompat(imageView, d);

                    if (this.loaded) {
                        EventReporter.reportLoadingShow(context);
                    }

                    // A tap opens MainActivity with the execute-command action plus the entry's
                    // title and command, reports the click, then calls the caller's listener.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setAction("com.bralazo.buy.free.ACTION_EXECUTE_COMMAND");
                            intent.putExtra("extra_title", info.title);
                            intent.putExtra("extra_command", info.command);
                            context.startActivity(intent);

                            EventReporter.reportLoadingPageClick(context);

                            if (listener != null) {
                                listener.onClick(view);
                            }
                        }
                    });

                    // The skip view is made visible and wired only when jump is true; otherwise it
                    // is left as it was.
                    if (info != null && info.jump) {
                        skipView.setVisibility(View.VISIBLE);

                        skipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, MainActivity.class);
                                context.startActivity(intent);

                                EventReporter.reportLoadingJumpClick(context);

                                if (listener != null) {
                                    listener.onClick(view);
                                }
                            }
                        });
                    }
                } else {
                    // This fallback applies when there is no info, no file name, or the decode
                    // failed.
                    imageView.setBackgroundResource(R.drawable.loading);
                }

                // The callback runs in both branches, so the caller is always told once the
                // display is settled.
                if (callback != null) {
                    callback.onDisplayed();
                }
            }
        }.execute();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The field keeps its reference after recycling, so getBitmap then returns a recycled bitmap
     * that must not be drawn.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
