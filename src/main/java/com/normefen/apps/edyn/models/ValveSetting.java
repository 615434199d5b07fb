/*
 * Stores per-valve watering options as one ORMLite row keyed by deviceId: valve on/off, plus rain
 * skip and smart mode, each with an availability flag, an enabled flag and a reason string. The
 * same class maps from JSON, with unknown properties ignored. getValveSetting reads a row through
 * the DAO from DatabaseHelper. enableRainSkipping writes one column straight to the table and
 * leaves any loaded instance alone, so a caller holding an object must fetch it again to see the
 * change.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;
import android.database.SQLException;

import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import timber.log.Timber;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ValveSetting {

    private static final String TAG = ValveSetting.class.getSimpleName() + " [EDYN] ";

    @DatabaseField
    private boolean valveEnabled;

    @DatabaseField
    private boolean rainSkipAvailable;

    /**
     * New instances start with this reason string until JSON mapping, a setter or a database load
     * replaces it. The same holds for smartDisabledReason below.
     */
    @DatabaseField
    private String rainSkipDisabledReason = "coordinates";

    @DatabaseField
    private boolean rainSkipEnabled;

    @DatabaseField
    private boolean smartAvailable;

    @DatabaseField
    private String smartDisabledReason = "sensor_problem";

    @DatabaseField
    private boolean smartEnabled;

    /**
     * Primary key of the table: getValveSetting looks rows up by it and enableRainSkipping filters
     * on it, so there is at most one row per device id.
     */
    @DatabaseField(id = true)
    private String deviceId;

    @Override
    public String toString() {
        return "ValveSetting{" +
                "valveEnabled=" + valveEnabled +
                ", rainSkipAvailable=" + rainSkipAvailable +
                ", rainSkipDisabledReason='" + rainSkipDisabledReason + '\'' +
                ", rainSkipEnabled=" + rainSkipEnabled +
                ", smartAvailable=" + smartAvailable +
                ", smartDisabledReason='" + smartDisabledReason + '\'' +
                ", smartEnabled=" + smartEnabled +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }

    /**
     * Returns null when no row has this id or when the query fails. Both SQLException types are
     * caught and logged, so callers only ever see null and must check for it.
     */
    public static ValveSetting getValveSetting(Context context, String valveId) {

        ValveSetting valveSetting = null;

        try {
            Dao<ValveSetting, String> dao = DatabaseHelper.getInstance(context).getValveSettingDao();
            valveSetting = dao.queryForId(valveId);
        } catch (SQLException e) {
            Log.e(TAG, "Retrieving Valve Settings Failed", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Retrieving Valve Settings Failed", e);
        }

        return valveSetting;
    }

    public boolean isValveEnabled() {
        return valveEnabled;
    }

    public void setValveEnabled(boolean valveEnabled) {
        this.valveEnabled = valveEnabled;
    }

    public boolean isRainSkipAvailable() {
        return rainSkipAvailable;
    }

    public void setRainSkipAvailable(boolean rainSkipAvailable) {
        this.rainSkipAvailable = rainSkipAvailable;
    }

    public String getRainSkipDisabledReason() {
        return rainSkipDisabledReason;
    }

    public void setRainSkipDisabledReason(String rainSkipDisabledReason) {
        this.rainSkipDisabledReason = rainSkipDisabledReason;
    }

    public boolean isRainSkipEnabled() {
        return rainSkipEnabled;
    }

    public void setRainSkipEnabled(boolean rainSkipEnabled) {
        this.rainSkipEnabled = rainSkipEnabled;
    }

    public boolean isSmartAvailable() {
        return smartAvailable;
    }

    public void setSmartAvailable(boolean smartAvailable) {
        this.smartAvailable = smartAvailable;
    }

    public String getSmartDisabledReason() {
        return smartDisabledReason;
    }

    public void setSmartDisabledReason(String smartDisabledReason) {
        this.smartDisabledReason = smartDisabledReason;
    }

    public boolean isSmartEnabled() {
        return smartEnabled;
    }

    public void setSmartEnabled(boolean smartEnabled) {
        this.smartEnabled = smartEnabled;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public static void enableRainSkipping(Context context, String deviceId) {
        try {
            Dao<ValveSetting, String> dao = DatabaseHelper.getInstance(context).getValveSettingDao();
            UpdateBuilder<ValveSetting, String> updateBuilder = dao.updateBuilder();
            // Column names are given as strings matching the field names, ORMLite's default column
            // naming. Renaming rainSkipEnabled or deviceId therefore breaks this update at run
            // time, not at compile time. Only this one column is set; the row's other columns stay
            // as stored, and if no row matches nothing changes and no error is raised.
            updateBuilder.updateColumnValue("rainSkipEnabled", true).where().eq("deviceId", deviceId);
            updateBuilder.update();
        } catch (java.sql.SQLException e) {
            Timber.e(e, "Failed to enable rain skipping for valve %s", deviceId);
        }
    }

}
