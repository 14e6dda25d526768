package br.com.mellavik.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import br.com.mellavik.app.util.Utils;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorGestorWebApi;

// What the tests and the start share: the web API stand-in on this machine, and the app's waits
final class Ambiente {

    static ServidorGestorWebApi iniciarServidor() throws Exception {
        ServidorGestorWebApi servidor = new ServidorGestorWebApi(Paths.get("stubs"));
        System.setProperty("gestor.api.url", "http://127.0.0.1:" + servidor.iniciar(0) + "/api");
        return servidor;
    }

    // The automatic login at launch, with the given saved user and password; returns the next screen
    static Intent logar(Intent intent, String usuario, String senha) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Utils.setPreferences(context, "login", "usuario", usuario);
        Utils.setPreferences(context, "login", "senha", senha);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        passarSplash();
        esperar(() -> splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    static void passarSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    // The AsyncTasks work on real threads; their results come back through the main looper
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("a tarefa não terminou");
    }
}
