/*
 * Tests the first-access form: masks applied as the fields are set, local checks that stop the
 * send with a toast, and the two kinds of server answer. An accepted registration opens a dialog
 * whose OK leads to the login screen. A refusal is shown in red on the form. A new server and a
 * new screen are created before each test.
 */
package br.com.mellavik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorGestorWebApi;

@RunWith(RobolectricTestRunner.class)
public class PrimeiroAcessoActivityTest {

    private ServidorGestorWebApi servidor;
    private PrimeiroAcessoActivity tela;

    @Before
    public void iniciar() throws Exception {
        servidor = Ambiente.iniciarServidor();
        tela = Robolectric.buildActivity(PrimeiroAcessoActivity.class).setup().get();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Returns the field so a test can go on to call its focus listener or read its colour.
     */
    private EditText campo(int id, String texto) {
        EditText editText = tela.findViewById(id);
        editText.setText(texto);
        return editText;
    }

    /**
     * Fills all six fields with raw digits so the masks run. An empty CPF still reaches the server
     * in the tests below, so the screen accepts a blank CPF.
     */
    private void preencher(String codigo, String email, String cpf) {
        campo(R.id.editTextCodigoIgreja, codigo);
        campo(R.id.editTextNomeCompleto, "Ana Paula Lima");
        campo(R.id.editTextDataNascimento, "02031990");
        campo(R.id.editTexteMail, email);
        campo(R.id.editTextTelefone, "11912345678");
        campo(R.id.editTextCpf, cpf);
    }

    @Test
    public void registersMemberAndOkOpensLogin() throws Exception {
        preencher("1234567", "ana@exemplo.com.br", "11144477735");
        // The code mask holds six digits, so the seventh typed digit is dropped.
        assertEquals("123456", ((EditText) tela.findViewById(R.id.editTextCodigoIgreja)).getText().toString());
        assertEquals("02/03/1990", ((EditText) tela.findViewById(R.id.editTextDataNascimento)).getText().toString());
        assertEquals("(11) 91234-5678", ((EditText) tela.findViewById(R.id.editTextTelefone)).getText().toString());
        // 11144477735 passes both CPF check digits, as traced in Utils.isCPF.
        assertEquals("111.444.777-35", ((EditText) tela.findViewById(R.id.editTextCpf)).getText().toString());

        tela.findViewById(R.id.linearLayoutEnviarDados).performClick();
        // The request finishes on a background thread, so the test waits until the dialog is
        // actually showing.
        Ambiente.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cadastro recebido! A secretaria da igreja enviará seu acesso para ana@exemplo.com.br.",
                ((TextView) dialog.findViewById(R.id.textViewMensagem)).getText().toString());

        dialog.findViewById(R.id.imageViewOk).performClick();
        // The dialog's OK starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedRegistrationShowsServerMessageInRed() throws Exception {
        // The server answers this address as an existing member and refuses it.
        preencher("123456", "JOAO@exemplo.com.br", "");
        tela.findViewById(R.id.linearLayoutEnviarDados).performClick();
        TextView resultado = tela.findViewById(R.id.textViewResultado);
        Ambiente.esperar(() -> resultado.getVisibility() == View.VISIBLE);
        assertEquals("Membro já cadastrado nesta igreja!", resultado.getText().toString());
        // A refusal is shown in red; the assertion tells it apart from an accepted answer.
        assertEquals(Color.RED, resultado.getCurrentTextColor());
    }

    @Test
    public void fieldChecksOnFocusAndOnSend() {
        EditText nome = campo(R.id.editTextNomeCompleto, "Ana");
        // The focus-loss listener is called directly. A single word is rejected as a full name,
        // and the field turns red.
        nome.getOnFocusChangeListener().onFocusChange(nome, false);
        assertEquals("Informe o nome completo!", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.parseColor("#FF0000"), nome.getCurrentTextColor());

        preencher("123456", "ana@exemplo.com.br", "");
        // Masked, this becomes 31/02/1990, a date that doesn't exist, so the non-lenient check
        // refuses it.
        campo(R.id.editTextDataNascimento, "31021990");
        tela.findViewById(R.id.linearLayoutEnviarDados).performClick();
        assertEquals("Informe a data de nascimento corretamente no padrão dd/mm/aaaa!", ShadowToast.getTextOfLatestToast());

        preencher("123456", "ana@exemplo", "");
        tela.findViewById(R.id.linearLayoutEnviarDados).performClick();
        assertEquals("Informe um e-mail válido!", ShadowToast.getTextOfLatestToast());

        preencher("123456", "ana@exemplo.com.br", "");
        // Six digits are too few for a phone number with area code.
        campo(R.id.editTextTelefone, "119123");
        tela.findViewById(R.id.linearLayoutEnviarDados).performClick();
        assertEquals("Informe o telefone com o DDD!", ShadowToast.getTextOfLatestToast());

        // Changing the last digit from 5 to 6 breaks the second check digit, which works out to 5.
        preencher("123456", "ana@exemplo.com.br", "11144477736");
        tela.findViewById(R.id.linearLayoutEnviarDados).performClick();
        assertEquals("Informe um CPF válido!", ShadowToast.getTextOfLatestToast());
    }
}
