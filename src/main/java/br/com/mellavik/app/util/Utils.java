/*
 * Static helpers shared by the screens: string preferences, enabling views, toasts, field checks
 * for e-mail, date and CPF, notification clearing, the Firebase token, image downloads and input
 * masks. Much of it shares the "login" preferences file. saveToken writes "refreshedToken", and
 * updateToken reads it together with "accountId" and "appToken" before posting it through
 * GestorWebApi. The AsyncTask subclasses do network work off the main thread. The download tasks
 * replace the stored image only after the whole download has been read.
 */
package br.com.mellavik.app.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import br.com.mellavik.app.db.ImageChurchDAO;
import br.com.mellavik.app.db.ImageMemberDAO;
import br.com.mellavik.app.model.Image;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Utils {

    public static String getPreferences(Context context, String arquivo, String chave, String padrao) {
        // Returns padrao when the file has no value under chave.
        return context.getSharedPreferences(arquivo, Context.MODE_PRIVATE).getString(chave, padrao);
    }

    public static void setPreferences(Context context, String arquivo, String chave, String valor) {
        SharedPreferences.Editor editor = context.getSharedPreferences(arquivo, Context.MODE_PRIVATE).edit();
        editor.putString(chave, valor);
        // commit writes before returning, so a read right after sees the new value.
        editor.commit();
    }

    public static String getAppVersion(Context context) {
        try {
            // Any failure looking up the package gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // Habilita ou desabilita o layout e todas as views dentro dele
    public static void enableComponentes(View layout, boolean habilitar) {
        // Recurses depth-first, so every descendant gets the same state, not just the direct
        // children.
        layout.setEnabled(habilitar);
        if (layout instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) layout;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                enableComponentes(grupo.getChildAt(i), habilitar);
            }
        }
    }

    public static void showLongMessage(Context context, String mensagem) {
        Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
    }

    public static void showShortMessage(Context context, String mensagem) {
        Toast.makeText(context, mensagem, Toast.LENGTH_SHORT).show();
    }

    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // dd/MM/yyyy, uma data que existe
    public static boolean isDate(String data) {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        // Non-lenient parsing rejects dates that don't exist. "31/02/1990" throws ParseException
        // instead of rolling over into March.
        formato.setLenient(false);
        try {
            formato.parse(data);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    // Confere os dois dígitos verificadores do CPF
    public static boolean isCPF(String cpf) {
        // Drops everything but digits, so "111.444.777-35" and "11144477735" are checked the same
        // way.
        String numeros = cpf.replaceAll("[^0-9]", "");
        // Rejects any length other than 11 and eleven equal digits. "11111111111" would pass the
        // checksum: each sum is 540 times the digit, and that is congruent to the digit itself mod
        // 11.
        if (numeros.length() != 11 || numeros.matches("(\\d)\\1{10}")) {
            return false;
        }
        // Pass 9 weights the first nine digits 10 down to 2 and checks digit 9. Pass 10 weights
        // the first ten digits 11 down to 2 and checks digit 10.
        for (int digito = 9; digito <= 10; digito++) {
            int soma = 0;
            for (int i = 0; i < digito; i++) {
                soma += (numeros.charAt(i) - '0') * (digito + 1 - i);
            }
            // A remainder of 10 becomes 0 through the final % 10. For 11144477735 the first sum is
            // 162, and 1620 % 11 = 3 matches '3'. The second sum is 204, and 2040 % 11 = 5 matches
            // '5'.
            if ((soma * 10 % 11) % 10 != numeros.charAt(digito) - '0') {
                return false;
            }
        }
        return true;
    }

    // Cancela as notificações do app e zera o badge
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, not just the one that was opened.
        notificationManager.cancelAll();
        // The count is kept as the string "0", like every value in these preferences.
        setPreferences(context, "login", "badgeCount", "0");
        ShortcutBadger.removeCount(context);
    }

    // Pede ao Firebase o token atual e o guarda onde a tarefa de login o lê
    public static void saveToken(final Context context) {
        try {
            // getToken is asynchronous, so "refreshedToken" keeps its old value until the listener
            // runs, and it is never written if the call fails.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    setPreferences(context, "login", "refreshedToken", token);
                }
            });
        } catch (Exception e) {
            // sem Firebase configurado o token chega depois por onNewToken
        }
    }

    // Envia o token do Firebase ao servidor para a conta logada
    public static void updateToken(Context context) {
        String accountId = getPreferences(context, "login", "accountId", "");
        String appToken = getPreferences(context, "login", "appToken", "");
        String token = getPreferences(context, "login", "refreshedToken", "");
        // Falls back to "googleToken" when no Firebase token has been saved yet; both may be
        // empty, and the request is still sent.
        if (token.isEmpty()) {
            token = getPreferences(context, "login", "googleToken", "");
        }
        // Without a saved account id and app token there is nothing to update, so no request is
        // made.
        if (!accountId.isEmpty() && !appToken.isEmpty()) {
            new UpdateTokenTask(accountId, appToken, token).execute();
        }
    }

    /**
     * The three values are read on the calling thread and handed in, so the background work
     * doesn't read preferences.
     */
    private static class UpdateTokenTask extends AsyncTask<Void, Void, Void> {
        String accountId, appToken, googleToken;

        UpdateTokenTask(String accountId, String appToken, String googleToken) {
            this.accountId = accountId;
            this.appToken = appToken;
            this.googleToken = googleToken;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The answer's status and body are not looked at.
                new GestorWebApi().atualizarToken(accountId, appToken, googleToken);
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Template for the two image downloads: the subclass decides where the bytes go through
     * guardar.
     */
    private abstract static class DownloadImageDatabaseTask extends AsyncTask<Void, Void, Void> {
        private String url;

        DownloadImageDatabaseTask(String url) {
            this.url = url;
        }

        abstract void guardar(Image image);

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Image image = new Image();
                // openStream makes a GET request, and ler reads it to the end and closes it.
                image.setImage(GestorWebApi.ler(new URL(url).openStream()));
                // Runs on the background thread and only after a complete download, so a failed
                // download leaves the stored image as it was.
                guardar(image);
            } catch (Exception e) {
            }
            return null;
        }
    }

    // Baixa o logo da igreja e o guarda como a única linha da tabela
    public static class DownloadImageChurchDatabaseTask extends DownloadImageDatabaseTask {
        private ImageChurchDAO imageChurchDAO;

        public DownloadImageChurchDatabaseTask(Context context, String url) {
            super(url);
            this.imageChurchDAO = new ImageChurchDAO(context);
        }

        @Override
        void guardar(Image image) {
            // Clearing comes before inserting; in the other order the new image would be deleted
            // too.
            imageChurchDAO.clearTable();
            imageChurchDAO.inserir(image);
        }
    }

    // Baixa a foto do membro e a guarda como a única linha da tabela
    public static class DownloadImageMemberDatabaseTask extends DownloadImageDatabaseTask {
        private ImageMemberDAO imageMemberDAO;

        public DownloadImageMemberDatabaseTask(Context context, String url) {
            super(url);
            this.imageMemberDAO = new ImageMemberDAO(context);
        }

        @Override
        void guardar(Image image) {
            // Same order as the church logo: clear, then insert.
            imageMemberDAO.clearTable();
            imageMemberDAO.inserir(image);
        }
    }

    // Máscara em que cada '#' recebe um dígito, como ##/##/####
    public static class Mask {
        /**
         * The mask is fixed, so digits beyond its last '#' are dropped. With "######", typing
         * 1234567 leaves 123456.
         */
        public static TextWatcher insert(final String mask, EditText editText) {
            return new MascaraWatcher() {
                @Override
                String mascara(String numeros) {
                    return mask;
                }
            };
        }
    }

    // Telefone com DDD: (DD) NNNN-NNNN ou (DD) NNNNN-NNNN
    public static class TelefoneMaskUtil {
        public static TextWatcher insert(EditText editText) {
            return new MascaraWatcher() {
                @Override
                String mascara(String numeros) {
                    // Eleven digits select the nine-digit form: 11912345678 gives (11) 91234-5678,
                    // while 1133334444 gives (11) 3333-4444.
                    return numeros.length() > 10 ? "(##) #####-####" : "(##) ####-####";
                }
            };
        }
    }

    private abstract static class MascaraWatcher implements TextWatcher {
        /**
         * s.replace calls afterTextChanged again. This flag makes that nested call return at once
         * instead of formatting in a loop.
         */
        private boolean atualizando = false;

        abstract String mascara(String numeros);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (atualizando) {
                return;
            }
            // Formatting characters already in the text are dropped, so the mask is always rebuilt
            // from the digits alone.
            String numeros = s.toString().replaceAll("[^0-9]", "");
            String mascara = mascara(numeros);
            StringBuilder texto = new StringBuilder();
            int i = 0;
            for (char c : mascara.toCharArray()) {
                // Stops when the digits run out, so a separator appears only once a digit follows
                // it. With "##/##/####", "02" stays 02 and "021" becomes 02/1.
                if (i == numeros.length()) {
                    break;
                }
                texto.append(c == '#' ? numeros.charAt(i++) : c);
            }
            atualizando = true;
            // Replaces the whole text, which also moves the cursor to where the editor places it
            // after a full replace.
            s.replace(0, s.length(), texto);
            atualizando = false;
        }
    }
}
