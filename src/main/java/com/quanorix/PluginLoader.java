package com.quanorix;

import android.content.Context;
import android.util.Log;

import com.quanorix.common.Constants;
import com.quanorix.internal.Plugin;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析插件dex: copies the plugin package from the assets to private storage and registers a class
 * loader for it. Loading twice keeps the first loader, so classes never come from two loaders.
 */
public class PluginLoader {
    /**
     * One loader per process, so every caller shares the same plugin map.
     */
    private static PluginLoader sInstance;
    private final Context mContext;
    private final Map<String, Plugin> mPlugins = new HashMap<>();

    private PluginLoader(Context context) {
        // Keeps only the application context, so the singleton does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
    }

    public static synchronized PluginLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginLoader(context);
        }
        return sInstance;
    }

    /** A missing package is only logged: getObject then reports the failure. */
    public synchronized void load() {
        // Already loaded: the existing loader is kept, and its file is not overwritten.
        if (mPlugins.containsKey(Constants.PLUGIN_NAME)) {
            return;
        }
        File file = new File(mContext.getDir("plugins", Context.MODE_PRIVATE), Constants.PLUGIN_NAME);
        try (InputStream in = mContext.getAssets().open(Constants.PLUGIN_NAME)) {
            // A copy left read-only by an earlier run would make FileOutputStream fail, so it is
            // removed first.
            file.delete();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Android 14 refuses to load a plugin file that the app can still write.
            file.setReadOnly();
        } catch (IOException e) {
            Log.i("LogUtils", "plugin package missing: " + Constants.PLUGIN_NAME);
            return;
        }
        // Optimized output goes to the same private directory. With the app's loader as parent, a
        // class found in both resolves from the app.
        DexClassLoader loader = new DexClassLoader(file.getAbsolutePath(), file.getParent(), null,
                mContext.getClassLoader());
        // Registered only after a successful copy, so a failed load is tried again on the next
        // call.
        mPlugins.put(Constants.PLUGIN_NAME, new Plugin(loader));
    }

    /**
     * Returns null until load has succeeded for that name.
     */
    public synchronized Plugin getPlugin(String name) {
        return mPlugins.get(name);
    }
}
