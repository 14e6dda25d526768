package br.com.mellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.mellavik.app.db.NotificationDAO;
import br.com.mellavik.app.model.CustomFirebaseInstaceIDService;
import br.com.mellavik.app.model.CustomFirebaseMessagingService;
import br.com.mellavik.app.util.Utils;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorGestorWebApi;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private ServidorGestorWebApi servidor;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void iniciar() throws Exception {
        servidor = Ambiente.iniciarServidor();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private static RemoteMessage mensagem(String... pares) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pares.length; i += 2) {
            bundle.putString(pares[i], pares[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageUpdatesBadgeStoresRowAndNotifies() {
        CustomFirebaseMessagingService servico = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        servico.onMessageReceived(mensagem());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        Utils.setPreferences(context, "login", "badgeCount", "2");
        servico.onMessageReceived(mensagem("title", "Culto", "body", "Domingo às 19h", "url", "https://portal.example/avisos/7", "badgeSum", "3"));

        assertEquals("5", Utils.getPreferences(context, "login", "badgeCount", ""));
        Notification notificacao = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("ADM_Membros", notificacao.getChannelId());
        assertEquals("Culto", shadowOf(notificacao).getContentTitle().toString());
        Intent toque = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals("https://portal.example/avisos/7", new NotificationDAO(context).buscarPorAndroidId(toque.getStringExtra("androidId")).getUrl());
    }

    @Test
    public void batchSkipsItemThatIsNotANotification() throws Exception {
        NotificationDAO notificationDAO = new NotificationDAO(context);
        notificationDAO.inserirList(new JSONArray("[{\"url\": \"https://portal.example/a\", \"androidId\": \"1\"}, \"texto\", {\"url\": \"https://portal.example/b\", \"androidId\": \"2\"}]"));

        assertEquals(2, notificationDAO.buscar().size());
        assertEquals("https://portal.example/b", notificationDAO.buscarPorAndroidId("2").getUrl());
    }

    @Test
    public void tapLogsInAndHandsMainTheNotificationUrl() throws Exception {
        CustomFirebaseMessagingService servico = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        servico.onMessageReceived(mensagem("title", "Escala", "url", "https://portal.example/escala", "badgeSum", "1"));
        Intent toque = shadowOf(shadowOf(notificationManager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        Intent main = Ambiente.logar(toque, "joao", "segredo123");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://portal.example/escala", main.getStringExtra("url"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals("0", Utils.getPreferences(context, "login", "badgeCount", ""));
    }

    @Test
    public void newTokenFromEitherServiceReachesServer() throws Exception {
        CustomFirebaseInstaceIDService instanceId = Robolectric.buildService(CustomFirebaseInstaceIDService.class).create().get();
        Ambiente.logar(new Intent(), "joao", "segredo123");
        instanceId.onNewToken("token-1");
        Ambiente.esperar(() -> "token-1".equals(servidor.googleToken("joao")));

        Robolectric.buildService(CustomFirebaseMessagingService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", Utils.getPreferences(context, "login", "refreshedToken", ""));
        Ambiente.esperar(() -> "token-2".equals(servidor.googleToken("joao")));
    }
}
