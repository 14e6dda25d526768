/*
 * Collects first-access registration data (church code, full name, birth date, e-mail, phone and
 * an optional CPF), checks it as each field loses focus and again on submit, and sends it to the
 * web API on a background task. onCreate wires the input masks and focus validators and restores a
 * saved church code. A click on linearLayoutEnviarDados runs primeiroAcesso, which stops at the
 * first invalid field and otherwise starts PrimeiroAcessoTask. The task locks the form while the
 * call runs. On status 200 it opens the non-cancelable message dialog, whose OK button leads to
 * LoginActivity; otherwise it shows the server's message or a failure text in textViewResultado.
 */
package br.com.mellavik.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.mellavik.app.util.GestorWebApi;
import br.com.mellavik.app.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimeiroAcessoActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;
    private GestorWebApi gestorWebApi;
    /**
     * Form inputs. Each one except editTextCpf gets a focus validator in onCreate, and
     * primeiroAcesso reads them all again before sending.
     */
    private EditText editTextCodigoIgreja, editTextNomeCompleto, editTextDataNascimento, editTexteMail, editTextTelefone, editTextCpf;

    /**
     * Built once in preparaDialogMensagem and reused. textViewMenssagem is the text view inside it
     * that showDialogMensagem fills.
     */
    private Dialog dialogMensagem;
    private TextView textViewMenssagem;

    /**
     * Shows the error text from a non-200 response or a failed call. It stays visible once set,
     * even after a later attempt opens the success dialog.
     */
    private TextView textViewResultado;
    private ProgressBar progressBarAguardar;
    /**
     * linearLayoutPrincipal is disabled while a request runs. linearLayoutEnviarDados acts as the
     * submit button.
     */
    private LinearLayout linearLayoutPrincipal, linearLayoutEnviarDados;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primeiro_acesso);

        // Keeps the soft keyboard from opening on its own when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;
        gestorWebApi = new GestorWebApi();
        // The dialog must exist before any task result can call showDialogMensagem.
        preparaDialogMensagem();

        textViewResultado = findViewById(R.id.textViewResultado);
        editTextCodigoIgreja = findViewById(R.id.editTextCodigoIgreja);
        // Formats the church code with the six-position mask from Utils.
        editTextCodigoIgreja.addTextChangedListener(Utils.Mask.insert("######", editTextCodigoIgreja));
        // When focus leaves an empty code, this shows a toast and turns both text and hint red.
        // Regaining focus resets only the text to black, so the hint stays red.
        editTextCodigoIgreja.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (editTextCodigoIgreja.getText().toString().trim().equalsIgnoreCase("")) {
                        Utils.showLongMessage(context, "Informe o código da igreja!");
                        editTextCodigoIgreja.setTextColor(Color.parseColor("#FF0000"));
                        editTextCodigoIgreja.setHintTextColor(Color.parseColor("#FF0000"));
                    } else {
                        editTextCodigoIgreja.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    editTextCodigoIgreja.setTextColor(Color.parseColor("#000000"));
                }
            }
        });
        // Prefills the code saved under the "login" preferences, so an earlier value need not be
        // retyped.
        if (!Utils.getPreferences(context, "login", "codigoIgreja", "").equalsIgnoreCase("")) {
            editTextCodigoIgreja.setText(Utils.getPreferences(context, "login", "codigoIgreja", ""));
        }

        editTextNomeCompleto = findViewById(R.id.editTextNomeCompleto);
        editTextNomeCompleto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // A full name must contain a space after trimming. A single word fails, while
                    // two words separated by a space pass.
                    if (editTextNomeCompleto.getText().toString().trim().equalsIgnoreCase("")
                            || !editTextNomeCompleto.getText().toString().trim().contains(" ")) {
                        Utils.showLongMessage(context, "Informe o nome completo!");
                        editTextNomeCompleto.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        editTextNomeCompleto.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    editTextNomeCompleto.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        editTextDataNascimento = findViewById(R.id.editTextDataNascimento);
        // The mask yields the dd/mm/aaaa form, exactly 10 characters, which the validator below
        // requires.
        editTextDataNascimento.addTextChangedListener(Utils.Mask.insert("##/##/####", editTextDataNascimento));
        editTextDataNascimento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Checks run in order: emptiness, then the 10-character length, then
                    // Utils.isDate. The length check rejects partial input such as "12/05/19"
                    // before isDate sees it.
                    if (editTextDataNascimento.getText().toString().trim().equalsIgnoreCase("")
                            || editTextDataNascimento.getText().toString().trim().length() != 10
                            || !Utils.isDate(editTextDataNascimento.getText().toString().trim())) {
                        Utils.showLongMessage(context, "Informe a data de nascimento corretamente no padrão dd/mm/aaaa!");
                        editTextDataNascimento.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        editTextDataNascimento.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    editTextDataNascimento.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        editTexteMail = findViewById(R.id.editTexteMail);
        editTexteMail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (editTexteMail.getText().toString().trim().equalsIgnoreCase("")
                            || !Utils.isEmail(editTexteMail.getText().toString().trim())) {
                        Utils.showLongMessage(context, "Informe um e-mail válido!");
                        editTexteMail.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        editTexteMail.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    editTexteMail.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        editTextTelefone = findViewById(R.id.editTextTelefone);
        editTextTelefone.addTextChangedListener(Utils.TelefoneMaskUtil.insert(editTextTelefone));
        editTextTelefone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Accepts only a trimmed length of 14 or 15 characters. Any other length,
                    // including empty, turns the text red.
                    if (editTextTelefone.getText().toString().trim().equalsIgnoreCase("")
                            || (editTextTelefone.getText().toString().trim().length() != 15
                            && editTextTelefone.getText().toString().trim().length() != 14)) {
                        Utils.showLongMessage(context, "Informe o telefone com o DDD!");
                        editTextTelefone.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        editTextTelefone.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    editTextTelefone.setTextColor(Color.parseColor("#000000"));
                }
            }
        });

        editTextCpf = findViewById(R.id.editTextCpf);
        // CPF gets a mask but no focus validator because it is optional. It is checked only on
        // submit.
        editTextCpf.addTextChangedListener(Utils.Mask.insert("###.###.###-##", editTextCpf));

        progressBarAguardar = findViewById(R.id.progressBarAguardar);
        linearLayoutPrincipal = findViewById(R.id.linearLayoutPrincipal);

        linearLayoutEnviarDados = findViewById(R.id.linearLayoutEnviarDados);
        // The activity itself handles the click in onClick.
        linearLayoutEnviarDados.setOnClickListener(this);
    }

    /**
     * Builds the message dialog. Back presses and outside touches cannot dismiss it, so its OK
     * image is the only way out.
     */
    private void preparaDialogMensagem() {
        dialogMensagem = new Dialog(PrimeiroAcessoActivity.this);
        dialogMensagem.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMensagem.setContentView(R.layout.dialog_mensagem);
        dialogMensagem.setCancelable(false);
        textViewMenssagem = dialogMensagem.findViewById(R.id.textViewMensagem);

        ImageView imageViewOk = dialogMensagem.findViewById(R.id.imageViewOk);
        imageViewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK always opens LoginActivity with androidId "0", clearing the activities above
                // it. It then finishes this screen so back does not return to the form.
                Intent mainIntent = new Intent(context, LoginActivity.class);
                mainIntent.putExtra("androidId", "0");
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                dialogMensagem.dismiss();
                finish();
            }
        });
    }

    private void showDialogMensagem(String mensagem) {
        dialogMensagem.show();
        textViewMenssagem.setText(mensagem);
    }

    /**
     * Revalidates every field in form order, because the focus validators only warn and never
     * block. The first failure shows a toast and returns without sending anything.
     */
    private void primeiroAcesso() {
        // Only cpf starts with a value, so an empty CPF field is sent as an empty string.
        String codigoIgreja, nome, dataNascimento, eMail, telefone, cpf = "";

        if (editTextCodigoIgreja.getText().toString().trim().equalsIgnoreCase("")) {
            Utils.showLongMessage(context, "Informe o código da igreja!");
            return;
        } else {
            codigoIgreja = editTextCodigoIgreja.getText().toString().trim();
        }

        if (editTextNomeCompleto.getText().toString().trim().equalsIgnoreCase("")
                || !editTextNomeCompleto.getText().toString().trim().contains(" ")) {
            Utils.showLongMessage(context, "Informe o nome completo!");
            return;
        } else {
            // Collapses a run of three spaces, then a run of two, into one. For example, "Ana
            // Souza" becomes "Ana Souza"; runs of five or more spaces can still leave two.
            nome = editTextNomeCompleto.getText().toString().trim().replace("   ", " ").replace("  ", " ");
        }

        if (editTextDataNascimento.getText().toString().trim().equalsIgnoreCase("")
                || editTextDataNascimento.getText().toString().trim().length() != 10
                || !Utils.isDate(editTextDataNascimento.getText().toString().trim())) {
            Utils.showLongMessage(context, "Informe a data de nascimento corretamente no padrão dd/mm/aaaa!");
            return;
        } else {
            // dd/mm/aaaa -> aaaa-mm-dd
            dataNascimento = editTextDataNascimento.getText().toString().trim().substring(6, 10) + "-";
            // For "25/12/1990" the pieces are 1990, 12 and 25, which gives "1990-12-25".
            dataNascimento += editTextDataNascimento.getText().toString().trim().substring(3, 5) + "-";
            dataNascimento += editTextDataNascimento.getText().toString().trim().substring(0, 2);
        }

        if (editTexteMail.getText().toString().trim().equalsIgnoreCase("")
                || !Utils.isEmail(editTexteMail.getText().toString().trim())) {
            Utils.showLongMessage(context, "Informe um e-mail válido!");
            return;
        } else {
            // Lower-cases the address so it is always sent in one case.
            eMail = editTexteMail.getText().toString().toLowerCase().trim();
        }

        if (editTextTelefone.getText().toString().trim().equalsIgnoreCase("")
                || (editTextTelefone.getText().toString().trim().length() != 15
                && editTextTelefone.getText().toString().trim().length() != 14)) {
            Utils.showLongMessage(context, "Informe o telefone com o DDD!");
            return;
        } else {
            telefone = editTextTelefone.getText().toString().trim();
        }

        // CPF is optional: an empty field skips validation and sends "". Any text must be 14
        // characters, the length of the ###.###.###-## mask, and must pass Utils.isCPF.
        if (!editTextCpf.getText().toString().trim().equalsIgnoreCase("")) {
            if (editTextCpf.getText().toString().trim().equalsIgnoreCase("")
                    || editTextCpf.getText().toString().trim().length() != 14
                    || !Utils.isCPF(editTextCpf.getText().toString().trim())) {
                Utils.showLongMessage(context, "Informe um CPF válido!");
                return;
            } else {
                cpf = editTextCpf.getText().toString().trim();
            }
        }

        // Constructing the task locks the form on the UI thread before execute starts the
        // background call.
        new PrimeiroAcessoTask(codigoIgreja, nome, dataNascimento, eMail, telefone, cpf).execute();
    }

    @Override
    public void onClick(View view) {
        // Any exception thrown during validation or task start becomes a toast instead of reaching
        // the framework.
        try {
            switch (view.getId()) {
                case R.id.linearLayoutEnviarDados:
                    primeiroAcesso();
                    break;
            }
        } catch (Exception e) {
            Utils.showLongMessage(context, "onClick: Recuperar Acesso!");
        }
    }

    /**
     * Runs one request per submit. The constructor prepares the UI and token, doInBackground calls
     * the API, and onPostExecute restores the form and shows the outcome.
     */
    private class PrimeiroAcessoTask extends AsyncTask<Void, Void, JSONObject> {

        String codigoIgreja, nome, dataNascimento, eMail, telefone, cpf, googleToken;

        public PrimeiroAcessoTask(String codigoIgreja, String nome, String dataNascimento, String eMail, String telefone, String cpf) {
            this.codigoIgreja = codigoIgreja;
            this.nome = nome;
            this.dataNascimento = dataNascimento;
            this.eMail = eMail;
            this.telefone = telefone;
            this.cpf = cpf;

            // Reads the token saved under "login" at construction time, on the UI thread. An empty
            // string is sent if none was stored.
            googleToken = Utils.getPreferences(context, "login", "googleToken", "");

            // Disables the form so a second submit cannot start while this call is pending.
            // onPostExecute re-enables it.
            Utils.enableComponentes(linearLayoutPrincipal, false);
            progressBarAguardar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                Map<String, String> mapJsonRetorno = new HashMap<>();

                // The returned map carries the response text under "inputStream" and the status
                // under "statusCode".
                mapJsonRetorno = gestorWebApi.primeiroAcesso(codigoIgreja, nome, dataNascimento, eMail, telefone, cpf, googleToken);

                // Empty response text yields null. Otherwise the status is copied into the parsed
                // JSON, so onPostExecute reads both from one object.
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
            // Restores the form before branching, so every outcome leaves it usable.
            Utils.enableComponentes(linearLayoutPrincipal, true);
            progressBarAguardar.setVisibility(View.INVISIBLE);

            try {
                if (!isCancelled() && jsonObject != null) {
                    // Status 200 opens the dialog with the server's "message". Any other status
                    // shows that message in red under the form.
                    switch (Integer.valueOf(jsonObject.getString("statusCode"))) {
                        case 200:
                            showDialogMensagem(jsonObject.getString("message"));
                            break;
                        default:
                            textViewResultado.setVisibility(View.VISIBLE);
                            textViewResultado.setText(jsonObject.getString("message"));
                            textViewResultado.setTextColor(Color.RED);
                            break;
                    }
                } else {
                    textViewResultado.setVisibility(View.VISIBLE);
                    textViewResultado.setTextColor(Color.RED);
                    textViewResultado.setText("Falha ao carregar retorno do webservice. Entre em contato com o desenvolvedor do sistema!");
                }
            } catch (JSONException e) {
                textViewResultado.setVisibility(View.VISIBLE);
                textViewResultado.setTextColor(Color.RED);
                textViewResultado.setText("Falha ao carregar retorno do webservice!");
            }

            super.onPostExecute(jsonObject);
        }
    }

}
