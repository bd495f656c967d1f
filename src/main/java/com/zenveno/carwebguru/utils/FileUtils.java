/*
 * Path and folder listing helpers. Both listers append to the caller's list in sorted file order
 * and return quietly for a folder that can not be listed.
 */
package com.zenveno.carwebguru.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    /** The public folder of the given type (Environment.DIRECTORY_*), with sub appended. */
    public static String getPublicDirectoryPath(String type, String sub) {
        return new File(Environment.getExternalStoragePublicDirectory(type), sub).getAbsolutePath();
    }

    /** Adds the subfolders of path to list, and theirs too when recursive. */
    public static void listSubFolders(ArrayList<String> list, String path, boolean recursive) {
        File[] files = new File(path).listFiles();
        // listFiles returns null for a missing, unreadable or non-folder path, which ends this
        // level without adding anything.
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (!f.isDirectory()) continue;
            list.add(f.getAbsolutePath());
            // Depth first: each folder is followed at once by all of its own subfolders, before
            // its next sibling.
            if (recursive) listSubFolders(list, f.getAbsolutePath(), true);
        }
    }

    /** Adds the files of one folder whose extension is in the comma list exts (path or name). */
    public static void listFiles(ArrayList<String> list, String folder, String exts, boolean fullPath) {
        File[] files = new File(folder).listFiles();
        if (files == null) return;
        Arrays.sort(files);
        // The list is lower-cased but not trimmed, so it is written without spaces; "mp3,flac"
        // then matches "Song.MP3".
        List<String> allowed = Arrays.asList(exts.toLowerCase(Locale.US).split(","));
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (!f.isFile() || dot < 0) continue;
            // Only the text after the last dot counts, so "a.tar.gz" is tested as "gz"; names
            // without a dot were skipped above.
            if (!allowed.contains(name.substring(dot + 1).toLowerCase(Locale.US))) continue;
            list.add(fullPath ? f.getAbsolutePath() : name);
        }
    }
}
