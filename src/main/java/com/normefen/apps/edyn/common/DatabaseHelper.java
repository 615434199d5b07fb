/*
 * Provides the app's single SQLite database helper on top of ORMLite. One shared instance,
 * obtained through getInstance, hands out lazily created DAOs for fifteen model classes and routes
 * generic writes to the matching DAO by the object's runtime type. One model list drives three
 * jobs: table creation in onCreate, row clearing in dropDatabase and table dropping in
 * deleteDatabase. onUpgrade walks version-gated migration steps from the stored version up to
 * DATABASE_VERSION. Some of those steps instead wipe and rebuild every table through
 * onMajorDBUpdate, keeping the current user. The DAO fields are a cache that close and the reset
 * methods null out, so the next getter call fetches a fresh DAO.
 */
package com.normefen.apps.edyn.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.DeviceHistoryItem;
import com.normefen.apps.edyn.models.DeviceStatusItem;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.GardenPlant;
import com.normefen.apps.edyn.models.GardenStatusItem;
import com.normefen.apps.edyn.models.GardenStatusItemCurRaw;
import com.normefen.apps.edyn.models.LatestReading;
import com.normefen.apps.edyn.models.Plant;
import com.normefen.apps.edyn.models.PlantMilestone;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.models.User;
import com.normefen.apps.edyn.models.ValveSetting;
import com.normefen.apps.edyn.models.WateringEvent;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Extends the ORMLite Android helper, which turns SQLiteOpenHelper's create and upgrade callbacks
 * into variants that also receive a ConnectionSource for TableUtils.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName() + " [EDYN] ";
    /**
     * Shared helper; it stays null until the first getInstance call and becomes null again after
     * close.
     */
    private static DatabaseHelper sInstance = null;
    private static final String DATABASE_NAME = "edyn.sqlite";
    /**
     * Android compares this with the version stored in the database file to choose onCreate,
     * onUpgrade or onDowngrade. Raising it requires a matching oldVersion < N block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * Builds the helper from the application context so it never holds on to an Activity. Later
     * calls return the same object and ignore ctx until close resets sInstance.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (null == sInstance) {
            sInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Read only by onCreate, to build the package-specific images directory path.
     */
    private Context mContext;
    /**
     * Each DAO field starts null and is filled on first use by its getter, then reused until a
     * reset method or close nulls it.
     */
    private Dao<Garden, Integer> mGardenDao;
    private Dao<GardenPlant, Integer> mGardenPlantDao;
    private Dao<Plant, Integer> mPlantDao;
    private Dao<GardenStatusItem, Integer> mGardenStatusItemDao;
    private Dao<GardenStatusItemCurRaw, Integer> mGardenStatusItemCurrDao;
    private Dao<PlantMilestone, Integer> mPlantMilestoneDao;
    private Dao<User, Integer> mUserDao;
    private Dao<Device, Integer> mDeviceDao;
    private Dao<LatestReading, Integer> mLatestReadingDao;
    private Dao<DeviceHistoryItem, Integer> mDeviceHistoryItemDao;
    private Dao<DeviceStatusItem, Integer> mDeviceStatusItemDao;
    private Dao<UpcomingWatering, Integer> mUpcomingWateringDao;
    private Dao<WateringEvent, Integer> mWateringEventDao;
    /**
     * GardenDevice and ValveSetting are keyed by String IDs, unlike the Integer-keyed models
     * above.
     */
    private Dao<GardenDevice, String> mGardenDeviceDao;
    private Dao<ValveSetting, String> mValveSettingDao;
    /**
     * Caches the connection source from the superclass. dropDatabase and deleteDatabase read this
     * field directly, so it is only set once getConnectionSource has run.
     */
    private ConnectionSource mConnectionSource;

    public DatabaseHelper(Context context) {
        // A null cursor factory makes SQLiteOpenHelper use its default cursor implementation.
        super(context, DATABASE_NAME, null
                , DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void close() {
        // Closes the underlying connection first, then drops the cached DAOs so they are fetched
        // again if the helper is reopened.
        super.close();
        mGardenDao = null;
        mPlantDao = null;
        mGardenPlantDao = null;
        mGardenStatusItemDao = null;
        mPlantMilestoneDao = null;
        mUserDao = null;
        mUpcomingWateringDao = null;
        mWateringEventDao = null;
        mGardenDeviceDao = null;
        mValveSettingDao = null;
        // Clearing the singleton makes the next getInstance call construct a brand-new helper.
        sInstance = null;
    }

    /**
     * <p/>
     * Creates a new entry or update an existing one if the ID is already in the table. This should NOT be done on the UI thread! It is too expensive.
     *
     * @param data The object that will be created on the database.
     * @return Returns the create-or-update status reported by the DAO.
     */
    @SuppressWarnings("unchecked")
    public synchronized Dao.CreateOrUpdateStatus createOrUpdate(Object data) {
        // Default result returned when no branch matches or the write throws: nothing created,
        // nothing updated, zero rows changed.
        Dao.CreateOrUpdateStatus status = new Dao.CreateOrUpdateStatus(false, false, 0);
        try {
            // The first instanceof test that matches picks the DAO. Each branch casts to the exact
            // model type, because the DAOs are typed per model.
            if (data instanceof Garden) {
                status = getGardenDao().createOrUpdate((Garden) data);
            } else if (data instanceof Plant) {
                status = getPlantDao().createOrUpdate((Plant) data);
            } else if (data instanceof GardenStatusItem) {
                status = getGardenStatusItemDao().createOrUpdate((GardenStatusItem) data);
            } else if (data instanceof GardenStatusItemCurRaw) {
                status = getGardenStatusItemCurrDao().createOrUpdate((GardenStatusItemCurRaw) data);
            } else if (data instanceof GardenPlant) {
                status = getGardenPlantDao().createOrUpdate((GardenPlant) data);
            } else if (data instanceof PlantMilestone) {
                status = getPlantMilestoneDao().createOrUpdate((PlantMilestone) data);
            } else if (data instanceof Device) {
                status = getDeviceDao().createOrUpdate((Device) data);
            } else if (data instanceof DeviceStatusItem) {
                status = getDeviceStatusItemDao().createOrUpdate((DeviceStatusItem) data);
            } else if (data instanceof DeviceHistoryItem) {
                status = getDeviceHistoryItemDao().createOrUpdate((DeviceHistoryItem) data);
            } else if (data instanceof LatestReading) {
                status = getLatestReadingDao().createOrUpdate((LatestReading) data);
            } else if (data instanceof User) {
                status = getUserDao().createOrUpdate((User) data);
            } else if (data instanceof UpcomingWatering) {
                status = getUpcomingWateringDao().createOrUpdate((UpcomingWatering) data);
            } else if (data instanceof WateringEvent) {
                status = getWateringEventDao().createOrUpdate((WateringEvent) data);
            } else if (data instanceof GardenDevice) {
                status = getGardenDeviceDao().createOrUpdate((GardenDevice) data);
            } else if (data instanceof ValveSetting) {
                status = getValveSettingDao().createOrUpdate((ValveSetting) data);
            }
        } catch (SQLException e) {
            // The exception is logged and swallowed, so callers see the default status instead of
            // an error. They cannot tell a failed write from an unsupported type.
            Log.e(TAG, "Error occurred while creating or updating model", e);
        }
        return status;
    }

    public boolean dropDatabase() throws SQLException {
        Log.d(TAG, " dropDatabase ");
        // Uses the same model list as onCreate, so every created table is covered.
        ArrayList<Class> list = getListOfModels();

        for (Class c : list) {
            // clearTable deletes all rows but keeps each table and its schema. A SQLException on
            // one table stops the loop, leaving later tables uncleared.
            TableUtils.clearTable(mConnectionSource, c);
        }
        // Cached DAOs are nulled so the getters request them again after the reset.
        mGardenDao = null;
        mPlantDao = null;
        mGardenStatusItemDao = null;
        mGardenStatusItemCurrDao = null;
        mGardenPlantDao = null;
        mPlantMilestoneDao = null;
        mUserDao = null;
        mDeviceDao = null;
        mDeviceHistoryItemDao = null;
        mLatestReadingDao = null;
        mDeviceStatusItemDao = null;
        mGardenDeviceDao = null;
        mValveSettingDao = null;
        return true;
    }
    public boolean deleteDatabase() throws SQLException {
        Log.d(TAG, " dropDatabase ");
        ArrayList<Class> list = getListOfModels();

        for (Class c : list) {
            // Passing false for ignoreErrors means a missing table throws SQLException and aborts
            // the loop, leaving the remaining tables in place. onMajorDBUpdate relies on every
            // table existing here.
            TableUtils.dropTable(mConnectionSource, c, false);
        }
        mGardenDao = null;
        mPlantDao = null;
        mGardenStatusItemDao = null;
        mGardenStatusItemCurrDao = null;
        mGardenPlantDao = null;
        mPlantMilestoneDao = null;
        mUserDao = null;
        mDeviceDao = null;
        mDeviceHistoryItemDao = null;
        mLatestReadingDao = null;
        mDeviceStatusItemDao = null;
        mGardenDeviceDao = null;
        mValveSettingDao = null;
        return true;
    }

    @Override
    public ConnectionSource getConnectionSource() {
        // Asks the superclass only once and then returns the cached source on every later call.
        if (null == mConnectionSource) {
            mConnectionSource = super.getConnectionSource();
        }
        return mConnectionSource;
    }

    public Dao<Device, Integer> getDeviceDao() throws android.database.SQLException, SQLException {
        // Lazy getter shared by all the DAO accessors below. The first call asks ORMLite for the
        // DAO of the model class, and later calls return the stored one until it is nulled.
        if (mDeviceDao == null) {
            mDeviceDao = getDao(Device.class);
        }
        return mDeviceDao;
    }

    public Dao<DeviceHistoryItem, Integer> getDeviceHistoryItemDao() throws android.database.SQLException, SQLException {
        if (mDeviceHistoryItemDao == null) {
            mDeviceHistoryItemDao = getDao(DeviceHistoryItem.class);
        }
        return mDeviceHistoryItemDao;
    }

    public Dao<DeviceStatusItem, Integer> getDeviceStatusItemDao() throws android.database.SQLException, SQLException {
        if (mDeviceStatusItemDao == null) {
            mDeviceStatusItemDao = getDao(DeviceStatusItem.class);
        }
        return mDeviceStatusItemDao;
    }

    public Dao<Garden, Integer> getGardenDao() throws android.database.SQLException, SQLException {
        if (mGardenDao == null) {
            mGardenDao = getDao(Garden.class);
        }
        return mGardenDao;
    }

    public Dao<GardenPlant, Integer> getGardenPlantDao() throws android.database.SQLException, SQLException {
        if (mGardenPlantDao == null) {
            mGardenPlantDao = getDao(GardenPlant.class);
        }
        return mGardenPlantDao;
    }

    public Dao<GardenStatusItemCurRaw, Integer> getGardenStatusItemCurrDao() throws android.database.SQLException, SQLException {
        // Serves GardenStatusItemCurRaw; it is distinct from the GardenStatusItem DAO below.
        if (mGardenStatusItemCurrDao == null) {
            mGardenStatusItemCurrDao = getDao(GardenStatusItemCurRaw.class);
        }
        return mGardenStatusItemCurrDao;
    }

    public Dao<GardenStatusItem, Integer> getGardenStatusItemDao() throws android.database.SQLException, SQLException {
        if (mGardenStatusItemDao == null) {
            mGardenStatusItemDao = getDao(GardenStatusItem.class);
        }
        return mGardenStatusItemDao;
    }

    public Dao<LatestReading, Integer> getLatestReadingDao() throws android.database.SQLException, SQLException {
        if (mLatestReadingDao == null) {
            mLatestReadingDao = getDao(LatestReading.class);
        }
        return mLatestReadingDao;
    }

    public Dao<Plant, Integer> getPlantDao() throws android.database.SQLException, SQLException {
        if (mPlantDao == null) {
            mPlantDao = getDao(Plant.class);
        }
        return mPlantDao;
    }

    public Dao<PlantMilestone, Integer> getPlantMilestoneDao() throws android.database.SQLException, SQLException {
        if (mPlantMilestoneDao == null) {
            mPlantMilestoneDao = getDao(PlantMilestone.class);
        }
        return mPlantMilestoneDao;
    }

    public Dao<User, Integer> getUserDao() throws android.database.SQLException, SQLException {
        if (mUserDao == null) {
            mUserDao = getDao(User.class);
        }
        return mUserDao;
    }

    public Dao<UpcomingWatering, Integer> getUpcomingWateringDao() throws android.database.SQLException, SQLException {
        if (mUpcomingWateringDao == null) {
            mUpcomingWateringDao = getDao(UpcomingWatering.class);
        }
        return mUpcomingWateringDao;
    }

    public Dao<WateringEvent, Integer> getWateringEventDao() throws android.database.SQLException, SQLException {
        if (mWateringEventDao == null) {
            mWateringEventDao = getDao(WateringEvent.class);
        }
        return mWateringEventDao;
    }

    public Dao<GardenDevice, String> getGardenDeviceDao() throws android.database.SQLException, SQLException {
        if (mGardenDeviceDao == null) {
            mGardenDeviceDao = getDao(GardenDevice.class);
        }
        return mGardenDeviceDao;
    }

    public Dao<ValveSetting, String> getValveSettingDao() throws android.database.SQLException, SQLException {
        if (mValveSettingDao == null) {
            mValveSettingDao = getDao(ValveSetting.class);
        }
        return mValveSettingDao;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            ArrayList<Class> list = getListOfModels();

            for (Class c : list) {
                // Creates each table with its current schema in list order. createTable issues no
                // IF NOT EXISTS, so a table that already exists makes it throw.
                TableUtils.createTable(connectionSource, c);
            }

            // Environment.getDataDirectory() is normally /data, giving
            // /data/data/<package>/images. The mkdirs result is ignored, and an existing directory
            // is left as is.
            new File(Environment.getDataDirectory().toString() + "/data/" + mContext.getPackageName() + "/images").mkdirs();
        } catch (android.database.SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }catch (Exception e){
            Log.e(TAG, "Can't create database", e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default downgrade throws SQLiteException, so the log line below only
        // runs if the superclass returns normally.
        super.onDowngrade(db, oldVersion, newVersion);
        Log.d(TAG, " [onDowngrade] ");
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource
            connectionSource, int oldVersion, int newVersion) {
        Log.d(TAG, " [onUpgrade] ");
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");

            // Each guarded block runs for every version the stored database has not reached. For
            // example, oldVersion 3 runs the blocks for 3 through 9, then the version-10 block
            // rebuilds everything and returns.
            if (oldVersion < 2) {
                // Add level column to GardenStatusItem
                final String statusItemLevel = "ALTER TABLE `GardenStatusItem` ADD COLUMN level STRING;";
                sqLiteDatabase.execSQL(statusItemLevel);
            }

            if (oldVersion < 3) {
                //Add user details columns
                final String userAbout = "ALTER TABLE `User` ADD COLUMN about STRING;";
                final String userLocation = "ALTER TABLE `User` ADD COLUMN location STRING;";
                final String userPhone = "ALTER TABLE `User` ADD COLUMN phone STRING;";
                final String userYears = "ALTER TABLE `User` ADD COLUMN years INTEGER;";

                sqLiteDatabase.execSQL(userAbout);
                sqLiteDatabase.execSQL(userLocation);
                sqLiteDatabase.execSQL(userPhone);
                sqLiteDatabase.execSQL(userYears);
            }

            if (oldVersion < 4) {
                final String gardenDevice = "ALTER TABLE `Garden` ADD COLUMN device STRING;";
                sqLiteDatabase.execSQL(gardenDevice);
            }

            if (oldVersion < 5) {
                final String lrElectricCond = "ALTER TABLE `LatestReading` ADD COLUMN electricCond FLOAT;";
                final String lrElectricCondTime = "ALTER TABLE `LatestReading` ADD COLUMN electricCondTime FLOAT;";
                sqLiteDatabase.execSQL(lrElectricCond);
                sqLiteDatabase.execSQL(lrElectricCondTime);
            }

            if (oldVersion < 6) {
                // Older databases may lack the Plant table. Creating it fresh already includes
                // popularOrRecommended, so the ALTER only runs on an existing table, where the
                // column is still missing.
                if (!getPlantDao().isTableExists()) {
                    TableUtils.createTable(connectionSource, Plant.class);
                } else {
                    final String plantPopularOrRecommended = "ALTER TABLE `Plant` ADD COLUMN popularOrRecommended STRING;";
                    sqLiteDatabase.execSQL(plantPopularOrRecommended);
                }
            }

            if (oldVersion < 7) {
                final String gardenDeleted = "ALTER TABLE `Garden` ADD COLUMN deleted BOOLEAN;";
                sqLiteDatabase.execSQL(gardenDeleted);
            }

            if (oldVersion < 8) {
                final String gardenTimezoneMobile = "ALTER TABLE `Garden` ADD COLUMN timezoneMobile STRING;";
                sqLiteDatabase.execSQL(gardenTimezoneMobile);
            }

            if (oldVersion < 9) {
                // These four tables are new at version 9, so they are created outright.
                TableUtils.createTable(connectionSource, UpcomingWatering.class);
                TableUtils.createTable(connectionSource, WateringEvent.class);
                TableUtils.createTable(connectionSource, GardenDevice.class);
                TableUtils.createTable(connectionSource, ValveSetting.class);

                // Passing ignoreErrors true lets a missing table pass silently. Dropping and
                // recreating discards all existing rows and applies the current schema to the
                // three device tables.
                TableUtils.dropTable(connectionSource, Device.class, true);
                TableUtils.createTable(connectionSource, Device.class);
                TableUtils.dropTable(connectionSource, DeviceStatusItem.class, true);
                TableUtils.createTable(connectionSource, DeviceStatusItem.class);
                TableUtils.dropTable(connectionSource, DeviceHistoryItem.class, true);
                TableUtils.createTable(connectionSource, DeviceHistoryItem.class);
            }

            if (oldVersion < 10) {
                // The rebuild already produces the latest schema, so returning skips the later
                // ALTER blocks, which would otherwise fail on columns that now exist. For example,
                // oldVersion 9 rebuilds here and never reaches the blocks for 11 through 15.
                onMajorDBUpdate(sqLiteDatabase, connectionSource);
                return;
            }

            if (oldVersion < 11) {
                // Reached only when oldVersion is 10 or more, because every older version returned
                // from the rebuild above.
                final String gardenDeviceDeleted = "ALTER TABLE `GardenDevice` ADD COLUMN deleted BOOLEAN;";
                sqLiteDatabase.execSQL(gardenDeviceDeleted);
            }

            if (oldVersion < 12) {
                final String upcomingWateringRainSkipped = "ALTER TABLE `UpcomingWatering` ADD COLUMN rainSkipped BOOLEAN;";
                sqLiteDatabase.execSQL(upcomingWateringRainSkipped);
            }

            if (oldVersion < 13) {
                // For oldVersion 10 to 12, the ALTERs above run first, then this block rebuilds
                // every table anyway and returns. Only databases at 13 or 14 reach the blocks
                // below.
                onMajorDBUpdate(sqLiteDatabase, connectionSource);
                return;
            }

            if (oldVersion < 14) {
                //Recreate the Upcoming watering table to clear its data
                TableUtils.dropTable(connectionSource, UpcomingWatering.class, true);
                // From oldVersion 13, this block and the next both run, so UpcomingWatering is
                // recreated twice and ends empty with the current schema.
                TableUtils.createTable(connectionSource, UpcomingWatering.class);
            }

            if (oldVersion < 15) {
                //Recreate the Upcoming watering table to clear its data
                TableUtils.dropTable(connectionSource, UpcomingWatering.class, true);
                TableUtils.createTable(connectionSource, UpcomingWatering.class);
            }

        } catch (android.database.SQLException e) {
            // Failures are rethrown so the database is not opened in a half-migrated state without
            // notice.
            Log.e(TAG, "Can't Upgrade database", e);
            throw new RuntimeException(e);
        } catch (SQLException e) {
            Log.e(TAG, "Can't Upgrade database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops and recreates all tables and resets the preferences, keeping the current user.
     */
    private void onMajorDBUpdate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) throws SQLException {
        // The app singleton owns the preferences that are cleared and rewritten below.
        final EdynApp app = EdynApp.getInstance();

        //Save the current user
        final User currentUser = User.currentUser(app);

        //Clean up the db
        deleteDatabase();
        // deleteDatabase drops every model table through the cached mConnectionSource. onCreate
        // then recreates them through the connectionSource passed in and recreates the images
        // directory.
        onCreate(sqLiteDatabase, connectionSource);

        //Clean up the preferences
        app.clearPreferences();


        // The user captured before the wipe is written back only after clearPreferences. Reversing
        // these two steps would erase the saved user again.
        app.saveUserPref(currentUser);
        return;
    }

    /**
     * <p>
     * Creates a new entry.
     *
     * @param object The object that will be created on the database.
     * @return Returns The number of lines changed in the database.
     */
    public synchronized int save(Object object) {
        // Returned when the type has no branch or the insert throws. Otherwise it is the row count
        // reported by the DAO's create call.
        int created = -1;
        try {
            // Only ten model types have branches here. User, Device, DeviceHistoryItem,
            // DeviceStatusItem and LatestReading fall through and get -1, with nothing inserted.
            if (object instanceof Garden) {
                created = getGardenDao().create((Garden) object);
            } else if (object instanceof Plant) {
                created = getPlantDao().create((Plant) object);
            } else if (object instanceof GardenStatusItem) {
                created = getGardenStatusItemDao().create((GardenStatusItem) object);
            } else if (object instanceof GardenStatusItemCurRaw) {
                created = getGardenStatusItemCurrDao().create((GardenStatusItemCurRaw) object);
            } else if (object instanceof GardenPlant) {
                created = getGardenPlantDao().create((GardenPlant) object);
            } else if (object instanceof PlantMilestone) {
                created = getPlantMilestoneDao().create((PlantMilestone) object);
            } else if (object instanceof UpcomingWatering) {
                created = getUpcomingWateringDao().create((UpcomingWatering) object);
            } else if (object instanceof WateringEvent) {
                created = getWateringEventDao().create((WateringEvent) object);
            } else if (object instanceof GardenDevice) {
                created = getGardenDeviceDao().create((GardenDevice) object);
            } else if (object instanceof ValveSetting) {
                created = getValveSettingDao().create((ValveSetting) object);
            }
        } catch (SQLException e) {
            // Logged with an empty message and swallowed, so a failed insert is reported only
            // through the -1 return value.
            Log.e(TAG, "", e);
        }
        return created;
    }

    /**
     * Get list of all the Models
     *
     * @return List of model classes
     */
    private ArrayList<Class> getListOfModels() {

        // List order sets the order in which tables are created, cleared and dropped. Adding a new
        // model here puts it under all three operations.
        ArrayList<Class> list = new ArrayList<>();
        list.add(Garden.class);
        list.add(GardenStatusItem.class);
        list.add(GardenStatusItemCurRaw.class);
        list.add(GardenPlant.class);
        list.add(PlantMilestone.class);
        list.add(User.class);
        list.add(Device.class);
        list.add(DeviceHistoryItem.class);
        list.add(DeviceStatusItem.class);
        list.add(LatestReading.class);
        list.add(Plant.class);
        list.add(UpcomingWatering.class);
        list.add(WateringEvent.class);
        list.add(GardenDevice.class);
        list.add(ValveSetting.class);
        return list;
    }
}
