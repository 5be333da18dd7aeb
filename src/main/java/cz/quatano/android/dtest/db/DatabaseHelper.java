/*
 * Opens the local SQLite database through OrmLite, creating its thirteen tables and seeding
 * emulgators the first time, and rebuilding tables when the schema version rises. onUpgrade drops
 * tables according to the old version and always ends in onCreate, which only creates what is
 * missing, so both share one creation path. onRegionChange and onLocaleChange drop and recreate
 * cached tables and reset the update markers in Properties; the locale path also restarts the
 * emulgator import on a background thread. The preference flag emulgatorsImportet is set after
 * each finished import and removed by both paths here that drop the emulgator tables. DAOs are
 * created on first request and kept.
 */
package cz.quatano.android.dtest.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import cz.quatano.android.dtest.DTestApp;
import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.api.entity.AdviceArticle;
import cz.quatano.android.dtest.api.entity.AdviceCategory;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.api.entity.DangerProduct;
import cz.quatano.android.dtest.api.entity.DangerProductCategory;
import cz.quatano.android.dtest.api.entity.DangerProductDetail;
import cz.quatano.android.dtest.api.entity.Emulgator;
import cz.quatano.android.dtest.api.entity.EmulgatorDetail;
import cz.quatano.android.dtest.api.entity.Instruction;
import cz.quatano.android.dtest.api.entity.Product;
import cz.quatano.android.dtest.api.entity.ProductDetail;
import cz.quatano.android.dtest.api.entity.Receipt;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.importing.ImportUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "dtest.db";
    /**
     * Raising this number makes Android call onUpgrade with the old number; the thresholds there,
     * 21 and 31, decide which tables are dropped.
     */
    private static final int DATABASE_VERSION = 31;
    private Dao<Category, Integer> categoryDao;
    private Dao<SubCategory, Integer> subCategoryDao;
    private Dao<Product, Integer> productDao;
    private Dao<ProductDetail, Integer> productDetailDao;
    private Dao<AdviceCategory, Integer> adviceCategoryDao;
    private Dao<AdviceArticle, Integer> adviceArticleDao;
    private Dao<Receipt, Integer> receiptDao;
    private Dao<DangerProduct, Integer> dangerProductDao;
    private Dao<DangerProductDetail, Integer> dangerProductDetailDao;
    private Dao<DangerProductCategory, Integer> dangerCategoryDao;
    private Dao<Emulgator, Integer> emulgatorDao;
    private Dao<EmulgatorDetail, Integer> emulgatorDetailDao;

    private Dao<Instruction, Integer> instructionDao;
    private Context mCtx;

    public DatabaseHelper(Context context) {
        // The application context is used both for the open helper and for mCtx, so the helper
        // does not keep an Activity alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mCtx = context.getApplicationContext();
    }

    public Context getContext() {
        return mCtx;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets this run again from onUpgrade after only some tables
            // were dropped; the kept tables and their rows stay.
            TableUtils.createTableIfNotExists(connectionSource, Receipt.class);
            TableUtils.createTableIfNotExists(connectionSource, DangerProductDetail.class);
            TableUtils.createTableIfNotExists(connectionSource, DangerProduct.class);
            TableUtils.createTableIfNotExists(connectionSource, DangerProductCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, Category.class);
            TableUtils.createTableIfNotExists(connectionSource, SubCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, Product.class);
            TableUtils.createTableIfNotExists(connectionSource, ProductDetail.class);
            TableUtils.createTableIfNotExists(connectionSource, AdviceCategory.class);
            TableUtils.createTableIfNotExists(connectionSource, AdviceArticle.class);
            TableUtils.createTableIfNotExists(connectionSource, Instruction.class);
            TableUtils.createTableIfNotExists(connectionSource, Emulgator.class);
            TableUtils.createTableIfNotExists(connectionSource, EmulgatorDetail.class);
            // Imported here, within the creation, so the first query after it already finds the
            // emulgators (a thread started here would run only after that query).
            ImportUtils.importEmulgators(mCtx, Locale.getDefault().getLanguage().equals("sk")?ImportUtils.Locale.SK:ImportUtils.Locale.CS);
            // The flag is written only after the import returns, so an import that throws leaves
            // it unset; commit writes synchronously.
            PreferenceManager.getDefaultSharedPreferences(DTestApp.instance).edit().putBoolean("emulgatorsImportet", true).commit();
        } catch (SQLException | IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Worked case: an install at version 20 meets both tests and loses every table. One at
            // 25 meets only the second test and loses just the emulgator tables, which onCreate
            // then recreates and refills. Receipt is dropped only in the first case.
            if (oldVersion < 21) {
                TableUtils.dropTable(connectionSource, Receipt.class, true);
                TableUtils.dropTable(connectionSource, DangerProductDetail.class, true);
                TableUtils.dropTable(connectionSource, DangerProduct.class, true);
                TableUtils.dropTable(connectionSource, DangerProductCategory.class, true);
                TableUtils.dropTable(connectionSource, Category.class, true);
                TableUtils.dropTable(connectionSource, SubCategory.class, true);
                TableUtils.dropTable(connectionSource, Product.class, true);
                TableUtils.dropTable(connectionSource, ProductDetail.class, true);
                TableUtils.dropTable(connectionSource, AdviceCategory.class, true);
                TableUtils.dropTable(connectionSource, AdviceArticle.class, true);
                TableUtils.dropTable(connectionSource, Instruction.class, true);
            }
            // Removing the flag marks the emulgators as not imported until onCreate's import sets
            // it again.
            if (oldVersion < 31) {
                TableUtils.dropTable(connectionSource, EmulgatorDetail.class, true);
                TableUtils.dropTable(connectionSource, Emulgator.class, true);
                PreferenceManager.getDefaultSharedPreferences(DTestApp.instance).edit().remove("emulgatorsImportet").commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // This runs even when a drop failed, since the catch above only prints.
        onCreate(database, connectionSource);
    }

    /**
     * Empties a table by dropping it, with errors ignored so a missing table is fine, and then
     * recreating it; the result is whatever createTableIfNotExists returns.
     */
    public <T> int clearTable(ConnectionSource cs, Class<T> tClass) throws SQLException {
        TableUtils.dropTable(cs, tClass, true);
        return TableUtils.createTableIfNotExists(cs, tClass);
    }

    /**
     * Only the subcategory, product, product detail and advice article tables are cleared;
     * categories, dangerous products and emulgators survive a region change. The tables are
     * cleared one by one without a transaction, so a failure part way leaves the earlier ones
     * already empty.
     */
    public void onRegionChange() {
        try {
            clearTable(connectionSource, SubCategory.class);
            clearTable(connectionSource, Product.class);
            clearTable(connectionSource, ProductDetail.class);
            clearTable(connectionSource, AdviceArticle.class);
            // This is skipped if a clear throws, because the exception jumps straight to the
            // catch.
            Properties.resetLastUpdates(mCtx);
        } catch (SQLException e) {
            Log.e("DB", Log.getStackTraceString(e));
        }
    }

    public void onLocaleChange() {
        try {
            Log.w("DB", "locale changed, clear cache...");
            // All twelve cached tables are cleared inside one transaction; Receipt is the only
            // table kept across a locale change.
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    clearTable(connectionSource, DangerProductDetail.class);
                    clearTable(connectionSource, DangerProduct.class);
                    clearTable(connectionSource, DangerProductCategory.class);
                    clearTable(connectionSource, Category.class);
                    clearTable(connectionSource, SubCategory.class);
                    clearTable(connectionSource, Product.class);
                    clearTable(connectionSource, ProductDetail.class);
                    clearTable(connectionSource, AdviceCategory.class);
                    clearTable(connectionSource, AdviceArticle.class);
                    clearTable(connectionSource, Instruction.class);
                    clearTable(connectionSource, Emulgator.class);
                    clearTable(connectionSource, EmulgatorDetail.class);
                    return null;
                }
            });

            // The flag is removed before the new import starts and is set again by that import
            // when it completes, so while it is absent the emulgators are being reloaded or are
            // missing.
            PreferenceManager.getDefaultSharedPreferences(DTestApp.instance).edit().remove("emulgatorsImportet").commit();
            // This returns at once; the import runs on its own thread while the emulgator tables
            // are empty.
            loadEmulgators();
            Properties.resetLastUpdates(mCtx);
        } catch (SQLException e) {
            Log.e("DB", Log.getStackTraceString(e));
        }
    }

    /**
     * Each getter creates its DAO on first use through getDao and returns the cached one
     * afterwards.
     */
    public Dao<Category, Integer> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = getDao(Category.class);
        }
        return categoryDao;
    }

    public Dao<SubCategory, Integer> getSubCategoryDao() throws SQLException {
        if (subCategoryDao == null) {
            subCategoryDao = getDao(SubCategory.class);
        }
        return subCategoryDao;
    }

    public Dao<Product, Integer> getProductDao() throws SQLException {
        if (productDao == null) {
            productDao = getDao(Product.class);
        }
        return productDao;
    }

    public Dao<ProductDetail, Integer> getProductDetailDao() throws SQLException {
        if (productDetailDao == null) {
            productDetailDao = getDao(ProductDetail.class);
        }
        return productDetailDao;
    }

    public Dao<AdviceCategory, Integer> getAdviceCategoryDao() throws SQLException {
        if (adviceCategoryDao == null) {
            adviceCategoryDao = getDao(AdviceCategory.class);
        }
        return adviceCategoryDao;
    }

    public Dao<AdviceArticle, Integer> getAdviceArticleDao() throws SQLException {
        if (adviceArticleDao == null) {
            adviceArticleDao = getDao(AdviceArticle.class);
        }
        return adviceArticleDao;
    }

    public Dao<Instruction, Integer> getInstructionDao() throws SQLException {
        if (instructionDao == null) {
            instructionDao = getDao(Instruction.class);
        }
        return instructionDao;
    }

    public Dao<DangerProduct, Integer> getDangerProductDao() throws SQLException {
        if (dangerProductDao == null) {
            dangerProductDao = getDao(DangerProduct.class);
        }
        return dangerProductDao;
    }

    public Dao<DangerProductDetail, Integer> getDangerProductDetailDao() throws SQLException {
        if (dangerProductDetailDao == null) {
            dangerProductDetailDao = getDao(DangerProductDetail.class);
        }
        return dangerProductDetailDao;
    }

    public Dao<DangerProductCategory, Integer> getDangerCategoryDao() throws SQLException {
        if (dangerCategoryDao == null) {
            dangerCategoryDao = getDao(DangerProductCategory.class);
        }
        return dangerCategoryDao;
    }

    public Dao<Emulgator, Integer> getEmulgatorDao() throws SQLException {
        if (emulgatorDao == null) {
            emulgatorDao = getDao(Emulgator.class);
        }
        return emulgatorDao;
    }

    public Dao<EmulgatorDetail, Integer> getEmulgatorDetailDao() throws SQLException {
        if (emulgatorDetailDao == null) {
            emulgatorDetailDao = getDao(EmulgatorDetail.class);
        }
        return emulgatorDetailDao;
    }

    public Dao<Receipt, Integer> getReceiptDao() throws SQLException {
        if (receiptDao == null) {
            receiptDao = getDao(Receipt.class);
        }
        return receiptDao;
    }

    /**
     * The flag is static, so the guard is shared by every helper instance in the process; volatile
     * makes the unlocked read below see the latest value.
     */
    private static volatile boolean sImportRunning = false;
    public void loadEmulgators() {
        // A cheap early exit that avoids starting a thread; the thread repeats the check under the
        // lock.
        if (sImportRunning) return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Checked and set as one step, so two threads never both import.
                    synchronized (DatabaseHelper.class) {
                        if (sImportRunning) return;
                        sImportRunning = true;
                    }
                    Log.i("DB", "importig emulgators");
                    // The whole import runs in one transaction, so rows written before a failure
                    // are rolled back.
                    TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // ImportUtils.Locale.SK is chosen when the device language is "sk" and
                            // CS otherwise, the same choice as in onCreate.
                            ImportUtils.importEmulgators(mCtx, Locale.getDefault().getLanguage().equals("sk")?ImportUtils.Locale.SK:ImportUtils.Locale.CS);
                            sImportRunning = false;
                            PreferenceManager.getDefaultSharedPreferences(DTestApp.instance).edit().putBoolean("emulgatorsImportet", true).commit();
                            Log.i("DB", "emulgators imported");
                            return null;
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                    // Clearing the guard after a failure lets a later call try the import again.
                    sImportRunning = false;
                }
            }
        }.start();
    }
}
