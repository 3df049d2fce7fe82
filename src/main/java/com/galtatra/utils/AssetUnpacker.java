package com.galtatra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Handles unpacking assets from a .APK
 */
public class AssetUnpacker {

    /**
     * Unpacks assets from the .apk into given target dir. Files that already exist are only overwritten
     * when the bundled version.hash differs from the one in the target dir.
     *
     * @throws IOException
     */
    public static void unpackAssets(AssetManager assetManager, File targetDir) throws IOException {
        // If the path exists as a regular file it is replaced by a directory; an existing
        // directory is kept with its contents.
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        } else {
            if (targetDir.exists() && !targetDir.isDirectory()) {
                targetDir.delete();
                targetDir.mkdir();
            }
        }


        //Compare hash file
        File versionFile = new File(targetDir, "version.hash");
        // Defaults to a full copy when no version.hash has been unpacked yet, e.g. on first run.
        boolean overwrite = true;
        if (versionFile.exists()) {
            InputStream inVersion = null;
            InputStream inTarget = null;
            try {
                inVersion = new BufferedInputStream(assetManager.open("version.hash"));
                inTarget = new BufferedInputStream(new FileInputStream(versionFile));
                boolean equals = compareBinaryStreams(inVersion, inTarget);

                // Any byte difference, including one file being a prefix of the other, forces
                // every listed asset to be rewritten.
                overwrite = !equals;
            } finally {
                if (inVersion != null) {
                    inVersion.close();
                    inTarget.close();
                }
            }
        }


        // With overwrite false, only assets missing from the target dir are copied; existing files
        // keep their contents.
        copyAsset(assetManager, targetDir, overwrite);
    }

    /**
     * version.info lists one asset path per line, and blank lines are skipped; a leading slash is
     * stripped so the path resolves both under targetDir and in the asset root.
     */
    private static void copyAsset(AssetManager assetManager, File targetDir, boolean overwrite) throws IOException {
        BufferedReader reader = null;
        InputStream in = null;
        OutputStream out = null;
        String filename = null;
        try {
            reader = new BufferedReader(new InputStreamReader(assetManager.open("version.info")));
            while ((filename = reader.readLine()) != null) {
                if (filename.isEmpty()) {
                    continue;
                }
                if (filename.charAt(0) == '/') {
                    filename = filename.substring(1);
                }

                File targetFile = new File(targetDir, filename);

                if (overwrite || !targetFile.exists()) {
                    // Parent directories are created per file because listed paths may contain
                    // subfolders.
                    targetFile.getParentFile().mkdirs();
                    in = assetManager.open(filename);
                    out = new FileOutputStream(targetFile);
                    try {
                        copy(in, out);
                    } catch (IOException e) {
                        // Removes the partial file so a later run without overwrite does not treat
                        // it as already present.
                        targetFile.delete();
                        throw e;
                    } finally {
                        if (in != null)
                            in.close();
                        out.close();
                    }
                }
            }
        } finally {

            // Closes a stream opened before the inner try, e.g. the asset stream when creating the
            // output file fails.
            if (in != null)
                in.close();
            if (out != null)
                out.close();

            if (reader != null)
                reader.close();

        }


    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Stops at the
     * first failure and returns false, leaving the rest in place.
     */
    static boolean deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                boolean success = deleteDirectory(child);
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Copies in 1024-byte chunks until end of stream; neither stream is closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] bytes = new byte[1024];
        int read;
        while ((read = in.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
    }

    /**
     * Compares two binary streams and returns boolean true, if and only if their contents are exactly equal.
     *
     * @param stream1 The first stream
     * @param stream2 The second stream
     * @return true, if stream1 and stream2 contain the same bytes
     * @throws IOException in case the streams can't be read for unexpected reasons
     */
    private static boolean compareBinaryStreams(InputStream stream1,
                                                InputStream stream2) throws IOException {
        int b1, b2;

        // Example: "ab" against "abc" stops with b1 = -1 and b2 = 'c', so the result is false.
        do {
            // read one byte from each stream
            b1 = stream1.read();
            b2 = stream2.read();

            // streams are equal until EOF or unequal byte encountered.
        } while (b1 >= 0 && b1 == b2);

        // streams are equal iff both have hit eof.
        return b1 == b2;
    }

    /**
     * Builds dataDir/files/assetName, e.g. "en-US" gives dataDir/files/en-US. The fallback path
     * does not use assetName.
     */
    public static String getAssetPath(Context ctx, String assetName) {
        String path = null;
        try {

            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            path = pi.applicationInfo.dataDir + "/files/" + assetName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("GaltaTraActivity", "Error Package name not found ", e);
            path = "/sdcard/Android/data/com.galtatra.es/files/en-US";
        }
        return path;
    }
    /**
     * Same as getAssetPath but under dataDir/prefs.
     */
    public static String getPrefsPath(Context ctx, String assetName) {
        String path = null;
        try {

            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            path = pi.applicationInfo.dataDir + "/prefs/" + assetName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("GaltaTraActivity", "Error Package name not found ", e);
            path = "/sdcard/Android/data/com.galtatra.es/prefs/en-US";
        }
        return path;
    }
}
