/*
 * Sends a message to Android's debug log under the tag CWG.
 */
package pe;

/** Writes a line to Android's log. */
public class Log {

    public static void log(String msg) {
        android.util.Log.d("CWG", msg);
    }
}
