/*
 * Maps a garden row stored through ORMLite and bound from JSON through Jackson, and adds static
 * lookups that read gardens from the local database. Some lookups keep only garden ids returned by
 * GardenDevice.getEligibleGardens, that is, gardens with at least one non-deleted device row.
 * getDefaultGarden and loadDefaultGarden prefer the id saved under the default_garden_key
 * preference, and they record the first match as the app's current garden. The weather methods
 * turn the sky field and the local hour into an ordered list of resource-name suffixes. They then
 * try the drawable named by each suffix in turn, ending at a fixed clear-day image.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.SensorConstants;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Unknown JSON properties are skipped during Jackson binding instead of failing it.
 */
@JsonIgnoreProperties(ignoreUnknown = true )
public class Garden {

    private static final String TAG = Garden.class.getSimpleName() + " [GARDEN_EDYN] ";

    /**
     * Default held in temperature, so a garden built or loaded without a temperature holds this
     * constant rather than 0.
     */
    public static final float TEMPERATURE_FIELD_MISSING_VALUE = 1000f;


    /**
     * Keeps non-deleted gardens that have a gid and have at least one non-deleted device row,
     * sorted by name ascending. Any exception is logged and gives null, so callers must handle
     * null as well as an empty list.
     */
    public static List<Garden> getAllGardens( Context context ) {

        try { List<String> gardenIds = GardenDevice.getEligibleGardens( context );
            QueryBuilder<Garden,Integer> qBuilder = DatabaseHelper.getInstance( context ).getGardenDao().queryBuilder();
            qBuilder.where().isNotNull( "gid" ).and( ).eq( "deleted", false) .and() .in("gid", gardenIds);
            return qBuilder.orderBy( "name", true ).query( );
        } catch ( SQLException e ) { Log.e(TAG, " [allGardens] " , e ); }
        catch ( java.sql.SQLException e ) { Log.e( TAG, " [allGardens] " , e ); }
        catch ( Exception e ) { Log.e( TAG, " [allGardens] ", e ); }
        return null;
    }

    /**
     * With a preference id, the lookup is by that id alone, with no deleted or device filter.
     * Without one, it takes the first eligible non-deleted garden in the query's own order. The
     * match is stored as the app's current garden before it is returned. No match or any exception
     * gives null.
     */
    public static Garden getDefaultGarden (Context context) {
        try {
            String gId = EdynApp.getInstance ().getPref ( "default_garden_key" );
            Log.d(TAG, "SELECTED_GARDEN_KEY = " + gId );
            List<Garden> gardens;
            if ( !TextUtils.isEmpty(gId))  { //we have garden id in prefs
                gardens = DatabaseHelper.getInstance (context).getGardenDao ().queryForEq ( "gid", gId );
            } else {
                List<String> gardenIds = GardenDevice.getEligibleGardens( context );
                QueryBuilder<Garden,Integer> qBuilder = DatabaseHelper.getInstance( context ).getGardenDao().queryBuilder();
                qBuilder.where().isNotNull("gid").and( ).eq("deleted", false) .and() .in("gid", gardenIds);
                gardens = qBuilder.query();
            }
            // An empty result leaves the current garden unchanged.
            if ( gardens.size( ) != 0 ) {
                EdynApp.getInstance ().setCurrentGarden ( gardens.get ( 0 ) );
                return gardens.get ( 0 );
            }
        }
        catch ( SQLException e ) { Log.e( TAG, " [defaultgarden] ", e ); }
        catch ( java.sql.SQLException e ) { Log.e( TAG, " [defaultgarden] ", e );}
        catch ( Exception e ) {	Log.e( TAG, " [defaultgarden] ", e ); }
        return null;
    }

    /**
     * Matches on the primary key column and returns the first row or null. It takes the
     * application instance as its context, and deleted gardens are returned too. Only the two SQL
     * exception types are caught here.
     */
    public static Garden getGarden( String gID ) {
        try {
            List<Garden> gardens =  DatabaseHelper.getInstance( EdynApp.getInstance() ).getGardenDao().queryForEq( "gid", gID );
            if ( gardens.size( ) != 0 ) {
                return gardens.get( 0 );
            }
        } catch ( SQLException e ) { Log.e( TAG, " [getGarden] ", e ); }
        catch ( java.sql.SQLException e ) { Log.e( TAG, " [getGarden] ", e ); }
        return null;
    }
    //get the list of gardens with specified ids
    public static  List<Garden> getGardens( List<String> gIDs ) {
        // Stays null if the query throws, so failure gives null rather than an empty list. Deleted
        // rows are included.
        List<Garden> gardens = null;
        try {
            gardens = DatabaseHelper.getInstance( EdynApp.getInstance() ).getGardenDao().queryBuilder().where().in( "gid", gIDs ).query();

        } catch ( SQLException e ) { Log.e( TAG, " [getGardens] ", e ); }
        catch ( java.sql.SQLException e ) { Log.e( TAG, " [getGardens] ", e ); }
        return gardens;
    }

    /**
     * Uses the same preference lookup as getDefaultGarden but returns nothing. Its fallback takes
     * the first of all garden rows, including deleted ones and gardens without devices. It only
     * sets the current garden, and an empty table changes nothing.
     */
    public static void loadDefaultGarden( Context context ) {
        Log.d( TAG, " [loadDefaultGarden] " );
        String gId = EdynApp.getInstance().getPref( "default_garden_key" );

        try {
            List<Garden> gardens;
            if (!TextUtils.isEmpty( gId ))  { //we have garden id in prefs
                gardens = DatabaseHelper.getInstance( context ).getGardenDao().queryForEq( "gid", gId );
            } else {
                gardens = DatabaseHelper.getInstance( context ).getGardenDao().queryForAll();
            }
            if (gardens.size() != 0) {
                EdynApp.getInstance().setCurrentGarden(gardens.get(0));
            }
        }
        catch ( SQLException e ) { Log.e( TAG, " [loadDefaultGarden] ", e ); }
        catch ( java.sql.SQLException e ) { Log.e( TAG, " [loadDefaultGarden] " , e ); }
        catch ( Exception e ) {	Log.e( TAG, " [loadDefaultGarden] ", e );   }
    }

    /**
     * Looks up the default garden, which also sets it as the app's current garden. Null when there
     * is no default garden.
     */
    public static GardenStatusItem statusItemForMetric( Context context, SensorConstants.kSensorMetric metric ) {
        Garden garden = Garden.getDefaultGarden(context);
        return garden == null ? null : statusItemForMetric(context, garden, metric);
    }

    /**
     * Builds the ordered suffixes tried by the image methods, most specific first. Hyphens become
     * underscores, and a trailing _day or _night is cut off and replaces the clock-based suffix.
     * Example: sky partly-cloudy-night becomes partly_cloudy with suffix night, giving
     * partly_cloudy_night, cloudy_night, partly_cloudy, cloudy, night.
     */
    private static List<String> assetQualifiersFor(Garden garden) {

        String[] qualifiers = new String[] {"_day", "_night"};
        // A one-element array, so the variable can later be swapped for an alias list from
        // keyMapping. A null or empty sky keeps clear.
        String[] sky = new String[]{"clear"};

        if (!TextUtils.isEmpty(garden.getSky())) {
            sky[0] = garden.getSky().replaceAll("-", "_");
        }

        // Computed from the clock even when the sky string has its own ending, which then
        // overrides it.
        String suffix = garden.isNight() ? "night" : "day";
        // Only the first matching ending is removed, because of the break.
        for (String q : qualifiers) {
            if (sky[0].endsWith(q)) {
                sky[0] = sky[0].substring(0, sky[0].length() - q.length());
                suffix = q.substring(1);
                break;
            }
        }

        Map<String, String[]> keyMapping = new HashMap<String, String[]>();
        keyMapping.put("rain", new String[]{"rainy"});
        keyMapping.put("fog", new String[]{"foggy"});
        keyMapping.put("partly_cloudy", new String[]{"partly_cloudy", "cloudy"});
        keyMapping.put("mostly_clear", new String[]{"mostly_clear", "clear"});

        String qualifier = sky[0];
        // rain maps to rainy and fog to foggy; any unmapped value is used as it stands.
        if (keyMapping.containsKey(qualifier)) {
            sky = keyMapping.get(qualifier);
        }

        List<String> result = new ArrayList<String>();
        for(String s : sky) {
            result.add(String.format("%s_%s", s, suffix));
        }
        for(String s : sky) {
            result.add(s);
        }
        // The bare day or night suffix is the last name tried before callers fall back to their
        // fixed clear-day drawables.
        result.add(suffix);

        return result;
    }

    /**
     * Returns the first status item whose metric string equals metric.localName(), or null when
     * none matches. Because the collection is declared non-eager, iterating it reads its rows from
     * the database.
     */
    private static GardenStatusItem statusItemForMetric( Context context, Garden garden, SensorConstants.kSensorMetric metric ) {
        GardenStatusItem statusItem = null;
        ForeignCollection<GardenStatusItem> statusItems  = garden.getStatus( );
        for ( GardenStatusItem item : statusItems) {
            String localName = item.getMetric( );
            if ( localName.equals( metric.localName( ) ) ) {
                statusItem = item;
                break;
            }
        }
        return statusItem;
    }

    @DatabaseField
    private String city;
    /**
     * Primary key, bound from the JSON property id. The static lookups query the column by this
     * name.
     */
    @DatabaseField(id = true)
    @JsonProperty("id")
    private String gid;
    @DatabaseField
    @JsonProperty("current_time")
    private String currentTime;
    @DatabaseField
    @JsonProperty("device")
    private String device;
    @DatabaseField
    @JsonProperty("current_timestamp")
    private long currentTimeStamp;
    @DatabaseField
    private double latitude; //incoming field as latitude
    @DatabaseField
    private double longitude; //incoming field as longitude
    @DatabaseField
    private String name;
    @DatabaseField
    @JsonProperty("owner")
    private String ownerEmail;
    @DatabaseField
    private String sky;
    @DatabaseField
    private float temperature = TEMPERATURE_FIELD_MISSING_VALUE;
    @DatabaseField
    private String zipcode;
    @DatabaseField
    private String state;
    @DatabaseField
    private String country;
    @DatabaseField
    private String timezone;
    @DatabaseField
    @JsonProperty("timezone_mobile")
    private String timezoneMobile;
    /**
     * Stored locally but never bound from JSON; getInsights turns null into an empty string.
     */
    @DatabaseField
    @JsonIgnore
    private String insights;
    /**
     * Soft-delete flag. getAllGardens and the fallback in getDefaultGarden filter on it;
     * getGarden, getGardens and loadDefaultGarden do not.
     */
    @DatabaseField
    private boolean deleted;
    /**
     * These collections are not filled from JSON. ORMLite assigns them when a garden is read
     * through the DAO, and with eager = false their rows are fetched when iterated.
     */
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    private ForeignCollection<Device> devices;
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    private ForeignCollection<GardenStatusItem> status;
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    private ForeignCollection<GardenPlant> plants;
    /**
     * Optional reference to the owning user row, excluded from JSON binding.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    @JsonIgnore
    private User user;


    public Garden() {
        //default constructor
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public long getCurrentTimeStamp() {
        return currentTimeStamp;
    }

    public String getDevice() {
        return device;
    }

    /**
     * Copies the collection into a new list, which reads every device row at call time.
     */
    public List<Device> getDevices() {
        return new ArrayList<Device>(this.devices);
    }

    public String getGid() {
        return gid;
    }

    public String getInsights() {return (insights == null) ? "" : insights;}

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public ForeignCollection<GardenPlant> getPlants() {
        return plants;
    }

    public String getSky() {
        return sky;
    }

    public String getState() {
        return state;
    }

    public ForeignCollection<GardenStatusItem> getStatus() {
        return status;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getTimezoneMobile() {
        return timezoneMobile;
    }

    public User getUser() {
        return user;
    }

    public String getZipcode() {
        return zipcode;
    }

    public boolean isDeleted() { return deleted; }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public void setCurrentTimeStamp(long currentTimeStamp) { this.currentTimeStamp = currentTimeStamp;  }

    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public void setDevice(String device) { this.device = device;  }

    public void setDevices(ForeignCollection<Device> devices) {
        this.devices = devices;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setInsights(String insights) {this.insights = insights;}

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerEmail(String owner) {
        this.ownerEmail = owner;
    }

    /**
     * toArray on the collection reads all its rows so each plant can be logged before the
     * collection is stored.
     */
    public void setPlants(ForeignCollection<GardenPlant> plants ) {
        Object[] p = plants.toArray();
        for ( Object s : p ) { Log.d( TAG, s.toString() ); }
        this.plants = plants;
    }

    public void setSky(String sky) {
        this.sky = sky;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(ForeignCollection<GardenStatusItem> status) {
        this.status = status;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTimezoneMobile(String timezone) {
        this.timezoneMobile = timezone;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    @Override
    public String toString() {
        return "Garden{" +
                "city='" + city + '\'' +
                ", gid='" + gid + '\'' +
                ", currentTime='" + currentTime + '\'' +
                ", device='" + device + '\'' +
                ", currentTimeStamp=" + currentTimeStamp +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", name='" + name + '\'' +
                ", ownerEmail='" + ownerEmail + '\'' +
                ", sky='" + sky + '\'' +
                ", temperature=" + temperature +
                ", zipcode='" + zipcode + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", timezone='" + timezone + '\'' +
                ", timezoneMobile='" + timezoneMobile + '\'' +
                ", insights='" + insights + '\'' +
                ", deleted=" + deleted +
                ", devices=" + devices +
                ", status=" + status +
                ", plants=" + plants +
                ", user=" + user +
                '}';
    }

    /**
     * Decodes the drawable chosen by weatherBackgroundQualifier. When decoding yields null,
     * dashboard_clear_day is decoded instead.
     */
    public Bitmap weatherBackgroundImage() {
        Resources res = EdynApp.getInstance().getResources();
        int id = weatherBackgroundQualifier();
        Bitmap b = BitmapFactory.decodeResource(res, id);
        if (b == null) {
            b = BitmapFactory.decodeResource(res, R.drawable.dashboard_clear_day);
        }
        return b;
    }

    /**
     * Tries dashboard_ plus each qualifier in order and returns the first id found, or 0 when none
     * exists, since getIdentifier returns 0 for unknown names. Example: qualifiers rainy_day,
     * rainy, day try dashboard_rainy_day, then dashboard_rainy, then dashboard_day.
     */
    public int weatherBackgroundQualifier() {
        List<String> qualifiers = assetQualifiersFor(this);
        EdynApp context = EdynApp.getInstance();
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        int id = 0;
        for(String qualifier : qualifiers) {
            id = res.getIdentifier(String.format("dashboard_%s", qualifier), "drawable", packageName);
            if (id != 0) {
                break;
            }
        }
        return id;
    }

    /**
     * Like the background lookup but with the icon_ prefix. Here success is judged by decoding
     * rather than by id, so a name that decodes to null moves on to the next qualifier. The
     * fallback is icon_clear_day.
     */
    public Bitmap weatherIconImage() {
        List<String> qualifiers = assetQualifiersFor(this);
        EdynApp context = EdynApp.getInstance();
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        for(String qualifier : qualifiers) {
            int id = res.getIdentifier(String.format("icon_%s", qualifier), "drawable", packageName);
            Bitmap b = BitmapFactory.decodeResource(res, id);
            if (b != null) {
                return b;
            }
        }
        return BitmapFactory.decodeResource(res, R.drawable.icon_clear_day);
    }

    /**
     * Reads the current hour in timezone, else timezoneMobile, else UTC, and counts hours 19
     * through 6 as night. Example: 06:59 is hour 6, so night; 07:00 is day; 19:00 is night.
     * TimeZone.getTimeZone returns GMT for an id it does not recognise.
     */
    private boolean isNight() {
        Calendar calendar;
        if ( timezone == null && timezoneMobile == null ) {
            Log.d( TAG, "UTC");
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        } else if ( timezone == null ) {
            Log.d( TAG, "timezone is null");
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneMobile));
        } else {
            Log.d( TAG, "timezone");
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Log.d(TAG, " HOUR " + hour);

        return hour < 7 || hour >= 19;
    }
}
