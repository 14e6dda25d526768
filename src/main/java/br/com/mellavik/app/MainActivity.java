/*
 * Opens the church portal for the logged-in account in a WebView. It first loads the intent's
 * "loginUrl" with the saved account id and app token added as query parameters. When that first
 * page finishes, it loads the intent's "url" extra, if one was given.
 */
package br.com.mellavik.app;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import br.com.mellavik.app.util.Utils;

// Portal da igreja para a conta logada: a página de login do app, depois a url da notificação
public class MainActivity extends AppCompatActivity {

    private WebView webViewPortal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final String url = getIntent().getStringExtra("url");

        webViewPortal = findViewById(R.id.webViewPortal);
        webViewPortal.getSettings().setJavaScriptEnabled(true);
        webViewPortal.setWebViewClient(new WebViewClient() {
            // Set when the first page finishes, so the jump to "url" happens once; later pages,
            // including the "url" page itself, don't trigger it again.
            private boolean logado = false;

            @Override
            public void onPageFinished(WebView view, String pagina) {
                if (!logado) {
                    logado = true;
                    if (url != null && !url.isEmpty()) {
                        view.loadUrl(url);
                    }
                }
            }
        });

        // Missing preferences add empty values, giving account_id=&app_token= on the login
        // address.
        webViewPortal.loadUrl(Uri.parse(getIntent().getStringExtra("loginUrl")).buildUpon()
                .appendQueryParameter("account_id", Utils.getPreferences(this, "login", "accountId", ""))
                .appendQueryParameter("app_token", Utils.getPreferences(this, "login", "appToken", ""))
                .toString());
    }
}
