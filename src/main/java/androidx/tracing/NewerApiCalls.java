/*
 * Groups static one-line wrappers around newer Android framework calls, each passing its arguments
 * unchanged to a MainActivity, PocService, EditorInfo or DrawerLayout and returning the platform
 * result. No method checks the running API level, so callers must.
 */
package androidx.tracing;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyrira.poc_aocptt.MainActivity;
import com.cyrira.poc_aocptt.service.PocService;

public final class NewerApiCalls {
    /**
     * Returns the ComponentName of the started service, or null when no matching service exists.
     */
    public static ComponentName startForegroundService(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // Returns the first sticky broadcast matching the filter, or null when none is pending.
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerReceiver(PocService service, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String permission, Handler handler, int flags) {
        return service.registerReceiver(broadcastReceiver, intentFilter, permission, handler, flags);
    }

    /**
     * The raw Class parameter makes the result Object, so callers must cast it.
     */
    public static Object getSystemService(PocService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the caller's array reference itself, so later edits to that array change what the
        // editor advertises.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static void setOnApplyWindowInsetsListener(DrawerLayout drawerLayout, View.OnApplyWindowInsetsListener onApplyWindowInsetsListener) {
        // Replaces any listener previously set on the drawer layout.
        drawerLayout.setOnApplyWindowInsetsListener(onApplyWindowInsetsListener);
    }

    /**
     * Requires API 29 or higher.
     */
    public static void startForeground(PocService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
