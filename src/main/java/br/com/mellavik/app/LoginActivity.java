/*
 * Runs the login screen: on creation it shows the stored member photo and the church and member
 * names, then either logs in automatically with the username and password kept in the "login"
 * preferences or fills in only the username. LoginTask sends the credentials, app version, device
 * name, push token and app token through GestorWebApi on a background thread. On a 200 status it
 * stores the returned account fields, queues the logo and member image downloads and opens
 * MainActivity. A dialog built once in onCreate asks for access recovery by username, e-mail or
 * phone through RecuperarAcessoTask, and both tasks disable linearLayoutPrincipal until their
 * onPostExecute runs.
 */
package br.com.mellavik.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.mellavik.app.db.ImageMemberDAO;
import br.com.mellavik.app.db.NotificationDAO;
import br.com.mellavik.app.model.Image;
import br.com.mellavik.app.model.Notification;
import br.com.mellavik.app.util.GestorWebApi;
import br.com.mellavik.app.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Starts as "0" and is replaced in onResume when the launching intent carries an "androidId"
     * extra; LoginTask.onPostExecute uses it to look up a stored notification whose URL is passed
     * on to MainActivity.
     */
    public String androidId = "0";
    private Context context;
    private GestorWebApi gestorWebApi;
    private TextView textViewFalhaLogin;
    private EditText editTextUsuario;
    private EditText editTextSenha;
    /**
     * Member photo read from ImageMemberDAO in onCreate; null when nothing is stored, which makes
     * onCreate show the default logo instead.
     */
    private Image image;
    private ImageMemberDAO imageMemberDAO;
    private ImageView imageViewLogoMembroPadrao;
    private ImageView imageViewMembro;
    private ImageView imageViewVisualizarSenha;
    private LinearLayout linearLayoutAcessar;
    private LinearLayout linearLayoutPrincipal;
    private LinearLayout linearLayoutRecuperarAcesso;
    private LinearLayout linearLayoutPrimeiroAcesso;
    /**
     * Refers to the progress bar inside the recovery dialog, because it is looked up on the
     * dialog; LoginTask finds the main layout's bar by id each time instead of using this field.
     */
    private ProgressBar progressBarAguardar;
    private TextView textViewNomeIgreja;
    private TextView textViewNomeMembro;
    /**
     * Built once in preparaDialogRecuperarAcesso and reused on every tap of
     * linearLayoutRecuperarAcesso, so its radio choice stays as the user last left it.
     */
    private Dialog dialogRecuperarAcesso;
    private EditText editTextUsername;
    private EditText editTextEmail;
    private EditText editTextTelefone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Keeps the keyboard closed when the screen opens, even though the username field may
        // already be filled in from preferences.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        gestorWebApi = new GestorWebApi();

        imageMemberDAO = new ImageMemberDAO(context);
        image = imageMemberDAO.buscar();

        // Must run before onClick or RecuperarAcessoTask can be used, since both rely on the
        // dialog and on the edit text and progress bar fields this call assigns.
        preparaDialogRecuperarAcesso();

        imageViewMembro = findViewById(R.id.imageViewMembro);
        imageViewLogoMembroPadrao = findViewById(R.id.imageViewLogoMembroPadrao);
        // Any exception while showing the stored photo, such as a null byte array, falls back to
        // the same layout as having no stored image: member view hidden, default logo shown.
        try {
            if (image != null) {
                byte[] img = image.getImage();
                imageViewMembro.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
                imageViewMembro.setVisibility(View.VISIBLE);
                imageViewLogoMembroPadrao.setVisibility(View.INVISIBLE);
            } else {
                imageViewMembro.setVisibility(View.INVISIBLE);
                imageViewLogoMembroPadrao.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            imageViewMembro.setVisibility(View.INVISIBLE);
            imageViewLogoMembroPadrao.setVisibility(View.VISIBLE);
        }

        textViewNomeIgreja = findViewById(R.id.textViewNomeIgreja);
        // An empty string is the default for a missing key, so both an unset name and an empty
        // name hide the view; INVISIBLE keeps the space it takes in the layout.
        if (!Utils.getPreferences(context, "login", "nomeIgreja", "").equalsIgnoreCase("")) {
            textViewNomeIgreja.setText(Utils.getPreferences(context, "login", "nomeIgreja", ""));
            textViewNomeIgreja.setVisibility(View.VISIBLE);
        } else {
            textViewNomeIgreja.setVisibility(View.INVISIBLE);
        }

        textViewNomeMembro = findViewById(R.id.textViewNomeMembro);
        if (!Utils.getPreferences(context, "login", "nomeMembro", "").equalsIgnoreCase("")) {
            textViewNomeMembro.setText(Utils.getPreferences(context, "login", "nomeMembro", ""));
            textViewNomeMembro.setVisibility(View.VISIBLE);
        } else {
            textViewNomeMembro.setVisibility(View.INVISIBLE);
        }

        imageViewVisualizarSenha = findViewById(R.id.imageViewVisualizarSenha);
        imageViewVisualizarSenha.setOnClickListener(this);

        textViewFalhaLogin = findViewById(R.id.textViewFalhaLogin);

        editTextUsuario = findViewById(R.id.editTextUsuario);
        editTextSenha = findViewById(R.id.editTextSenha);

        linearLayoutPrincipal = findViewById(R.id.linearLayoutPrincipal);
        linearLayoutAcessar = findViewById(R.id.linearLayoutAcessar);
        linearLayoutAcessar.setOnClickListener(this);
        linearLayoutRecuperarAcesso = findViewById(R.id.linearLayoutRecuperarAcesso);
        linearLayoutRecuperarAcesso.setOnClickListener(this);
        linearLayoutPrimeiroAcesso = findViewById(R.id.linearLayoutPrimeiroAcesso);
        linearLayoutPrimeiroAcesso.setOnClickListener(this);

        // Utils.saveToken runs only on a fresh start, not when the activity is recreated with a
        // saved state bundle.
        if (savedInstanceState == null) {
            Utils.saveToken(context);
        }

        // Automatic login needs both a stored username and a stored password. They are written
        // only after a 200 response, and a failed login clears the password field and appToken but
        // not the stored password.
        if (!Utils.getPreferences(context, "login", "usuario", "").equalsIgnoreCase("")
                && !Utils.getPreferences(context, "login", "senha", "").equalsIgnoreCase("")) {
            editTextUsuario.setText(Utils.getPreferences(context, "login", "usuario", ""));
            editTextSenha.setText(Utils.getPreferences(context, "login", "senha", ""));
            login(Utils.getPreferences(context, "login", "usuario", "")
                    , Utils.getPreferences(context, "login", "senha", ""));
        } else {
            // Only the username is restored; the password field is left empty for the user to
            // type.
            editTextUsuario.setText(Utils.getPreferences(context, "login", "usuario", ""));
            editTextSenha.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the extra from the intent that started the activity on every resume, so androidId
        // keeps "0" unless that intent has the key.
        Intent intent = getIntent();
        if (intent.hasExtra("androidId")) {
            androidId = intent.getStringExtra("androidId");
        }
    }

    /**
     * Each call starts a new LoginTask; its constructor runs on the calling thread, so the form is
     * disabled and the progress bar shown before the network call begins.
     */
    private void login(String usuario, String senha) {
        new LoginTask(usuario, senha).execute();
    }

    /**
     * Gathers all request values in the constructor on the main thread, calls the web API in
     * doInBackground, and handles navigation or the error message in onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        String usuario = "";
        String senha = "";
        String googleToken = "";
        String plataforma = "";
        String modelo = "";
        String appToken = "";

        public LoginTask(String usuario, String senha) {

            Utils.enableComponentes(linearLayoutPrincipal, false);
            findViewById(R.id.progressBarAguardar).setVisibility(View.VISIBLE);

            this.usuario = usuario;
            this.senha = senha;
            plataforma = Utils.getAppVersion(context);
            modelo = Utils.getDeviceName(context);
            // The stored refreshedToken takes the place of googleToken whenever they differ. For
            // example googleToken "A" and refreshedToken "B" leaves both as "B", and an empty
            // refreshedToken also blanks a non-empty googleToken.
            if (!Utils.getPreferences(context, "login", "googleToken", "").equalsIgnoreCase(Utils.getPreferences(context, "login", "refreshedToken", ""))) {
                Utils.setPreferences(context, "login", "googleToken", Utils.getPreferences(context, "login", "refreshedToken", ""));
            }
            googleToken = Utils.getPreferences(context, "login", "googleToken", "");
            appToken = Utils.getPreferences(context, "login", "appToken", "");
        }

        /**
         * Returns null when the call throws, when the body is empty or is not valid JSON;
         * otherwise it returns the parsed body with the HTTP status copied in as the string field
         * statusCode, which onPostExecute reads.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            Map<String, String> mapJsonRetorno = new HashMap<>();

            try {
                mapJsonRetorno = gestorWebApi.login(usuario, senha, plataforma, modelo, googleToken, appToken);
                if (mapJsonRetorno.get("inputStream").length() > 0) {
                    jsonObject = new JSONObject(mapJsonRetorno.get("inputStream"));
                    jsonObject.put("statusCode", mapJsonRetorno.get("statusCode"));
                }
            } catch (Exception e) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            Utils.enableComponentes(linearLayoutPrincipal, true);
            findViewById(R.id.progressBarAguardar).setVisibility(View.INVISIBLE);

            try {
                if (!isCancelled() && result != null) {

                    // statusCode was stored as a string and is parsed back to compare with 200;
                    // any other status takes the failure branch and shows the server's "message".
                    if (Integer.valueOf(result.getString("statusCode")) == 200) {
                        textViewFalhaLogin.setVisibility(View.INVISIBLE);

                        // account_id and app_token are required: getString throws JSONException if
                        // one is missing, which ends in the toast with no navigation, after any
                        // values already written here stay saved.
                        Utils.setPreferences(context, "login", "accountId", result.getJSONObject("data").getString("account_id"));
                        Utils.setPreferences(context, "login", "appToken", result.getJSONObject("data").getString("app_token"));
                        // Optional fields overwrite stored values only when present and not empty,
                        // so a response without them keeps the name, code and organization saved
                        // earlier.
                        if (!result.getJSONObject("data").isNull("name") && !result.getJSONObject("data").getString("name").isEmpty()) {
                            Utils.setPreferences(context, "login", "nomeMembro", result.getJSONObject("data").getString("name"));
                        }
                        if (!result.getJSONObject("data").isNull("codigo") && !result.getJSONObject("data").getString("codigo").isEmpty()) {
                            Utils.setPreferences(context, "login", "codigoIgreja", result.getJSONObject("data").getString("codigo"));
                        }
                        if (!result.getJSONObject("data").isNull("organization") && !result.getJSONObject("data").getString("organization").isEmpty()) {
                            Utils.setPreferences(context, "login", "nomeIgreja", result.getJSONObject("data").getString("organization"));
                        }
                        // Credentials are saved from the edit texts, trimmed, not from the task's
                        // fields; for automatic login onCreate filled those texts from
                        // preferences, so they hold the same values.
                        Utils.setPreferences(context, "login", "usuario", editTextUsuario.getText().toString().trim());
                        Utils.setPreferences(context, "login", "senha", editTextSenha.getText().toString().trim());

                        NotificationDAO notificationDAO = new NotificationDAO(context);
                        // Looks up a stored notification by the androidId read in onResume; with
                        // the default "0" this is whatever the DAO holds under that id.
                        Notification notification = notificationDAO.buscarPorAndroidId(androidId);

                        Bundle bundle = new Bundle();
                        // url carries the URL of the matching notification, or an empty string
                        // when none is stored.
                        bundle.putString("loginUrl", "https://app.church-admin.example/app-login");
                        if (notification != null) {
                            bundle.putString("url", notification.getUrl());
                        } else {
                            bundle.putString("url", "");
                        }
                        // The images object must be present, or getJSONObject throws after the
                        // preferences above are saved. Each download runs as its own task and is
                        // not awaited before MainActivity starts.
                        if (!result.getJSONObject("data").getJSONObject("images").isNull("logo") && !result.getJSONObject("data").getJSONObject("images").getString("logo").isEmpty()) {
                            new Utils.DownloadImageChurchDatabaseTask(context, result.getJSONObject("data").getJSONObject("images").getString("logo")).execute();
                        }
                        if (!result.getJSONObject("data").getJSONObject("images").isNull("membro") && !result.getJSONObject("data").getJSONObject("images").getString("membro").isEmpty()) {
                            new Utils.DownloadImageMemberDatabaseTask(context, result.getJSONObject("data").getJSONObject("images").getString("membro")).execute();
                        }
                        Utils.clearNotifications(context);
                        Intent intent = new Intent(context, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back
                        // stack instead of adding another; finish then removes the login screen so
                        // Back does not return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    } else {
                        // A non-200 reply clears the typed password and the stored appToken, so
                        // the next attempt sends an empty app token; a reply without "message"
                        // throws into the catch below.
                        textViewFalhaLogin.setVisibility(View.VISIBLE);
                        textViewFalhaLogin.setText(result.getString("message"));
                        editTextSenha.setText("");
                        Utils.setPreferences(context, "login", "appToken", "");
                    }
                } else {
                    // No usable response (network error, empty body or invalid JSON) gives the
                    // same clean-up as a rejected login, with a fixed text.
                    textViewFalhaLogin.setVisibility(View.VISIBLE);
                    textViewFalhaLogin.setText("Falha ao efetuar o login!");
                    editTextSenha.setText("");
                    Utils.setPreferences(context, "login", "appToken", "");
                }
            } catch (JSONException e) {
                // Reached when a required field is missing from the reply; the form is already
                // enabled, but the error text is not updated.
                Utils.showLongMessage(context, "Falha ao atualizar rotorno do webservice!");
            }
            super.onPostExecute(result);
        }
    }

    /**
     * setCancelable(false) stops Back and outside taps from closing the dialog, so it closes only
     * through the close icon or when RecuperarAcessoTask finishes.
     */
    private void preparaDialogRecuperarAcesso() {

        dialogRecuperarAcesso = new Dialog(this);
        dialogRecuperarAcesso.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRecuperarAcesso.setContentView(R.layout.dialog_recuperar_acesso);
        dialogRecuperarAcesso.setCancelable(false);

        editTextUsername = dialogRecuperarAcesso.findViewById(R.id.editTextUsername);
        editTextEmail = dialogRecuperarAcesso.findViewById(R.id.editTextEmail);
        editTextTelefone = dialogRecuperarAcesso.findViewById(R.id.editTextTelefone);
        // Attaches the formatting watcher from Utils to the phone field; the length check in the
        // phone listener below relies on the text in that formatted form.
        editTextTelefone.addTextChangedListener(Utils.TelefoneMaskUtil.insert(editTextTelefone));

        progressBarAguardar = dialogRecuperarAcesso.findViewById(R.id.progressBarAguardar);

        final LinearLayout linearLayoutUsername = dialogRecuperarAcesso.findViewById(R.id.linearLayoutUsername);
        final LinearLayout linearLayoutEmail = dialogRecuperarAcesso.findViewById(R.id.linearLayoutEmail);
        final LinearLayout linearLayoutTelefone = dialogRecuperarAcesso.findViewById(R.id.linearLayoutTelefone);

        RadioGroup radioGroupRecuperarAcesso = dialogRecuperarAcesso.findViewById(R.id.radioGroupRecuperarAcesso);
        // Shows exactly one input row for the checked option; any id other than the username or
        // e-mail button, -1 from a cleared selection included, shows the phone row.
        radioGroupRecuperarAcesso.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButtonUsername) {
                    linearLayoutUsername.setVisibility(View.VISIBLE);
                    linearLayoutEmail.setVisibility(View.GONE);
                    linearLayoutTelefone.setVisibility(View.GONE);
                } else if (checkedId == R.id.radioButtonEmail) {
                    linearLayoutUsername.setVisibility(View.GONE);
                    linearLayoutEmail.setVisibility(View.VISIBLE);
                    linearLayoutTelefone.setVisibility(View.GONE);
                } else {
                    linearLayoutUsername.setVisibility(View.GONE);
                    linearLayoutEmail.setVisibility(View.GONE);
                    linearLayoutTelefone.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageView imageViewFechar = dialogRecuperarAcesso.findViewById(R.id.imageViewFechar);
        imageViewFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRecuperarAcesso.dismiss();
            }
        });

        TextView textViewUsernameRecuperarAcesso = dialogRecuperarAcesso.findViewById(R.id.textViewUsernameRecuperarAcesso);
        textViewUsernameRecuperarAcesso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextUsername.getText().toString().trim().equalsIgnoreCase("")) {
                    new RecuperarAcessoTask("account_usr", editTextUsername.getText().toString().trim()).execute();
                } else {
                    Utils.showLongMessage(context, "Informe o usuário para receber mensagem de recuperação de acesso.");
                }
            }
        });

        TextView textViewEmailRecuperarAcesso = dialogRecuperarAcesso.findViewById(R.id.textViewEmailRecuperarAcesso);
        textViewEmailRecuperarAcesso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editTextEmail.getText().toString().trim().equalsIgnoreCase("") && Utils.isEmail(editTextEmail.getText().toString().trim())) {
                    new RecuperarAcessoTask("account_email", editTextEmail.getText().toString().trim()).execute();
                } else {
                    Utils.showLongMessage(context, "Informe um e-mail válido!");
                }
            }
        });

        TextView textViewTelefoneRecuperarAcesso = dialogRecuperarAcesso.findViewById(R.id.textViewTelefoneRecuperarAcesso);
        textViewTelefoneRecuperarAcesso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only trimmed lengths of 14 or 15 are accepted, and the sent number has spaces,
                // parentheses and hyphens removed, e.g. "(11) 98765-4321", 15 characters, becomes
                // "11987654321".
                if (!editTextTelefone.getText().toString().trim().equalsIgnoreCase("") && (editTextTelefone.getText().toString().trim().length() == 15 || editTextTelefone.getText().toString().trim().length() == 14)) {
                    String numero = editTextTelefone.getText().toString().trim().replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
                    new RecuperarAcessoTask("account_phone", numero).execute();
                } else {
                    Utils.showLongMessage(context, "Informe o telefone com o DDD!");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewVisualizarSenha:
                try {
                    // Compares the whole input type value, so if the field carries any extra flag
                    // the first tap sets it to password instead of plain text.
                    if (editTextSenha.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        editTextSenha.setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        editTextSenha.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                } catch (Exception e) {
                    Utils.showLongMessage(context, "onClick: Visualizar senha!");
                }
                break;
            case R.id.linearLayoutAcessar:
                try {
                    // Both fields are checked after trimming, so input made only of spaces counts
                    // as empty and shows the warning instead of calling login.
                    if (!editTextUsuario.getText().toString().trim().equalsIgnoreCase("") && !editTextSenha.getText().toString().trim().equalsIgnoreCase("")) {
                        login(editTextUsuario.getText().toString().trim(), editTextSenha.getText().toString().trim());
                    } else {
                        Utils.showLongMessage(context, "Preencha as informações de usuário e senha antes de tentar o login!");
                    }
                } catch (Exception e) {
                    Utils.showLongMessage(context, "onClick: Login!");
                }
                break;
            case R.id.linearLayoutPrimeiroAcesso:
                try {
                    Intent intent = new Intent(context, PrimeiroAcessoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Utils.showLongMessage(context, "onClick: Primeiro Acesso!");
                }
                break;
            case R.id.linearLayoutRecuperarAcesso:
                try {
                    // The dialog keeps its radio selection between openings; the username field is
                    // refilled from the login field while e-mail and phone are reset.
                    dialogRecuperarAcesso.show();

                    editTextUsername.setText(editTextUsuario.getText().toString());
                    editTextEmail.setText("");
                    editTextTelefone.setText("");
                } catch (Exception e) {
                    Utils.showLongMessage(context, "onClick: Recuperar Acesso!");
                }
                break;
        }
    }

    /**
     * parametro names the kind of lookup sent to GestorWebApi.recuperarAcesso ("account_usr",
     * "account_email" or "account_phone") and informacao holds the value typed for it.
     */
    private class RecuperarAcessoTask extends AsyncTask<Void, Void, JSONObject> {

        String parametro = "";
        String informacao = "";

        public RecuperarAcessoTask(String parametro, String informacao) {
            Utils.enableComponentes(linearLayoutPrincipal, false);
            // Uses the progress bar inside the dialog, which is what the user sees while this task
            // runs.
            progressBarAguardar.setVisibility(View.VISIBLE);

            this.parametro = parametro;
            this.informacao = informacao;
        }

        /**
         * Follows the same rules as LoginTask.doInBackground: null on any exception or empty body,
         * otherwise the parsed JSON with statusCode added.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            Map<String, String> mapJsonRetorno = new HashMap<>();

            try {
                mapJsonRetorno = gestorWebApi.recuperarAcesso(parametro, informacao);
                if (mapJsonRetorno.get("inputStream").length() > 0) {
                    jsonObject = new JSONObject(mapJsonRetorno.get("inputStream"));
                    jsonObject.put("statusCode", mapJsonRetorno.get("statusCode"));
                }
            } catch (Exception e) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            Utils.enableComponentes(linearLayoutPrincipal, true);
            progressBarAguardar.setVisibility(View.INVISIBLE);

            // The dialog closes on every outcome, so the user has to open it again to retry.
            dialogRecuperarAcesso.dismiss();

            try {
                // Any reply containing "message" is shown as a toast whatever its status code.
                // Otherwise the login screen's error text shows "error", or a fixed text when
                // there was no reply. A reply with neither field throws into the catch, which
                // shows that same fixed text.
                if (!isCancelled() && result != null && result.has("message")) {
                    Utils.showShortMessage(context, result.getString("message"));
                } else {
                    textViewFalhaLogin.setVisibility(View.VISIBLE);
                    textViewFalhaLogin.setText(result != null ? result.getString("error") : "Falha ao carregar informações do webservice");
                }
            } catch (JSONException e) {
                textViewFalhaLogin.setVisibility(View.VISIBLE);
                textViewFalhaLogin.setText("Falha ao carregar informações do webservice");
            }
            super.onPostExecute(result);
        }
    }
}
