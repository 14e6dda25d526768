/*
 * Logs in through the splash with saved credentials to get the intent that opens MainActivity,
 * then adds a notification "url". The test checks the portal's two-step load. First comes the
 * login address with the saved account id and app token, then the "url" after the first page
 * reports finished.
 */
package br.com.mellavik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import br.com.mellavik.app.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.ServidorGestorWebApi;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void portalOpensForTheAccountThenGoesToUrl() throws Exception {
        ServidorGestorWebApi servidor = Ambiente.iniciarServidor();
        Intent intent = Ambiente.logar(new Intent(), "joao", "segredo123");
        // MainActivity sends nothing to the API, so the server is only needed for the login.
        servidor.parar();
        intent.putExtra("url", "https://portal.example/avisos/7");

        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.webViewPortal);
        ShadowWebView portal = shadowOf(webView);
        String appToken = Utils.getPreferences(RuntimeEnvironment.getApplication(), "login", "appToken", "");
        // The app token is read from preferences, because the login answer is what sets it.
        assertEquals("https://www.portal-igreja.example/app-login?account_id=1&app_token=" + appToken, portal.getLastLoadedUrl());

        // The test calls the page-finished callback itself, as if the login page had finished
        // loading.
        portal.getWebViewClient().onPageFinished(webView, portal.getLastLoadedUrl());
        assertEquals("https://portal.example/avisos/7", portal.getLastLoadedUrl());
    }
}
