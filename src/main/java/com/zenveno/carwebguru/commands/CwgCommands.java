/*
 * Builds command broadcasts for the app's own package, with an int or a float extra. It also
 * speaks text through one shared TextToSpeech engine that starts on first use.
 */
package com.zenveno.carwebguru.commands;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.api.InApiClient;

import java.util.Locale;

/**
 * Sends commands to the app's own receivers (api.InApiClient): a command number with an optional
 * int, or with a float value. speak() says a text through Android's TextToSpeech.
 */
public class CwgCommands {

    /**
     * Shared by all callers; null until the first speak and again after a failed start.
     */
    private static TextToSpeech tts = null;
    private static String pendingText = null;

    public static void send(Context context, int... values) {
        // Needs at least one value: values[0] is the command and values[1] the int extra, and any
        // further values are ignored.
        Intent intent = command(context, values[0]);
        if (values.length > 1) intent.putExtra(InApiClient.EXTRA_INT, values[1]);
        context.sendBroadcast(intent);
    }

    public static void setValue(Context context, int cmd, float value) {
        Intent intent = command(context, cmd);
        intent.putExtra(InApiClient.EXTRA_FLOAT, value);
        context.sendBroadcast(intent);
    }

    private static Intent command(Context context, int cmd) {
        Intent intent = new Intent(InApiClient.ACTION_COMMAND);
        // Only receivers in this package get it.
        intent.setPackage(context.getPackageName());
        intent.putExtra(InApiClient.EXTRA_CMD, cmd);
        return intent;
    }

    public static void speak(Context context, String text) {
        if (tts != null && AppState.features.ttsReady) {
            // QUEUE_FLUSH cuts off anything still being spoken.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cwg");
            return;
        }
        // The engine starts on the first call and says the latest text once it is ready.
        pendingText = text;
        // While the engine starts, later calls only replace pendingText, so just the latest text
        // is said.
        if (tts == null) {
            // The application context keeps the engine from holding on to an activity.
            tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    AppState.features.ttsReady = status == TextToSpeech.SUCCESS;
                    if (AppState.features.ttsReady) {
                        // Negative results, meaning missing data or an unsupported language, mark
                        // the engine English only.
                        AppState.features.ttsEnglishOnly =
                                tts.isLanguageAvailable(Locale.getDefault()) < TextToSpeech.LANG_AVAILABLE;
                    }
                    if (AppState.features.ttsReady && pendingText != null) {
                        tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, "cwg");
                    }
                    // A failed start drops the engine so the next speak tries again.
                    if (!AppState.features.ttsReady) tts = null;
                    pendingText = null;
                }
            });
        }
    }
}
