/*
 * Represents a sensor device that is read from JSON with Jackson and stored in a table with
 * ORMLite. Static helpers get the device DAO from the DatabaseHelper singleton and run lookups,
 * counts and a location update against it. On database errors they log and return null, 0 or
 * nothing. The constructor fills statuses and historyItems with empty foreign collections from
 * that same DAO, so the database helper must be reachable whenever a Device is created. The status
 * and history child rows link back through their own device foreign fields.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;
import android.database.SQLException;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import timber.log.Timber;

/**
 * Unknown JSON keys are skipped, so extra fields from the server do not make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    private static final String TAG = Device.class.getSimpleName() + " [EDYN] ";

    private String linkedAt;
    @DatabaseField
    private String type;
    private String deviceType;
    @DatabaseField
    private String owner;
    @DatabaseField
    private String uri;
    /**
     * The JSON key "is_default" maps onto this flag.
     */
    @DatabaseField
    @JsonProperty("is_default")
    private boolean isDefault;
    @DatabaseField
    private String selected;
    @DatabaseField
    private String alias;
    @DatabaseField
    @JsonProperty("wifi_ssid")
    private String wifiSSID;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    @JsonProperty("battery_level")
    private float batteryLevel;
    @DatabaseField
    private long current_timestamp;
    @DatabaseField
    private String current_time;
    /**
     * Primary key of the table; getDevice and updateDeviceLocation both match rows on this column
     * name.
     */
    @DatabaseField(id = true)
    private String deviceId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Filled from the JSON key "macAddress" but stored in a column named uuid.
     */
    @DatabaseField
    @JsonProperty("macAddress")
    private String uuid;

    /**
     * Only the foreign row's id is stored in this table; a loaded Device holds a Garden with just
     * its id set until it is refreshed through the Garden DAO.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    @JsonIgnore
    private Garden garden;

    @DatabaseField(canBeNull = true, foreign = true)
    @JsonIgnore
    private LatestReading latestReading;

    /**
     * Lazy collection: its contents are queried from the database when it is iterated, not when
     * the Device is loaded.
     */
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    private ForeignCollection<DeviceStatusItem> statuses;

    @ForeignCollectionField(eager = false)
    @JsonIgnore
    private ForeignCollection<DeviceHistoryItem> historyItems;

    /**
     * Returns null, not an empty list, after either kind of SQLException, so callers must check
     * for null.
     */
    public static List<Device> findAllDevices(Context context) {
        try {
            Dao<Device, Integer> dao = DatabaseHelper.getInstance(context).getDeviceDao();
            return dao.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Returns the first row whose deviceId matches, or null when no row matches or a query fails.
     */
    public static Device getDevice(Context context, String deviceId) {
        try {
            Dao<Device, Integer> dao = DatabaseHelper.getInstance(context).getDeviceDao();
            QueryBuilder<Device, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("deviceId", deviceId);
            return dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            Log.e(TAG, e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, e);
        }
        return null;
    }

    /**
     * Writes only the two coordinate columns straight to the table without loading the row, so
     * Device objects already in memory keep their old coordinates. Only java.sql.SQLException is
     * caught here; android.database.SQLException propagates to the caller.
     */
    public static void updateDeviceLocation(Context context, String deviceId, double lat, double lng) {
        try {
            Dao<Device, Integer> dao = DatabaseHelper.getInstance(context).getDeviceDao();
            UpdateBuilder<Device,Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("latitude", lat)
                         .updateColumnValue("longitude", lng).where().eq("deviceId", deviceId);
            updateBuilder.update();
        } catch (java.sql.SQLException e) {
            Timber.e(e, "Failed to update device %s lat/lng", deviceId);
        }
    }

    /**
     * Loads every row just to count them; a failed query returns 0, the same as an empty table.
     */
    public static int totalDevices(Context context) {
        int sum = 0;
        try {
            List<Device> devices = DatabaseHelper.getInstance(context).getDeviceDao().queryForAll();
            sum = devices.size();
            return sum;
        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        } catch (java.sql.SQLException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        return sum;
    }

    /**
     * Both ORMLite and Jackson create instances through this no-arg constructor. The strings
     * "statuses" and "historyItems" must match the field names. If the lookup fails, the error is
     * logged and both collections stay null.
     */
    public Device() {
        try {
            statuses = DatabaseHelper.getInstance(EdynApp.getInstance()).getDeviceDao().getEmptyForeignCollection("statuses");
            historyItems = DatabaseHelper.getInstance(EdynApp.getInstance()).getDeviceDao().getEmptyForeignCollection("historyItems");
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    public String getAlias() {
        return alias;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public String getCurrent_time() {
        return current_time;
    }

    public long getCurrent_timestamp() {
        return current_timestamp;
    }

    public Garden getGarden() {
        return garden;
    }

    public ForeignCollection<DeviceHistoryItem> getHistoryItems() {
        return historyItems;
    }

    public LatestReading getLatestReading() {
        return latestReading;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getOwner() {
        return owner;
    }

    public String getSelected() {
        return selected;
    }

    public ForeignCollection<DeviceStatusItem> getStatuses() {
        return statuses;
    }

    public String getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public String getUuid() {
        return uuid;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCurrent_time(String current_time) {
        this.current_time = current_time;
    }

    public void setCurrent_timestamp(long current_timestamp) {
        this.current_timestamp = current_timestamp;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setGarden(Garden garden) {
        this.garden = garden;
    }

    public void setHistoryItems(ForeignCollection<DeviceHistoryItem> historyItems) {
        this.historyItems = historyItems;
    }

    public void setLatestReading(LatestReading latestReading) {
        this.latestReading = latestReading;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public void setStatuses(ForeignCollection<DeviceStatusItem> statuses) {
        this.statuses = statuses;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getLinkedAt() {
        return linkedAt;
    }

    public void setLinkedAt(String linkedAt) {
        this.linkedAt = linkedAt;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "Device{" +
                "linkedAt='" + linkedAt + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", alias='" + alias + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", isDefault=" + isDefault +
                ", selected='" + selected + '\'' +
                ", type='" + type + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", wifiSSID='" + wifiSSID + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", current_timestamp=" + current_timestamp +
                ", current_time='" + current_time + '\'' +
                ", owner='" + owner + '\'' +
                ", uri='" + uri + '\'' +
                ", garden=" + garden +
                ", historyItems=" + historyItems +
                ", latestReading=" + latestReading +
                ", statuses=" + statuses +
                '}';
    }

}
