/*
 * Receives the app's command and player broadcasts and passes each one's command number and
 * optional int, string and float extras to a listener. Player actions go to playerListener, all
 * others to commandListener. The order of use is register, then enable; events that come before
 * enable, or while no listener is set, are dropped. release drops the context, so unregister must
 * come before it.
 */
package com.zenveno.carwebguru.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the app's own command broadcasts (commands.CwgCommands) and the player's events, and
 * hands them to commandListener and playerListener once enabled.
 */
public class InApiClient {

    public static final String ACTION_COMMAND = "com.zenveno.carwebguru.api.COMMAND";
    public static final String ACTION_PLAYER = "com.zenveno.carwebguru.api.PLAYER";
    /**
     * Only sent by sendRequest; it is never in this client's filter.
     */
    public static final String ACTION_REQUEST = "com.zenveno.carwebguru.api.REQUEST";

    public static final String EXTRA_CMD = "cmd";
    public static final String EXTRA_INT = "int";
    public static final String EXTRA_STRING = "str";
    public static final String EXTRA_FLOAT = "float";
    public static final String EXTRA_FROM = "from";

    public interface ApiCommandListener {
        void onApiCommand(int cmd, boolean useInt, int intVar, boolean useString, String strVar, boolean useFloat, float floatVar);
    }

    public ApiCommandListener commandListener = null;
    public ApiCommandListener playerListener = null;

    private Context context;
    private final String name;
    private boolean enabled = false;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!enabled) return;
            ApiCommandListener listener = ACTION_PLAYER.equals(intent.getAction()) ? playerListener : commandListener;
            if (listener == null) return;
            // Each use flag comes from hasExtra, so an extra sent as 0 is told apart from a
            // missing one; a missing cmd reads as 0.
            listener.onApiCommand(intent.getIntExtra(EXTRA_CMD, 0),
                    intent.hasExtra(EXTRA_INT), intent.getIntExtra(EXTRA_INT, 0),
                    intent.hasExtra(EXTRA_STRING), intent.getStringExtra(EXTRA_STRING),
                    intent.hasExtra(EXTRA_FLOAT), intent.getFloatExtra(EXTRA_FLOAT, 0));
        }
    };

    public InApiClient(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void register() {
        // Repeat calls do nothing, so the receiver is never registered twice.
        if (registered) return;
        IntentFilter filter = new IntentFilter(ACTION_COMMAND);
        filter.addAction(ACTION_PLAYER);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    /**
     * Asks the player for its state; it answers with a player event.
     */
    public void sendRequest() {
        Intent intent = new Intent(ACTION_REQUEST);
        // setPackage keeps delivery inside this app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_FROM, name);
        context.sendBroadcast(intent);
    }

    public void enable() {
        enabled = true;
    }

    public void unregister() {
        if (!registered) return;
        // The flag is cleared first, so a second call does nothing.
        registered = false;
        context.unregisterReceiver(receiver);
    }

    public void release() {
        // Leaves the receiver registered; with enabled false it then drops every event.
        enabled = false;
        commandListener = null;
        playerListener = null;
        context = null;
    }
}
