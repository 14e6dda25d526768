package br.com.mellavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import br.com.mellavik.app.db.ImageChurchDAO;
import br.com.mellavik.app.model.Image;
import br.com.mellavik.app.util.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorGestorWebApi;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void automaticLoginSavesAccountAndOpensMain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServidorGestorWebApi servidor = Ambiente.iniciarServidor();
        Utils.setPreferences(context, "login", "badgeCount", "4");

        Intent main = Ambiente.logar(new Intent(), "maria", "fe2024");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://www.portal-igreja.example/app-login", main.getStringExtra("loginUrl"));
        assertEquals("", main.getStringExtra("url"));
        assertEquals("2", Utils.getPreferences(context, "login", "accountId", ""));
        assertEquals("Maria Souza", Utils.getPreferences(context, "login", "nomeMembro", ""));
        assertEquals("Comunidade Vida Nova", Utils.getPreferences(context, "login", "nomeIgreja", ""));
        assertEquals("0", Utils.getPreferences(context, "login", "badgeCount", ""));

        Intent login = Ambiente.logar(new Intent(), "maria", "outra");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        servidor.parar();
    }

    @Test
    public void launchShowsStoredLogoThenOpensLogin() throws Exception {
        Image logo = new Image();
        logo.setImage(Files.readAllBytes(Paths.get("stubs/logo-igreja.png")));
        new ImageChurchDAO(RuntimeEnvironment.getApplication()).inserir(logo);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView imageViewIgreja = splash.findViewById(R.id.imageViewIgreja);
        assertEquals(64, ((BitmapDrawable) imageViewIgreja.getDrawable()).getBitmap().getWidth());

        Ambiente.passarSplash();
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("0", login.getStringExtra("androidId"));
    }
}
