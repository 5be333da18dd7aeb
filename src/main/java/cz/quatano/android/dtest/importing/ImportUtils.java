package cz.quatano.android.dtest.importing;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.quatano.android.dtest.api.entity.Emulgator;
import cz.quatano.android.dtest.api.entity.EmulgatorDetail;
import cz.quatano.android.dtest.db.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class contains methods used for data import into the Database
 */
public class ImportUtils {

    /**
     * Language enumeration.
     */
    public enum Locale {
        CS, SK
    }

    /**
     * Method imports Emulgators into database. Emulgators are loaded from an internal asset json file
     * and it's inserted into the app database according to language. There are two sets of emulgators:
     * records marked as sk are used for the sk locale, all others for the cs locale.
     *
     * @param context Context object
     * @param locale  Locale for which the emulgators should be imported
     * @throws IOException  thrown when asset file cannot be open
     * @throws SQLException thrown when problem to read ORM mapped DB
     */
    public static void importEmulgators(final Context context, final Locale locale) throws IOException, SQLException {
        // open the asset file
        final InputStream inputStream = context.getAssets().open("emulgators.json");
        final JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        // parse asset file array
        final JsonArray parse;
        try {
            parse = new JsonParser().parse(reader).getAsJsonArray();
        } finally {
            // closes the asset stream too
            reader.close();
        }
        final Gson gson = new Gson();
        // prepare two sets of emulgators for each locale - sk and other
        final List<EmulgatorImport> skEmulgatorSet = new ArrayList<>();
        final List<EmulgatorImport> otherEmulgatorSet = new ArrayList<>();
        // sort out all emulgators to the correct locale set
        for (final JsonElement elem : parse) {
            final EmulgatorImport emulgator = gson.fromJson(elem, EmulgatorImport.class);
            if ("sk".equals(emulgator.lang)) {
                skEmulgatorSet.add(emulgator);
            } else {
                otherEmulgatorSet.add(emulgator);
            }
        }
        // insert correct set into db
        switch (locale) {
            case SK:
                insertEmulgatorsToDb(context, skEmulgatorSet);
                break;
            case CS:
                insertEmulgatorsToDb(context, otherEmulgatorSet);
                break;
        }
    }

    /**
     * Method takes an emulgators set and inserts its content into local database using
     * ORMLite library.
     *
     * @param context   Context object
     * @param emulgators Emulgators set ready to be inserted into db
     * @throws SQLException thrown when unable to read local database file
     */
    private static void insertEmulgatorsToDb(final Context context, final List<? extends EmulgatorDetail> emulgators)
            throws SQLException {
        final DatabaseHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        for (final EmulgatorDetail emulgatorDetail : emulgators) {
            final Emulgator emulgator = Emulgator.copy(emulgatorDetail);
            emulgatorDetail.save(dbHelper);
            emulgator.save(dbHelper);
        }
    }
}
