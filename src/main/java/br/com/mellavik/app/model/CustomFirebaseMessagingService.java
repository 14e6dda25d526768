/*
 * Handles Firebase messaging callbacks. Token refreshes are saved and forwarded through
 * Utils.updateToken, and data messages raise the launcher badge count and become a stored,
 * displayed notification. For each message, mostrarNotificacao picks one int id that serves as the
 * database androidId, the intent extra that SplashActivity receives, the PendingIntent request
 * code and the system notification id, which links a tapped notification to its saved row.
 */
package br.com.mellavik.app.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.com.mellavik.app.R;
import br.com.mellavik.app.SplashActivity;
import br.com.mellavik.app.db.NotificationDAO;
import br.com.mellavik.app.util.Utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token){
        String googleToken = Utils.getPreferences(getApplicationContext(), "login", "googleToken", "");

        // Compares against googleToken but writes the new token under refreshedToken, so
        // googleToken is not changed by this method.
        if(!googleToken.equalsIgnoreCase(token)){
            Utils.setPreferences(getApplicationContext(), "login", "refreshedToken", token);
            Utils.updateToken(getApplicationContext());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a data payload are handled; others produce no badge and no
        // notification.
        if(remoteMessage.getData().size() > 0) {

            // ###################################### ÍCONE MSG/BADGE NO APP
            int badgeCount = 0;

            // Adds the message's badgeSum to the running total kept in preferences: with badgeSum
            // "2" and a stored "3", "5" is saved and shown. A missing or non-numeric badgeSum
            // throws before anything is saved, skipping the whole badge update.
            try{
                badgeCount = Integer.valueOf(remoteMessage.getData().get("badgeSum"));
                String badgeCountTemp = Utils.getPreferences(this, "login", "badgeCount", "0");
                badgeCount += Integer.valueOf(badgeCountTemp);
                Utils.setPreferences(this, "login", "badgeCount", Integer.toString(badgeCount));
                ShortcutBadger.applyCount(this, badgeCount);
            } catch(Exception ex){

            }

            // ###################################### PUSH NOTIFICATION
            Map<String, String> data = remoteMessage.getData();
            // The data map's keys become JSON keys, so the Notification constructor reads them
            // under the same names.
            JSONObject item = new JSONObject(data);

            try {
                mostrarNotificacao(item);
            } catch (JSONException e) {

            }
        }
    }

    public void mostrarNotificacao(JSONObject item ) throws JSONException {
        String title = item.has("title") ? item.getString("title") : "";
        String message = item.has("body") ? item.getString("body") : "";
        // Truncating the millisecond clock to int gives a value that can be negative and differs
        // between messages received at different milliseconds.
        int androidId = (int) System.currentTimeMillis();

        // Stored as a string because the Notification constructor reads androidId with getString
        // and then parses it.
        item.put("androidId", String.valueOf(androidId));
        NotificationDAO notificationDAO = new NotificationDAO(getApplicationContext());
        notificationDAO.inserir(item);

        Intent intent;
        PendingIntent pendingIntent;

        String channelId = "ADM_Membros";
        intent = new Intent(this, SplashActivity.class);
        intent.putExtra("androidId", String.valueOf(androidId));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using androidId as the request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extra of an earlier one.
        pendingIntent = PendingIntent.getActivity(this, androidId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Definir o tipo de importancia da notificação
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager notificationManagerChanel = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManagerChanel.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.iconlogo)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setChannelId(channelId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(androidId, notificationBuilder.build());
    }
}
