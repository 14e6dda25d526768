/*
 * Shows the stored church image for three seconds, then either sends the user to LoginActivity or
 * logs in automatically with saved credentials. onResume reads an androidId extra and schedules
 * the check, and onPause cancels it. Leaving the screen early therefore stops navigation, and each
 * resume restarts the full delay. LoginTask copies refreshedToken into googleToken, calls the
 * login API in the background and, on status 200, stores account data, starts image downloads and
 * opens MainActivity with a notification URL looked up by androidId. Every other outcome opens
 * LoginActivity carrying androidId.
 */
package br.com.mellavik.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.mellavik.app.db.ImageChurchDAO;
import br.com.mellavik.app.db.NotificationDAO;
import br.com.mellavik.app.model.Image;
import br.com.mellavik.app.model.Notification;
import br.com.mellavik.app.util.GestorWebApi;
import br.com.mellavik.app.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private Context context;
    private GestorWebApi gestorWebApi;
    /**
     * Defaults to "0" when no extra arrives. It is passed on to LoginActivity and used to look up
     * a stored notification.
     */
    public String androidId = "0";

    private ImageView imageViewIgreja;
    private ImageChurchDAO imageChurchDAO;
    private Image image;
    /**
     * Created on the main thread, so the delayed check runs there and can start activities.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        context = this;
        gestorWebApi = new GestorWebApi();

        imageViewIgreja = findViewById(R.id.imageViewIgreja);

        imageChurchDAO = new ImageChurchDAO(SplashActivity.this);
        // Loads the saved church image, which is null when none is stored, leaving the layout's
        // image in place.
        image = imageChurchDAO.buscar();

        if (image != null) {
            try {
                byte[] byteArray = image.getImage();
                // decodeByteArray returns null for bytes it cannot decode, which clears the image
                // view. A null array throws here and is caught below.
                imageViewIgreja.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
            } catch (Exception e) {
                // without a stored image the default logo stays
            }
        }
    }

    private void login(String usuario, String senha) {
        new LoginTask(usuario, senha).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // Without the extra, androidId keeps its previous value, which is "0" on first launch.
        if (intent.hasExtra("androidId")) {
            androidId = intent.getStringExtra("androidId");
        }

        // Waits 3000 ms before deciding. An automatic login runs only when both the saved usuario
        // and senha are non-empty.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Utils.getPreferences(context, "login", "usuario", "").equalsIgnoreCase("")
                        || Utils.getPreferences(context, "login", "senha", "").equalsIgnoreCase("")) {
                    Intent mainIntent = new Intent(context, LoginActivity.class);
                    mainIntent.putExtra("androidId", String.valueOf(androidId));
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    startActivity(mainIntent);
                    finish();
                } else {
                    login(Utils.getPreferences(context, "login", "usuario", ""), Utils.getPreferences(context, "login", "senha", ""));
                }
            }
        }, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending check so no navigation happens while paused. onResume posts it again
        // with the full delay.
        handler.removeCallbacksAndMessages(null);
    }

    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        String usuario, senha, plataforma, modelo = "", googleToken, appToken;

        public LoginTask(String usuario, String senha) {
            this.usuario = usuario;
            this.senha = senha;
            // plataforma is filled with the app version from Utils.getAppVersion.
            this.plataforma = Utils.getAppVersion(context);
            this.modelo = Utils.getDeviceName(context);

            // When googleToken differs from refreshedToken, copies refreshedToken over it, so the
            // login sends the newer stored value. This runs on the UI thread at construction.
            if (!Utils.getPreferences(context, "login", "googleToken", "").equalsIgnoreCase(Utils.getPreferences(context, "login", "refreshedToken", ""))) {
                Utils.setPreferences(context, "login", "googleToken", Utils.getPreferences(context, "login", "refreshedToken", ""));
            }

            googleToken = Utils.getPreferences(context, "login", "googleToken", "");
            // Holds the token from an earlier successful login, or an empty string on first use. A
            // 200 response replaces it.
            appToken = Utils.getPreferences(context, "login", "appToken", "");
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                Map<String, String> mapJsonRetorno = new HashMap<>();

                mapJsonRetorno = gestorWebApi.login(usuario, senha, plataforma, modelo, googleToken, appToken);

                // Works like the first-access task: empty text or any exception yields null, and
                // the status is merged into the parsed JSON.
                if (mapJsonRetorno.get("inputStream").length() > 0) {
                    JSONObject jsonObject = new JSONObject(mapJsonRetorno.get("inputStream"));
                    jsonObject.put("statusCode", mapJsonRetorno.get("statusCode"));
                    return jsonObject;
                }

                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            try {
                if (!isCancelled() && jsonObject != null) {
                    switch (Integer.valueOf(jsonObject.getString("statusCode"))) {
                        case 200:
                            // accountId and appToken are saved first. They stay saved even if a
                            // later lookup in "data" throws and the catch sends the user to
                            // LoginActivity.
                            Utils.setPreferences(context, "login", "accountId", jsonObject.getJSONObject("data").getString("account_id"));
                            Utils.setPreferences(context, "login", "appToken", jsonObject.getJSONObject("data").getString("app_token"));

                            // name and organization are optional. A missing, null or empty value
                            // leaves the previously saved preference unchanged.
                            if (!jsonObject.getJSONObject("data").isNull("name")
                                    && !jsonObject.getJSONObject("data").getString("name").isEmpty()) {
                                Utils.setPreferences(context, "login", "nomeMembro", jsonObject.getJSONObject("data").getString("name"));
                            }

                            if (!jsonObject.getJSONObject("data").isNull("organization")
                                    && !jsonObject.getJSONObject("data").getString("organization").isEmpty()) {
                                Utils.setPreferences(context, "login", "nomeIgreja", jsonObject.getJSONObject("data").getString("organization"));
                            }

                            NotificationDAO notificationDAO = new NotificationDAO(context);
                            // A notification stored for this androidId supplies the url passed to
                            // MainActivity. Without one, an empty url is passed.
                            Notification notification = notificationDAO.buscarPorAndroidId(androidId);

                            Bundle bundle = new Bundle();
                            bundle.putString("loginUrl", "https://www.portal-igreja.example/app-login");
                            if (notification != null) {
                                bundle.putString("url", notification.getUrl());
                            } else {
                                bundle.putString("url", "");
                            }

                            // The "images" object is required at this point; if it is missing,
                            // getJSONObject throws and the user goes to LoginActivity instead of
                            // MainActivity. Each non-empty image URL starts its own download task
                            // without waiting for it.
                            if (!jsonObject.getJSONObject("data").getJSONObject("images").isNull("logo")
                                    && !jsonObject.getJSONObject("data").getJSONObject("images").getString("logo").isEmpty()) {
                                new Utils.DownloadImageChurchDatabaseTask(context, jsonObject.getJSONObject("data").getJSONObject("images").getString("logo")).execute();
                            }

                            if (!jsonObject.getJSONObject("data").getJSONObject("images").isNull("membro")
                                    && !jsonObject.getJSONObject("data").getJSONObject("images").getString("membro").isEmpty()) {
                                new Utils.DownloadImageMemberDatabaseTask(context, jsonObject.getJSONObject("data").getJSONObject("images").getString("membro")).execute();
                            }

                            Utils.clearNotifications(context);

                            // Clears the activities above MainActivity and finishes the splash, so
                            // back does not return here.
                            Intent mainIntent = new Intent(context, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainIntent.putExtras(bundle);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            startActivity(mainIntent);
                            finish();
                            break;
                        // Any non-200 status, like a null result or a JSON error below, falls back
                        // to LoginActivity with androidId. The saved credentials are left as they
                        // were.
                        default:
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.putExtra("androidId", String.valueOf(androidId));
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            startActivity(loginIntent);
                            finish();
                            break;
                    }
                } else {
                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    loginIntent.putExtra("androidId", String.valueOf(androidId));
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    startActivity(loginIntent);
                    finish();
                }
            } catch (JSONException e) {
                Intent loginIntent = new Intent(context, LoginActivity.class);
                loginIntent.putExtra("androidId", String.valueOf(androidId));
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                startActivity(loginIntent);
                finish();
            }

            super.onPostExecute(jsonObject);
        }
    }

}
