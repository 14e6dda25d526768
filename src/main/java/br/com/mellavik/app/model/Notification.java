/*
 * Holds one push notification's fields as strings plus an int androidId, built either empty or
 * from the JSON payload of a message. Both constructors first fill every field with a default:
 * empty strings, badgeSum "1" and androidId 0. As a result, no getter returns null right after
 * construction, which matters because the notification table declares every column NOT NULL.
 */
package br.com.mellavik.app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Serializable {

    private String assinanteNome;
    private String assinanteId;
    private String atividadeId;
    private String contexto;
    private String url;
    private String body;
    private String title;
    private String badgeSum;
    /**
     * Matches the system notification id and PendingIntent request code used when the message was
     * shown; 0 means none was given.
     */
    private int androidId;

    // Construtor vazio
    public Notification() throws Exception {
        setAssinanteNome("");
        setAssinanteId("");
        setAtividadeId("");
        setContexto("");
        setUrl("");
        setBody("");
        setTitle("");
        // Defaults to "1" rather than empty, unlike the other text fields.
        setBadgeSum("1");
        setAndroidId(0);
    }

    // Construtor a partir do JSON da notificação
    public Notification(JSONObject item) throws JSONException {
        // Defaults are set before reading JSON, so keys skipped below keep a defined value.
        setAssinanteNome("");
        setAssinanteId("");
        setAtividadeId("");
        setContexto("");
        setUrl("");
        setBody("");
        setTitle("");
        setBadgeSum("1");
        setAndroidId(0);

        // isNull is true both for an absent key and for JSON null, so getString only runs on
        // present values, and an empty string also keeps the default. The payload uses snake_case
        // keys for the subscriber and activity fields, while the remaining keys match the field
        // names.
        if (!item.isNull("assinante_nome") && !item.getString("assinante_nome").isEmpty()) {
            try {
                setAssinanteNome(item.getString("assinante_nome"));
            } catch(Exception ex){}
        }

        if (!item.isNull("assinante_id") && !item.getString("assinante_id").isEmpty()) {
            try {
                setAssinanteId(item.getString("assinante_id"));
            } catch(Exception ex){}
        }

        if (!item.isNull("atividade_id") && !item.getString("atividade_id").isEmpty()) {
            try {
                setAtividadeId(item.getString("atividade_id"));
            } catch(Exception ex){}
        }

        if (!item.isNull("contexto") && !item.getString("contexto").isEmpty()) {
            try {
                setContexto(item.getString("contexto"));
            } catch(Exception ex){}
        }

        if (!item.isNull("url") && !item.getString("url").isEmpty()) {
            try {
                setUrl(item.getString("url"));
            } catch(Exception ex){}
        }

        if (!item.isNull("body") && !item.getString("body").isEmpty()) {
            try {
                setBody(item.getString("body"));
            } catch(Exception ex){}
        }

        if (!item.isNull("title") && !item.getString("title").isEmpty()) {
            try {
                setTitle(item.getString("title"));
            } catch(Exception ex){}
        }

        if (!item.isNull("badgeSum") && !item.getString("badgeSum").isEmpty()) {
            try {
                setBadgeSum(item.getString("badgeSum"));
            } catch(Exception ex){}
        }

        // A value that is not a valid int, such as "12a", makes Integer.valueOf throw, and the
        // catch keeps androidId at 0.
        if (!item.isNull("androidId") && !item.getString("androidId").isEmpty()) {
            try {
                setAndroidId(Integer.valueOf(item.getString("androidId")));
            } catch(Exception ex){}
        }
    }

    /**
     * Yields only assinanteNome, so any list or text view that renders instances via toString
     * shows the subscriber name.
     */
    @Override
    public String toString() {
        return assinanteNome;
    }

    public String getAssinanteNome() {
        return assinanteNome;
    }

    public void setAssinanteNome(String assinanteNome) {
        this.assinanteNome = assinanteNome;
    }

    public String getAssinanteId() {
        return assinanteId;
    }

    public void setAssinanteId(String assinanteId) {
        this.assinanteId = assinanteId;
    }

    public String getAtividadeId() {
        return atividadeId;
    }

    public void setAtividadeId(String atividadeId) {
        this.atividadeId = atividadeId;
    }

    public String getContexto() {
        return contexto;
    }

    public void setContexto(String contexto) {
        this.contexto = contexto;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBadgeSum() {
        return badgeSum;
    }

    public void setBadgeSum(String badgeSum) {
        this.badgeSum = badgeSum;
    }

    public int getAndroidId() {
        return androidId;
    }

    public void setAndroidId(int androidId) {
        this.androidId = androidId;
    }
}
