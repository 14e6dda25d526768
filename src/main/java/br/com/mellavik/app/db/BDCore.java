/*
 * Creates the app's local SQLite database file at schema version 1 with three tables: one holds
 * notification rows built from push messages, and two each hold image bytes in a single BLOB
 * column. Every DAO builds its own instance and opens it writable, and SQLiteOpenHelper calls
 * onCreate only when the file does not yet exist.
 */
package br.com.mellavik.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BDCore extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade only when this number is higher than the
     * version recorded in the existing file.
     */
    private static final int VERSAO_BD = 1;
    private static final String NOME_BD = "mellavik.db";

    private static final String CREATE_NOTIFICATION =
            "CREATE TABLE notification (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "assinanteNome TEXT NOT NULL, " +
                    "assinanteId TEXT NOT NULL, " +
                    "atividadeId TEXT NOT NULL, " +
                    "contexto TEXT NOT NULL, " +
                    "url TEXT NOT NULL, " +
                    "body TEXT NOT NULL, " +
                    "title TEXT NOT NULL, " +
                    "badgeSum TEXT NOT NULL, " +
                    "androidId INTEGER NOT NULL" +
                    ");";

    private static final String CREATE_IMAGE_MEMBER =
            "CREATE TABLE imageMember (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "imageMember BLOB" +
                    ");";

    private static final String CREATE_IMAGES_CHURCH =
            "CREATE TABLE imageChurch (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "imageChurch BLOB" +
                    ");";

    public BDCore(Context context) {
        super(context, NOME_BD, null, VERSAO_BD);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_NOTIFICATION);
        sqLiteDatabase.execSQL(CREATE_IMAGE_MEMBER);
        sqLiteDatabase.execSQL(CREATE_IMAGES_CHURCH);
    }

    /**
     * The body is empty, so a version change leaves existing tables and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
