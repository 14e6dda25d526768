package br.com.mellavik.app.model;

import android.app.NotificationChannel;

public final class CustomFirebaseMessagingService$$ExternalSyntheticApiModelOutline0 {
    /**
     * Builds a NotificationChannel. Callable only on API 26 or later, where that class exists.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
