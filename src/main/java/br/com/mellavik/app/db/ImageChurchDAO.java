/*
 * Keeps image bytes in the imageChurch table through a writable connection opened once in the
 * constructor. Inserts add rows, buscar returns the first row the unordered query yields, and
 * clearTable deletes every row.
 */
package br.com.mellavik.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.mellavik.app.model.Image;

public class ImageChurchDAO {

    private SQLiteDatabase bd;

    public ImageChurchDAO(Context context){
        BDCore auxBD = new BDCore(context);
        bd = auxBD.getWritableDatabase();
    }

    public void inserir(Image imagem) {
        ContentValues valores = new ContentValues();
        valores.put("imageChurch", imagem.getImage());
        bd.insert("imageChurch", null, valores);
    }

    /**
     * Returns null when the table is empty or the query throws; either way the cursor is closed
     * before returning.
     */
    public Image buscar() {
        Image image = null;

        String[] colunas = new String[] {"imageChurch"};

        Cursor cursor = null;

        try {
            cursor = bd.query("imageChurch", colunas, null, null, null, null, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                image = new Image();
                image.setImage(cursor.getBlob(0));
            }

        } catch(Exception ex) {
            image = null;
        }

        //Fechando o cursor
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return image;
    }

    public void clearTable(){
        try{
            // Any failure to delete is swallowed, leaving the table unchanged.
            bd.delete("imageChurch", null, null);
        }catch (Exception ex){

        }
    }
}
