/*
 * Drives LoginActivity against a local API server started before each test and stopped after it.
 * Login and recovery requests finish on background threads, so the tests click and then poll with
 * Ambiente.esperar until the screen changes. The tests check what a successful login saves in the
 * "login" preferences and which screen opens next. They also check the messages shown for refused,
 * incomplete or failed logins, the automatic login from saved credentials, the password eye, and
 * recovery by user, e-mail and phone. The expected names, ids and messages are what the local
 * server answers for these users.
 */
package br.com.mellavik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.mellavik.app.db.ImageChurchDAO;
import br.com.mellavik.app.db.ImageMemberDAO;
import br.com.mellavik.app.model.Image;
import br.com.mellavik.app.util.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorGestorWebApi;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private ServidorGestorWebApi servidor;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void iniciar() throws Exception {
        servidor = Ambiente.iniciarServidor();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private LoginActivity abrir() {
        // setup() runs the activity through create, start and resume, so listeners are in place
        // before any click.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void digitar(LoginActivity login, int id, String texto) {
        ((EditText) login.findViewById(id)).setText(texto);
    }

    @Test
    public void rightCredentialsSaveAccountDownloadImagesAndOpenMain() throws Exception {
        LoginActivity login = abrir();
        digitar(login, R.id.editTextUsuario, "joao");
        digitar(login, R.id.editTextSenha, "segredo123");
        login.findViewById(R.id.linearLayoutAcessar).performClick();

        // The screen finishes only after the background login returns, so the next intent is read
        // after waiting for that.
        Ambiente.esperar(() -> login.isFinishing());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A login with no notification behind it passes an empty "url", so MainActivity stays on
        // the portal's first page.
        assertEquals("", main.getStringExtra("url"));
        assertEquals("segredo123", Utils.getPreferences(context, "login", "senha", ""));
        assertEquals("1", Utils.getPreferences(context, "login", "accountId", ""));
        assertEquals("123456", Utils.getPreferences(context, "login", "codigoIgreja", ""));
        assertEquals("Igreja Batista Central", Utils.getPreferences(context, "login", "nomeIgreja", ""));
        // The member photo and church logo are downloaded by separate tasks after the screen has
        // finished, so the test polls until both tables have a row.
        Ambiente.esperar(() -> new ImageMemberDAO(context).buscar() != null && new ImageChurchDAO(context).buscar() != null);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndClearsPassword() throws Exception {
        // An old app token is saved first to check that a refused login clears it.
        Utils.setPreferences(context, "login", "appToken", "antigo");
        LoginActivity login = abrir();
        digitar(login, R.id.editTextUsuario, "joao");
        digitar(login, R.id.editTextSenha, "errada");
        login.findViewById(R.id.linearLayoutAcessar).performClick();

        TextView falha = login.findViewById(R.id.textViewFalhaLogin);
        Ambiente.esperar(() -> falha.getVisibility() == View.VISIBLE);
        // The text is the one the server sent with the refusal, not a message fixed in the app.
        assertEquals("Usuário ou senha inválidos!", falha.getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.editTextSenha)).getText().toString());
        assertEquals("", Utils.getPreferences(context, "login", "appToken", ""));
    }

    @Test
    public void emptyFieldsOrNoServerGiveTheirMessages() throws Exception {
        LoginActivity login = abrir();
        digitar(login, R.id.editTextUsuario, "joao");
        login.findViewById(R.id.linearLayoutAcessar).performClick();
        // The empty password is caught before any request, so the toast is there at once, with no
        // wait.
        assertEquals("Preencha as informações de usuário e senha antes de tentar o login!", ShadowToast.getTextOfLatestToast());

        // With the server stopped the connection fails, which shows the app's generic failure
        // message instead of a server message.
        servidor.parar();
        digitar(login, R.id.editTextSenha, "segredo123");
        login.findViewById(R.id.linearLayoutAcessar).performClick();
        TextView falha = login.findViewById(R.id.textViewFalhaLogin);
        Ambiente.esperar(() -> falha.getVisibility() == View.VISIBLE);
        assertEquals("Falha ao efetuar o login!", falha.getText().toString());
        // Restarted so that @After has a running server to stop.
        servidor = Ambiente.iniciarServidor();
    }

    @Test
    public void screenShowsSavedMemberAndLogsInByItself() throws Exception {
        Image foto = new Image();
        // A stored member photo makes the screen show it instead of the default logo.
        foto.setImage(Files.readAllBytes(Paths.get("stubs/foto-joao.png")));
        new ImageMemberDAO(context).inserir(foto);
        Utils.setPreferences(context, "login", "nomeMembro", "João da Silva");
        Utils.setPreferences(context, "login", "nomeIgreja", "Igreja Batista Central");
        Utils.setPreferences(context, "login", "usuario", "joao");
        Utils.setPreferences(context, "login", "senha", "segredo123");
        // Saved where saveToken would put it, so the login can send it as the Google token.
        Utils.setPreferences(context, "login", "refreshedToken", "token-do-firebase");

        LoginActivity login = abrir();
        assertEquals(View.VISIBLE, login.findViewById(R.id.imageViewMembro).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.imageViewLogoMembroPadrao).getVisibility());
        assertEquals("João da Silva", ((TextView) login.findViewById(R.id.textViewNomeMembro)).getText().toString());
        assertEquals("Igreja Batista Central", ((TextView) login.findViewById(R.id.textViewNomeIgreja)).getText().toString());
        assertEquals("joao", ((EditText) login.findViewById(R.id.editTextUsuario)).getText().toString());

        // With a user and password saved, the screen logs in without any click.
        Ambiente.esperar(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the token kept where saveToken puts it reaches the server with the login
        assertEquals("token-do-firebase", servidor.googleToken("joao"));
    }

    @Test
    public void eyeTogglesPasswordVisibility() {
        LoginActivity login = abrir();
        EditText senha = login.findViewById(R.id.editTextSenha);
        // Starts as a password field; each click on the eye removes or restores the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, senha.getInputType());
        login.findViewById(R.id.imageViewVisualizarSenha).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, senha.getInputType());
        login.findViewById(R.id.imageViewVisualizarSenha).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, senha.getInputType());
    }

    @Test
    public void recoveryByUserEmailAndPhone() throws Exception {
        LoginActivity login = abrir();
        digitar(login, R.id.editTextUsuario, "joao");
        login.findViewById(R.id.linearLayoutRecuperarAcesso).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The user typed on the login screen is copied into the dialog, which opens on the user
        // option with the e-mail section hidden.
        assertEquals("joao", ((EditText) dialog.findViewById(R.id.editTextUsername)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.linearLayoutEmail).getVisibility());

        dialog.findViewById(R.id.textViewUsernameRecuperarAcesso).performClick();
        // Recovery by user name is answered with the address the instructions went to.
        Ambiente.esperar(() -> "Enviamos as instruções de acesso para joao@exemplo.com.br".equals(ShadowToast.getTextOfLatestToast()));

        dialog.findViewById(R.id.radioButtonEmail).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearLayoutEmail).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.linearLayoutUsername).getVisibility());
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText("sem-arroba");
        dialog.findViewById(R.id.textViewEmailRecuperarAcesso).performClick();
        // An address without a valid domain is refused by a toast before any request is sent.
        assertEquals("Informe um e-mail válido!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText("ninguem@exemplo.com.br");
        dialog.findViewById(R.id.textViewEmailRecuperarAcesso).performClick();
        TextView falha = login.findViewById(R.id.textViewFalhaLogin);
        Ambiente.esperar(() -> falha.getVisibility() == View.VISIBLE);
        // An unknown address shows the server's message in the login screen's failure text, not in
        // the dialog.
        assertEquals("Nenhuma conta encontrada com essa informação!", falha.getText().toString());

        dialog.findViewById(R.id.radioButtonTelefone).performClick();
        EditText telefone = dialog.findViewById(R.id.editTextTelefone);
        telefone.setText("1133");
        dialog.findViewById(R.id.textViewTelefoneRecuperarAcesso).performClick();
        // Four digits are refused by a toast before any request.
        assertEquals("Informe o telefone com o DDD!", ShadowToast.getTextOfLatestToast());
        telefone.setText("1133334444");
        // Ten digits take the eight-digit phone mask as they are set.
        assertEquals("(11) 3333-4444", telefone.getText().toString());
        dialog.findViewById(R.id.textViewTelefoneRecuperarAcesso).performClick();
        Ambiente.esperar(() -> "Enviamos as instruções de acesso para maria@exemplo.com.br".equals(ShadowToast.getTextOfLatestToast()));
    }
}
