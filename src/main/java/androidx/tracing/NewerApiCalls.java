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

/**
 * Each method wraps one framework call that needs a newer API level, so callers must check the
 * device's SDK level before calling.
 */
public final class NewerApiCalls {
    /**
     * Requires API 26 or higher.
     */
    public static ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    /**
     * Requires API 26 or higher. The int argument holds the receiver flags.
     */
    public static Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Requires API 26 or higher.
     */
    public static Intent m(PocService service, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String permission, Handler handler, int i) {
        return service.registerReceiver(broadcastReceiver, intentFilter, permission, handler, i);
    }

    /**
     * Requires API 23 or higher.
     */
    public static Object m(PocService service, Class cls) {
        return service.getSystemService(cls);
    }

    /**
     * Requires API 25 or higher.
     */
    public static void m(EditorInfo editorInfo, String[] strArr) {
        editorInfo.contentMimeTypes = strArr;
    }

    public static void m(DrawerLayout drawerLayout, View.OnApplyWindowInsetsListener onApplyWindowInsetsListener) {
        drawerLayout.setOnApplyWindowInsetsListener(onApplyWindowInsetsListener);
    }

    /**
     * Requires API 29 or higher. The last argument is the foreground service type.
     */
    public static void m(PocService service, int i, Notification notification, int i2) {
        service.startForeground(i, notification, i2);
    }
}
