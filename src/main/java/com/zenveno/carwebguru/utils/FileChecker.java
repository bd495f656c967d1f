/*
 * Two file helpers: an existence test for plain files, and a whole-file UTF-8 writer that reports
 * failure as false.
 */
package com.zenveno.carwebguru.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileChecker {

    /** Whether a file is at path. */
    public static boolean exists(String path) {
        // isFile is false for folders, so a folder at path counts as missing.
        return path != null && new File(path).isFile();
    }

    /** Writes text (UTF-8) to path, replacing the file and making its folder; false on failure. */
    public static boolean saveText(String path, String text) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        // FileOutputStream without append truncates any existing file; if mkdirs failed, opening
        // the file throws and the method returns false.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
