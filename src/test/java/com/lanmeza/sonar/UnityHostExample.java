/*
 * Splits the "calls" property on semicolons, and each entry into a method name followed by
 * whitespace-separated arguments. It looks up a public SonarDownload method with that name and
 * argument count, converts an argument to long where the parameter is long, and passes the rest as
 * strings. Each result is printed, and void methods print what shown() reports the device
 * displays. A missing method or an exception thrown by the call is printed instead of failing the
 * test.
 */
package com.lanmeza.sonar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Does Unity's part: builds the game's activity, creates the plug-in with it and calls its methods
 * by name, as AndroidJavaObject.Call does. Run with
 * {@code mvn -q test -Dtest=UnityHostExample -Dcalls='InitPlugin; IsFileExists a.bin'}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws IllegalAccessException {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SonarDownload plugin = new SonarDownload(activity);
        // An unset property or a trailing ";" yields a blank entry; splitting it gives a single
        // empty word, which the isEmpty check skips.
        for (String entry : System.getProperty("calls", "").split(";")) {
            String call = entry.trim();
            String[] words = call.split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String[] args = Arrays.copyOfRange(words, 1, words.length);
            Method method = find(words[0], args.length);
            if (method == null) {
                System.out.println(call + " -> no such method");
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Only long and String parameters are handled. A non-numeric argument for a long
                // parameter throws NumberFormatException outside the try below, which ends the
                // run.
                values[i] = method.getParameterTypes()[i] == long.class ? Long.parseLong(args[i]) : args[i];
            }
            try {
                Object result = method.invoke(plugin, values);
                System.out.println(call + " -> "
                        + (method.getReturnType() == void.class ? shown(activity) : result));
            } catch (InvocationTargetException e) {
                System.out.println(call + " -> threw " + e.getCause());
            }
        }
    }

    /**
     * Returns the first public method, inherited ones included, that matches both name and count.
     * Overloads with the same count are not told apart, and getMethods gives no set order.
     */
    private static Method find(String name, int argumentCount) {
        for (Method method : SonarDownload.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
                return method;
            }
        }
        return null;
    }

    /** What the device shows: the latest toast's text and the latest notification's. */
    private static String shown(Context context) {
        List<Notification> notifications = shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        String shown = "toast: " + ShadowToast.getTextOfLatestToast();
        if (!notifications.isEmpty()) {
            // The last entry in the shadow's list is treated as the latest notification.
            Notification latest = notifications.get(notifications.size() - 1);
            shown += "; notification: " + latest.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + latest.extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        return shown;
    }
}
