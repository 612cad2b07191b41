/*
 * Opens the single app database and rebuilds or updates its tables when the schema changes.
 * getInstance compares the version stored in default preferences with
 * CommonDbProvider.DATABASE_VERSION and, on a mismatch, records the new version and deletes the
 * database file, so SQLiteOpenHelper calls onCreate and Model creates all tables afresh. Each time
 * the database opens, onOpen compares a stored hash with Model.getDBHash and calls
 * Model.updateAllTables when the hash differs.
 */
package com.calvotor.common_lib.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.calvotor.common_lib.utils.Utils;

import java.io.File;

/**
 * Класс - хэлпер для доступа к базе данных.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DbHelper databaseOpenHelper;
    private Context mContext;

    public static DbHelper getInstance(Context context) {
        if (databaseOpenHelper == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // определяем последнюю версию БД когда приложение было запущено
            int dbVersion = sp.getInt("DB_VERSION", 1);
            // Example: stored version 1 and current version 3 writes 3, removes the file, and the
            // next open runs onCreate; onUpgrade is empty, so this deletion is what handles
            // version changes.
            if (CommonDbProvider.DATABASE_VERSION != dbVersion) {
                // записываем в настройки актуальную версию БД
                sp.edit().putInt("DB_VERSION", CommonDbProvider.DATABASE_VERSION).apply();
                // убиваем базу
                deleteDBFile(context);
            }
            databaseOpenHelper = new DbHelper(context);
        }
        return databaseOpenHelper;
    }

    private static void deleteDBFile(Context context) {
        // Builds the path of the app's databases directory under its data directory and deletes
        // only the file named CommonDbProvider.DATABASE_NAME there.
        File pathDB = new File(context.getApplicationInfo().dataDir
                + File.separator + "databases");
        if (pathDB.exists()) {
            File dbFile = new File(pathDB, CommonDbProvider.DATABASE_NAME);
            //noinspection ResultOfMethodCallIgnored
            dbFile.delete();
        }
    }

    private DbHelper(Context context) {
        super(context, CommonDbProvider.DATABASE_NAME, null, CommonDbProvider.DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Создаются все таблицы при первом инсталле приложения
        // При обновлении БД таблица удаляется и происходит вызов текущего метода
        Model.createAllTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // db hash for merging
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        String dbHashOld = settings.getString("DB_HASH", "");
        // A null hash skips the comparison, and an empty stored hash, the default on first run,
        // differs from any non-empty new hash, so the first open with a hash updates the tables.
        String dbHashNew = Model.getDBHash();
        if (dbHashNew != null) {
            if (!Utils.isStringsEquals(dbHashOld, dbHashNew)) {
                // save
                settings.edit().putString("DB_HASH", dbHashNew).apply();
                Model.updateAllTables(db);
            }
        }
    }
}
