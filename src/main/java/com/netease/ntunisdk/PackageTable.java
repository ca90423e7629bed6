/*
 * Loads a JSON table of sharing platforms and fills static lookup tables from it, keyed by
 * platform key and by integer share type. init starts a background thread that reads the config,
 * copying it from the app's assets into its files directory the first time, then parses it. The
 * static getters only read these tables. Until that thread finishes, or if parsing fails, they
 * return null, or false for shouldShowFloating.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple class to read shared package info from an asset json file
 */
class PackageTable {

    private static final String TAG = "PackageTable";
    private static final String CONFIG_FILE_NAME = "share_compat_config.json";

    /**
     * Maps each top-level JSON key to its "packages" list. The same list object is also stored in
     * sTypeMap under every type that entry lists.
     */
    private static Map<String, List<String>> sPlatformMap = new HashMap<>();
    private static SparseArray<List<String>> sTypeMap = new SparseArray<>();
    private static SparseArray<String> sAppNameMap = new SparseArray<>();
    private static SparseArray<String> sClassMap = new SparseArray<>();
    private static SparseArray<Boolean> sBackMap = new SparseArray<>();

    static void init(final Context context) {
        UniSdkUtils.i(TAG, "init");
        new Thread() {
            @Override
            public void run() {
                File file = new File(context.getFilesDir(), CONFIG_FILE_NAME);
                String content = copyAndReadAssets(context, CONFIG_FILE_NAME, file.getPath());
                UniSdkUtils.i(TAG, "content=" + content);
                try {
                    // Unreadable or empty content makes this constructor throw. The catch below
                    // only prints the error, and every table stays empty.
                    JSONObject json = new JSONObject(content);
                    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String key = it.next();
                        // A key whose value has no "packages" or "types" array throws on its
                        // length call. That aborts the loop, so the remaining keys are skipped,
                        // but tables already filled keep their entries.
                        JSONObject value = json.optJSONObject(key);
                        String platform = value.optString("name");
                        boolean canBackApp = value.optBoolean("can_back");
                        JSONArray packageJson = value.optJSONArray("packages");
                        List<String> packages = new LinkedList<>();
                        for (int i = 0; i != packageJson.length(); ++i) {
                            packages.add(packageJson.optString(i));
                        }
                        JSONArray typeJson = value.optJSONArray("types");
                        JSONObject mappingJSON = value.optJSONObject("mapping");
                        for (int i = 0; i != typeJson.length(); ++i) {
                            int type = typeJson.optInt(i);
                            // If two entries list the same type, the one iterated later overwrites
                            // the earlier one in every type table.
                            sTypeMap.put(type, packages);
                            sAppNameMap.put(type, platform);
                            sBackMap.put(type, canBackApp);

                            String className;
                            // The mapping is looked up by the type as a string key; type 3 reads
                            // mapping["3"]. A class name is stored only when that string is
                            // non-empty.
                            if (mappingJSON != null && !TextUtils.isEmpty(className = mappingJSON.optString(String.valueOf(type)))) {
                                sClassMap.put(type, className);
                            }
                        }
                        sPlatformMap.put(key, packages);
                    }
                    UniSdkUtils.i(TAG, String.valueOf(sPlatformMap));
                    UniSdkUtils.i(TAG, String.valueOf(sTypeMap));
                    UniSdkUtils.i(TAG, String.valueOf(sAppNameMap));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    static List<String> getPackageSet(String platform) {
        if (TextUtils.isEmpty(platform)) {
            return null;
        }
        // Keys are stored exactly as written in the JSON, so only lowercase keys can be found
        // here. "WeChat" is looked up as "wechat".
        return sPlatformMap.get(platform.toLowerCase());
    }

    static List<String> getPackageSet(int type) {
        return sTypeMap.get(type);
    }

    static String getAppName(int type) {
        return sAppNameMap.get(type);
    }

    static String getClassName(int type) {
        return sClassMap.get(type);
    }

    /**
     * Returns true only for a known type whose "can_back" was false. Unknown types, and types
     * whose entry lacked "can_back" (optBoolean gives false), are handled differently: unknown
     * gives false, a missing flag gives true.
     */
    static boolean shouldShowFloating(int type) {
        Boolean canBackApp = sBackMap.get(type);
        //noinspection SimplifiableIfStatement
        if (canBackApp == null) {
            return false;
        }
        return !canBackApp;
    }

    // Reads the cached copy if present, otherwise reads the asset and caches it at the given path.
    private static String copyAndReadAssets(Context context, String assetFile, String dir) {
        InputStream in = null;
        OutputStream out = null;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            File dirFile = new File(dir);
            byte[] buffer = new byte[1024];
            int read;

            if (dirFile.exists()) {
                in = new FileInputStream(dirFile);
            } else {
                in = context.getAssets().open(assetFile);
                Log.d("PackageTable", "createNewFile result=" + dirFile.createNewFile());
                out = new FileOutputStream(dirFile);
            }

            // The loop ends when read returns -1 at end of stream. Each chunk is collected in
            // memory and also written to the cache file when one is being created.
            while ((read = in.read(buffer)) > 0) {
                content.write(buffer, 0, read);
                if (out != null) {
                    out.write(buffer, 0, read);
                }
            }

            if (out != null) {
                out.flush();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "" + e);
        } catch (IOException e) {
            Log.w(TAG, "" + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }

        // On an I/O error, whatever was read so far is returned, possibly an empty string. The
        // bytes are decoded with the platform default charset.
        return new String(content.toByteArray());
    }

}
