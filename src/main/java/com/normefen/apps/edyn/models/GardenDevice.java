/*
 * Maps a row that links a garden id to a device id of type sensor or valve, with a soft-delete
 * flag, and runs static queries over those rows through the gardendevice DAO. On SQL failure each
 * query logs and returns an empty list or null rather than throwing. Garden's lookups use the ids
 * from getEligibleGardens, so a garden counts there only while it has a non-deleted device row.
 * The primary key is derived from gardenId and deviceId through getId.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;
import android.database.SQLException;

import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GardenDevice {
    private static final String TAG = GardenDevice.class.getSimpleName() + " [EDYN] ";

    /**
     * Queries compare against these constants, and the raw SQL embeds type.toString(), which is
     * the constant name, sensor or valve.
     */
    public enum DeviceType { sensor, valve }

    @DatabaseField
    private String gardenId;
    @DatabaseField
    private DeviceType deviceType;
    @DatabaseField
    private boolean linked;
    @DatabaseField
    private String linkedAt;
    @DatabaseField
    private String deviceId;
    @DatabaseField
    private boolean deleted;
    /**
     * With useGetSet, ORMLite reads and writes the key through getId and setId, so the stored key
     * is gardenId-deviceId whatever the field holds.
     */
    @DatabaseField(id = true, useGetSet = true)
    private String id;

    public boolean isDeleted() { return deleted; }

    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public GardenDevice() {

    }
    /**
     * Leaves deviceType null, so isSensor and isValve are both false until a type is set.
     */
    public GardenDevice( String gID, String deviceID ) {
        gardenId = gID;
        deviceId = deviceID;
    }

    public String getGardenId() {
        return gardenId;
    }

    public void setGardenId( String gardenId ) {
        this.gardenId = gardenId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType( DeviceType deviceType ) {
        this.deviceType = deviceType;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked( boolean linked ) {
        this.linked = linked;
    }

    public String getLinkedAt() {
        return linkedAt;
    }

    public void setLinkedAt( String linkedAt ) {
        this.linkedAt = linkedAt;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId( String deviceId ) {
        this.deviceId = deviceId;
    }

    public boolean isSensor( ) { return deviceType == DeviceType.sensor; }

    public boolean isValve( ) { return deviceType == DeviceType.valve; }

    @Override
    public String toString() {
        return "GardenDevice{" +
                "gardenId='" + gardenId + '\'' +
                ", deviceType=" + deviceType +
                ", linked=" + linked +
                ", linkedAt='" + linkedAt + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deleted='" + deleted + '\'' +
                ", id='" + id + '\'' +
                '}';
    }

    /**
     * Non-deleted rows of one garden. Failure leaves the empty list created above.
     */
    public static List<GardenDevice> gardenDevices( Context context, String gardenID) {
        List<GardenDevice> gardendevices = new ArrayList<GardenDevice>();
        try {
          gardendevices =  DatabaseHelper
                  .getInstance(context)
                  .getGardenDeviceDao()
                  .queryBuilder()
                  .where()
                  .eq( "gardenId", gardenID)
                  .and()
                  .eq("deleted", false)
                  .query();

        } catch (SQLException e) {
            Log.e(TAG, "Retrieving devices of garden failed", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Retrieving devices of garden failed" , e);
        }
        return gardendevices;
    }

    /**
     * Non-deleted valve rows across all gardens, or an empty list on failure.
     */
    public static List<GardenDevice> getValves( Context context ) {
        List<GardenDevice> gardendevices = new ArrayList<GardenDevice>();
        try {
            gardendevices =  DatabaseHelper
                    .getInstance(context)
                    .getGardenDeviceDao()
                    .queryBuilder()
                    .where()
                    .eq( "deviceType", DeviceType.valve)
                    .and()
                    .eq("deleted", false)
                    .query();

        } catch (SQLException e) {
            Log.e(TAG, "Retrieving Valves failed", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Retrieving Valves failed" , e);
        }
        return gardendevices;
    }

    /**
     * Every non-deleted row, or an empty list on failure.
     */
    public static List<GardenDevice> gardenDevices( Context context) {
        List<GardenDevice> gardendevices = new ArrayList<GardenDevice>();
        try {
            gardendevices =  DatabaseHelper
                    .getInstance(context)
                    .getGardenDeviceDao()
                    .queryBuilder()
                    .where()
                    .eq ("deleted", false)
                    .query();

        } catch (SQLException e) {
            Log.e(TAG, "Retrieving devices of garden failed", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Retrieving devices of garden failed" , e);
        }
        return gardendevices;
    }

    /**
     * queryForFieldValues tests equality on all three entries. The result is the first non-deleted
     * device of this type in the garden, or null when none matches or the query fails.
     */
    public static GardenDevice gardenDevice(Context context, String gardenID, DeviceType type) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("gardenId", gardenID);
        fields.put("deviceType", type);
        fields.put("deleted", false);
        GardenDevice d = null;
        try {
            List<GardenDevice> devices = DatabaseHelper.getInstance(context).getGardenDeviceDao().queryForFieldValues(fields);
            if ( devices != null && devices.size() > 0 ) {
                d = devices.get(0);
            }
        }
        catch ( SQLException e ) {
            Log.e( TAG, "Retrieving device of garden failed", e );
        }
        catch ( java.sql.SQLException e ) {
            Log.e( TAG, "Retrieving device of garden failed" , e );
        }
        return d;
    }

    /**
     * Returns distinct garden ids that have no non-deleted device of the given type. The outer
     * query has no deleted filter, so a garden whose rows are all deleted still appears. Example:
     * garden A has a deleted valve and a live sensor, and garden B has a live valve. For valve the
     * subquery yields B, so the result is A.
     */
    public static List<String> getEligibleGardens( Context context, GardenDevice.DeviceType type ) {
        List<String> gardens = new ArrayList<String>( );
        try {

            GenericRawResults<String[]> rawResults = DatabaseHelper.getInstance(context).getGardenDeviceDao()
                    .queryRaw("SELECT DISTINCT `gardenId` FROM `gardendevice` WHERE `gardenId` NOT IN "
                    +"(SELECT `gardenId` FROM `gardendevice` WHERE `deviceType`='"+type.toString()+"' AND `deleted`=0 GROUP BY `gardenId` HAVING COUNT(gardenId)>0)");

            // Each raw row is a String[] of the selected columns; index 0 is gardenId.
            for (String[] resultArray : rawResults) {
                gardens.add(resultArray[0]);
                Log.d(TAG, "gardenId"+resultArray[0]);
            }
        }
        catch ( SQLException e ) {
            Log.e( TAG, "Retrieving device of garden failed", e );
        }
        catch ( java.sql.SQLException e ) {
            Log.e( TAG, "Retrieving device of garden failed" , e );
        }
        return gardens;
    }

    /**
     * Ids with at least one non-deleted device of the type. Grouping gives one row per garden id.
     * COUNT(gardenId) is 0 only for a null gardenId group, so HAVING drops just that group.
     */
    public static List<String> getNotEligibleGardens( Context context, GardenDevice.DeviceType type ) {
        List<String> gardens = new ArrayList<String>( );
        try {

            GenericRawResults<String[]> rawResults = DatabaseHelper.getInstance(context).getGardenDeviceDao()
                    .queryRaw("SELECT `gardenId` FROM `gardendevice` WHERE `deviceType`='"+type.toString()+"' AND `deleted`=0 GROUP BY `gardenId` HAVING COUNT(gardenId)>0");

            for (String[] resultArray : rawResults) {
                gardens.add(resultArray[0]);
                Log.d(TAG, "gardenId"+resultArray[0]);
            }
        }
        catch ( SQLException e ) {
            Log.e(TAG, "Retrieving device of garden failed", e);
        }
        catch ( java.sql.SQLException e ) {
            Log.e(TAG, "Retrieving device of garden failed" , e);
        }
        return gardens;
    }

    /**
     * COUNT(*) is at least 1 for every group, so HAVING keeps them all: one id per garden with
     * non-deleted rows. Column 1, the count, is used only in the log.
     */
    public static List<String> getEligibleGardens( Context context) {
        List<String> gardens = new ArrayList<String>( );
        try {
            GenericRawResults<String[]> rawResults = DatabaseHelper.getInstance(context).getGardenDeviceDao()
                    .queryRaw("SELECT `gardenId`, COUNT(*) AS `nbre` FROM `gardendevice` WHERE `deleted`=0 GROUP BY `gardenId` HAVING `nbre`>0");

            for (String[] resultArray : rawResults) {
                gardens.add(resultArray[0]);
                Log.d(TAG, "gardenId"+resultArray[0]+" has "+resultArray[1]);
            }
        }
        catch ( SQLException e ) {
            Log.e(TAG, "Retrieving device of garden failed", e);
        }
        catch ( java.sql.SQLException e ) {
            Log.e(TAG, "Retrieving device of garden failed" , e);
        }
        return gardens;
    }

    /**
     * Example: garden g1 and device d7 give the key g1-d7.
     */
    public String getId() {
        return gardenId + "-" + deviceId;
    }

    /**
     * getId never reads the field this sets, so the reported and persisted key stays derived.
     */
    public void setId ( String id ) {
        this.id = id;
    }
}
