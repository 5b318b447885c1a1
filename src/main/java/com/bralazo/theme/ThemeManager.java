/*
 * Keeps one theme for the whole process. init loads the cached server theme when the current time
 * falls inside its saved window, otherwise the bundled preset, and then starts a background fetch.
 * The fetch only writes the server response and its window to preferences. The theme held here
 * changes only when loadCachedTheme runs again, in the next init, not when the fetch finishes.
 */
package com.bralazo.theme;

import android.content.Context;
import android.os.AsyncTask;

import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ConfigManager;
import com.bralazo.message.MessagePrefs;
import com.bralazo.util.AppPreferences;
import com.bralazo.util.StreamUtils;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class ThemeManager {
    private Context context;
    private String themeDir;
    private ThemeConfig theme;
    public static ThemeManager instance = new ThemeManager();
    ThemeFetchTask fetchTask;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    /**
     * Must run before getTheme returns anything but null, and on the main thread, because it
     * starts an AsyncTask.
     */
    public void init(Context context) {
        this.context = context;
        File f = new File(context.getFilesDir(), "theme");
        if (!f.exists()) {
            f.mkdirs();
        }
        this.themeDir = f.getAbsolutePath();
        // load cached theme config
        loadCachedTheme();
        if (theme == null) {
            theme = loadPresetTheme();
        }
        // new fetch task
        startThemeFetch();
    }

    /**
     * Timestamps are in seconds and both ends of the window count. With start 1000 and end 2000, a
     * time of 1500 parses the saved data, while 2001 gives null. Unparsable data also gives null,
     * which sends init to the preset.
     */
    private void loadCachedTheme() {
        // check time
        long s_ts = AppPreferences.getThemeStartTs(context);
        long e_ts = AppPreferences.getThemeEndTs(context);
        long n_ts = System.currentTimeMillis() / 1000;
        String data = AppPreferences.getThemeData(context);
        this.theme = n_ts >= s_ts && n_ts <= e_ts ? ThemeConfig.parse(data) : null;
    }

    public ThemeConfig getTheme() {
        return this.theme;
    }

    private ThemeConfig loadPresetTheme() {
        ThemeConfig config = null;
        try {
            InputStream is = context.getAssets().open("preset_default_theme");
            String content = StreamUtils.readString(is);
            config = ThemeConfig.parse(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Only one fetch is tracked; a running one is cancelled before the new one starts.
     */
    public void startThemeFetch() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        fetchTask = new ThemeFetchTask();
        fetchTask.execute();
    }

    class ThemeFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Credentials credentials = UserManager.getSession(context);
            // A null response writes nothing, so the previously saved theme stays. Otherwise the
            // whole response is saved as theme data, so ThemeConfig.parse later reads theme_color,
            // theme_icon and main_tab from its top level. Missing timestamps are saved as 0,
            // through optLong.
            JSONObject response = ConfigManager.getInstance().loadThemeConfig(context, credentials);
            if (response != null) {
                String result = response.toString();
                long s_ts = response.optLong("start_ts");
                long e_ts = response.optLong("end_ts");
                long last_modify = response.optLong("last_modified");
                // save last modify
                MessagePrefs.setThemeLastModify(context, last_modify);
                // save start time && end time && data
                AppPreferences.setThemeStartTs(context, s_ts);
                AppPreferences.setThemeEndTs(context, e_ts);
                AppPreferences.setThemeData(context, result);
            }
            return null;
        }
    }


}
