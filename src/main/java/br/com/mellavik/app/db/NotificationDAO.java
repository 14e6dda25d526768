/*
 * Persists push-notification data in the notification table and reads it back as Notification
 * objects. Both insert paths parse JSON through the Notification(JSONObject) constructor, so
 * missing keys are stored as that constructor's defaults and every NOT NULL column gets a value;
 * inserirList wraps a whole batch in one transaction. Reads select the nine data columns in a
 * fixed order, so the cursor indexes 0 to 8 used when building objects must match that column
 * array.
 */
package br.com.mellavik.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.mellavik.app.model.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDAO {

    private SQLiteDatabase bd;

    public NotificationDAO(Context context){
        BDCore auxBD = new BDCore(context);
        bd = auxBD.getWritableDatabase();
    }

    /**
     * Parses one JSON object and inserts it as a row; if parsing throws, the stack trace is
     * printed and nothing is stored.
     */
    public void inserir(JSONObject item) {

        Notification notification;
        ContentValues valores = new ContentValues();

        try {
            notification = new Notification(item);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        valores.put("assinanteNome", notification.getAssinanteNome());
        valores.put("assinanteId", notification.getAssinanteId());
        valores.put("atividadeId", notification.getAtividadeId());
        valores.put("contexto", notification.getContexto());
        valores.put("url", notification.getUrl());
        valores.put("body", notification.getBody());
        valores.put("title", notification.getTitle());
        valores.put("badgeSum", notification.getBadgeSum());
        valores.put("androidId", notification.getAndroidId());
        bd.insert("notification", null, valores);
    }

    /**
     * Inserts every object of the array inside one transaction: the successful inserts are
     * committed together, or, if an exception escapes the loop, endTransaction rolls all of them
     * back.
     */
    public void inserirList(JSONArray itens){
        // One ContentValues is reused for all items and cleared after each insert, so no value
        // from one item carries into the next.
        ContentValues valores = new ContentValues();

        //Iniciando uma transação no banco de dados
        bd.beginTransaction();

        try {
            for (int i = 0; i < itens.length(); i++) {

                Notification notification;
                try {
                    notification = new Notification(itens.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An item that fails to parse is skipped and the rest of the array is still
                    // inserted.
                    continue;
                }

                valores.put("assinanteNome", notification.getAssinanteNome());
                valores.put("assinanteId", notification.getAssinanteId());
                valores.put("atividadeId", notification.getAtividadeId());
                valores.put("contexto", notification.getContexto());
                valores.put("url", notification.getUrl());
                valores.put("body", notification.getBody());
                valores.put("title", notification.getTitle());
                valores.put("badgeSum", notification.getBadgeSum());
                valores.put("androidId", notification.getAndroidId());
                bd.insert("notification", null, valores);

                valores.clear();
            }

            bd.setTransactionSuccessful();
        } finally {
            bd.endTransaction();
        }
    }

    /**
     * Returns the row whose androidId matches. If several match, the one with the lowest
     * assinanteNome wins. Returns null if none match or building the object fails.
     */
    public Notification buscarPorAndroidId(String androidId) {
        Notification notification = null;
        String[] colunas = new String[] {"assinanteNome", "assinanteId", "atividadeId", "contexto", "url", "body", "title", "badgeSum", "androidId"};

        // The id is bound as text; SQLite applies the column's INTEGER affinity to it, so "12345"
        // matches a stored 12345.
        Cursor cursor = bd.query("notification", colunas, "androidId = ?", new String[] {String.valueOf(androidId)}, null, null, "assinanteNome ASC");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            try {
                notification = new Notification();
                notification.setAssinanteNome(cursor.getString(0));
                notification.setAssinanteId(cursor.getString(1));
                notification.setAtividadeId(cursor.getString(2));
                notification.setContexto(cursor.getString(3));
                notification.setUrl(cursor.getString(4));
                notification.setBody(cursor.getString(5));
                notification.setTitle(cursor.getString(6));
                notification.setBadgeSum(cursor.getString(7));
                notification.setAndroidId(cursor.getInt(8));
            } catch(Exception ex) {
                notification = null;
            }
        }

        //Fechando o cursor
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return notification;
    }

    /**
     * Returns all rows ordered by assinanteNome, or an empty list when the table is empty.
     */
    public List<Notification> buscar() {
        Notification notification;
        List<Notification> lista = new ArrayList<Notification>();

        String[] colunas = new String[] {"assinanteNome", "assinanteId", "atividadeId", "contexto", "url", "body", "title", "badgeSum", "androidId"};

        Cursor cursor = bd.query("notification", colunas, null, null, null, null, "assinanteNome ASC");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                try {
                    notification = new Notification();
                    notification.setAssinanteNome(cursor.getString(0));
                    notification.setAssinanteId(cursor.getString(1));
                    notification.setAtividadeId(cursor.getString(2));
                    notification.setContexto(cursor.getString(3));
                    notification.setUrl(cursor.getString(4));
                    notification.setBody(cursor.getString(5));
                    notification.setTitle(cursor.getString(6));
                    notification.setBadgeSum(cursor.getString(7));
                    notification.setAndroidId(cursor.getInt(8));
                } catch(Exception ex) {
                    // A row that fails to convert is still added as a null entry, so callers must
                    // handle null elements and the list size equals the row count.
                    notification = null;
                }

                lista.add(notification);

            } while(cursor.moveToNext());
        }

        //Fechando o cursor
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return lista;
    }

    /**
     * Deletes every notification row; failures are ignored.
     */
    public void clearTable(){
        try{
            bd.delete("notification", null, null);
        }catch (Exception ex){

        }
    }

}
