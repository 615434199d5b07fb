/*
 * Represents one scheduled, running or past valve watering stored through ORMLite and read from
 * JSON, and turns its state string into an icon, title and message for display. stateForWatering
 * checks the state string against a fixed order of cases, refining some of them with the skipped
 * flag, the skipReason and the certainty value. Static helpers query the stored rows by valveId
 * and by a WateringEventType name kept in the wateringType column, returning either a
 * datetime-ordered list or the first row of that order. Rows must be saved with wateringType equal
 * to the enum constant's name for those queries to find them.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;
import android.database.SQLException;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.ionicons_typeface_library.Ionicons;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpcomingWatering {
    /**
     * The constant names, as produced by toString, are the literal values matched against the
     * wateringType column, so renaming a constant stops stored rows from matching.
     */
    public enum WateringEventType {
        kWateringTypeUpcoming,
        kWateringTypePast,
        kWateringTypeHappening
    }

    /**
     * Fixed user-facing texts chosen by stateForWatering; the past and future skip texts follow
     * the same rain versus soil-moisture split.
     */
    private static final String FAILED_MISSED_MSG                   = "Oops - this watering didn't work like it should have. Please contact support@vendor.example, and we'll be happy to look into this issue.";
    private static final String PENDING_MSG                         = "This watering is far enough in the future that its duration is likely to change.";
    private static final String HAPPENING_MSG                       = "This watering is occurring right now - your valve is open and water is flowing!";
    private static final String ONE_TIME_MSG                        = "This is a watering you added as a single, one-time event. It won't repeat.";
    private static final String WILL_SKIP_MSG                       = "This watering will be skipped.";
    private static final String T_WILL_SKIP_MSG                     = "Your soil has sufficient moisture, so this watering will be skipped.";
    private static final String R_WILL_SKIP_MSG                     = "This watering will be skipped due to a high probability of rain.";
    private static final String SKIPPING_MSG                        = "This watering is being skipped.";
    private static final String PAUSED_MSG                          = "This watering has been paused because the valve hasn't connected to the internet recently to confirm watering instructions. If the connection is restored during this scheduled watering, it will resume automatically.";
    private static final String W_OFFLINE_MSG                       = "Your valve should be watering based on its schedule - if it reconnects during the watering, more precise info about the watering will be available here.";
    private static final String C_OFFLINE_MSG                       = "Your valve should have completed this watering based on its schedule - as soon as it reconnects, more precise info about the watering will be available here.";
    private static final String CANCELED_MSG                        = "This watering was canceled.";
    private static final String SKIPPED_MSG                         = "This watering was skipped.";
    private static final String R_SKIPPED_MSG                       = "This watering was skipped due to a high probability of rain.";
    private static final String T_SKIPPED_MSG                       = "Your soil had sufficient moisture, so this watering was skipped.";
    private static final String COMPLETE_MSG                        = "This watering successfully took place according to schedule!";

    /**
     * Compared case-insensitively with skipReason, and only when the skipped flag is also true.
     */
    private static final String SKIP_RAIN                      = "RAIN";
    private static final String SKIP_SMART_ON_TARGET           = "SMART_ABOVE_TARGET";

    /**
     * datetime is the column the queries sort on; startTime, endTime and datetimeH are stored as
     * separate strings, and nothing here keeps them consistent with it.
     */
    @DatabaseField
    private long              datetime;

    @DatabaseField
    private String            datetimeH;

    @DatabaseField
    private int               duration;

    @DatabaseField
    private String            endTime;

    @DatabaseField
    private boolean           happening;

    /**
     * Exposed through isOccurred and setOccurred despite the field's spelling, which is also the
     * default stored column name.
     */
    @DatabaseField
    private boolean           occured;

    @DatabaseField
    private boolean           oneOff;

    @DatabaseField
    private String            reccurrenceId;

    /**
     * Matched against SKIP_RAIN and SKIP_SMART_ON_TARGET; any other value, including null, falls
     * back to the generic skip messages.
     */
    @DatabaseField
    private String            skipReason;

    /**
     * Read from the JSON key skip; the rain and above-target checks require this flag as well as a
     * matching skipReason.
     */
    @DatabaseField
    @JsonProperty("skip")
    private boolean           skipped;

    @DatabaseField
    private String            startTime;

    @DatabaseField
    private boolean           success;

    /**
     * Primary key, read from the JSON key uuid.
     */
    @DatabaseField(id = true)
    @JsonProperty("uuid")
    private String            upcomingId;

    @DatabaseField
    private String            valveId;

    @DatabaseField
    private String            wateringType;
    /**
     * Defaults to 1, so a watering whose certainty is never set counts as certain; isCertain
     * treats only values above 0.8 as certain.
     */
    @DatabaseField
    private float            certainty = 1;
    /**
     * Defaults to scheduled, which lands in the scheduled or pending branch of stateForWatering.
     */
    @DatabaseField
    private String            state     = "scheduled";

    public UpcomingWatering() {

    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return this.state;
    }

    public boolean isOneOff() {
        return this.oneOff;
    }

    public void setOneOff(boolean oneOff) {
        this.oneOff = oneOff;
    }

    public long getDatetime() {
        return this.datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public String getDatetimeH() {
        return this.datetimeH;
    }

    public void setDatetimeH(String datetimeH) {
        this.datetimeH = datetimeH;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isHappening() {
        return this.happening;
    }

    public void setHappening(boolean happening) {
        this.happening = happening;
    }

    /**
     * Returns every row for the valve whose wateringType equals the enum constant's name, sorted
     * by datetime in the requested direction. Database errors of either SQLException kind are
     * logged and produce an empty list, never null, so callers cannot tell a failure from having
     * no rows.
     */
    public static List<UpcomingWatering> getAllUpcomingWaterings(Context context, String valveId, WateringEventType wateringType, boolean ascending) {
        List<UpcomingWatering> wateringList = new ArrayList<>();

        try {
            // The DAO comes from the DatabaseHelper singleton for the given context.
            final QueryBuilder<UpcomingWatering, Integer> queryBuilder = DatabaseHelper.getInstance(context).
                    getUpcomingWateringDao().queryBuilder();
            queryBuilder.
                    where()
                    .eq("valveId", valveId)
                    .and()
                    .eq("wateringType", wateringType.toString());
            wateringList = queryBuilder.orderBy("datetime", ascending).query();
        } catch (SQLException e) {
            Timber.e(e, "");
        } catch (java.sql.SQLException e) {
            Timber.e(e, "");
        }
        return wateringList;
    }

    public String getValveId() {
        return this.valveId;
    }

    public void setValveId(String valveId) {
        this.valveId = valveId;
    }

    public String getUpcomingId() {
        return this.upcomingId;
    }

    public void setUpcomingId(String upcomingId) {
        this.upcomingId = upcomingId;
    }

    public boolean isSkipped() {
        return this.skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public String getSkipReason() {
        return this.skipReason;
    }

    public void setSkipReason(String skipReason) {
        this.skipReason = skipReason;
    }

    public float getCertainty() {
        return this.certainty;
    }

    public void setCertainty(float certainty) {
        this.certainty = certainty;
    }

    public boolean isOccurred() {
        return this.occured;
    }

    public void setOccurred(boolean occured) {
        this.occured = occured;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getReccurrenceId() {
        return this.reccurrenceId;
    }

    public void setReccurrenceId(String reccurrenceId) {
        this.reccurrenceId = reccurrenceId;
    }

    public String getWateringType() {
        return this.wateringType;
    }

    public void setWateringType(String wateringType) {
        this.wateringType = wateringType;
    }

    @Override
    public String toString() {
        return "UpcomingWatering{"
               + "upcomingId='" + this.upcomingId + '\''
               + ", datetime=" + this.datetime
               + ", datetimeH='" + this.datetimeH + '\''
               + ", startTime=" + this.startTime
               + ", endTime=" + this.endTime
               + ", duration=" + this.duration
               + ", happening=" + this.happening
               + ", valveId='" + this.valveId + '\''
               + ", skipped=" + this.skipped
               + ", skipReason='" + this.skipReason + '\''
               + ", certainty=" + this.certainty
               + ", occured=" + this.occured
               + ", success=" + this.success
               + ", oneOff=" + this.oneOff
               + ", state=" + this.state
               + ", reccurrenceId='" + this.reccurrenceId + '\''
               + ", wateringType='" + this.wateringType + '\''
               + '}';
    }

    /**
     * A null skipReason gives false because equalsIgnoreCase is called on the constant; with
     * skipped false the reason is ignored entirely.
     */
    public boolean isRainSkipped() {
        return this.skipped && SKIP_RAIN.equalsIgnoreCase(this.skipReason);
    }

    public boolean isAboveTarget() {
        return this.skipped && SKIP_SMART_ON_TARGET.equalsIgnoreCase(this.skipReason);
    }

    /**
     * Strictly greater: a certainty of 0.8 counts as uncertain, while 0.81 counts as certain.
     */
    public boolean isCertain() {
        return this.certainty > 0.8f;
    }

    public boolean isOneOffWatering() {
        return this.oneOff;
    }

    /**
     * Icons come from the Iconics font libraries; the static ones can be used without an instance.
     */
    public IIcon rainSkippedIcon() {
        return Ionicons.Icon.ion_ios_rainy_outline;
    }

    public IIcon checkMarkIcon() {
        return Ionicons.Icon.ion_checkmark;
    }

    public IIcon cancelIcon() {
        return GoogleMaterial.Icon.gmd_cancel;
    }

    /**
     * Builds a fresh WateringState by testing state cases in a fixed order, so the first match
     * wins: complete, canceled, failed or missed, skipped, watering, either offline state,
     * watering-failing, skipping, then scheduled or pending. A state matching none of these, or a
     * scheduled watering that is certain, not one-off and not skipped, comes back with no icon,
     * title or message assigned here. For example, state scheduled with certainty 0.5 and skipped
     * true shows Pending, because uncertainty is checked before the skip flag.
     */
    public WateringState stateForWatering() {
        WateringState wateringState = new WateringState();

        if ("complete".equalsIgnoreCase(this.state)) {
            wateringState.icon = this.checkMarkIcon();
            wateringState.alertTitle = "Complete";
            wateringState.alertMsg = COMPLETE_MSG;

        } else if (this.isCanceled() ){
            wateringState.icon = cancelIcon();
            wateringState.alertTitle = "Canceled";
            wateringState.alertMsg = CANCELED_MSG;

        } else if (this.isFailedOrMissedState()) {
            wateringState.icon = this.alertCircled();
            wateringState.alertTitle = "Failed";
            wateringState.alertMsg = FAILED_MISSED_MSG;

            if (this.isMissedState()) {
                wateringState.alertTitle = "Missed";
            }

        } else if ("skipped".equalsIgnoreCase(this.state)) {
            wateringState.icon = this.skippedIcon();
            wateringState.alertTitle = "Skipped";
            wateringState.alertMsg = SKIPPED_MSG;

            // The skipped flag must also be true to get the rain or above-target message;
            // otherwise the generic SKIPPED_MSG stays. The above-target case keeps the generic
            // skip icon.
            if (this.isRainSkipped()) { //rain
                wateringState.icon = this.rainSkippedIcon();
                wateringState.alertMsg = R_SKIPPED_MSG;
            } else if (this.isAboveTarget()) { //sufficient
                wateringState.alertMsg = T_SKIPPED_MSG;
            }

        } else if (this.isHappeningWatering()) {  //Watering
            wateringState.icon = this.waterdropIcon();
            wateringState.alertTitle = "Watering";
            wateringState.alertMsg = HAPPENING_MSG;
        } else if (this.isAnyOfflineWatering()) {

            // Both offline states get the same icon and title; only complete-offline swaps in the
            // after-the-fact message.
            wateringState.icon = this.offlineIcon();
            wateringState.alertTitle = "Valve Offline";
            wateringState.alertMsg = W_OFFLINE_MSG;

            if (this.isCompleteOfflineWatering()) {
                wateringState.alertMsg = C_OFFLINE_MSG;
            }
        } else if (this.isFailingWatering()) {
            wateringState.icon = this.alertCircled();
            wateringState.alertTitle = "Paused";
            wateringState.alertMsg = PAUSED_MSG;

        } else if ("skipping".equalsIgnoreCase(this.state)) { //skipping
            // Title and message are always set here, but the icon is set only when the skipped
            // flag is true, so a skipping state with skipped false has no icon assigned.
            wateringState.alertTitle = "Skipping";
            wateringState.alertMsg = SKIPPING_MSG;

            if (this.isRainSkipped()) {
                wateringState.icon = this.rainSkippedIcon();
            } else if (this.isSkipped()) {
                wateringState.icon = this.skippedIcon();
            }

        } else if ("scheduled".equalsIgnoreCase(this.state) || "pending".equalsIgnoreCase(this.state)) {

            // One-off is checked before uncertainty and skipping, so a one-time watering never
            // shows Pending or Will skip.
            if (this.isOneOffWatering()) { //oneoff

                wateringState.icon = this.personIcon();
                wateringState.alertTitle = "One-time watering";
                wateringState.alertMsg = ONE_TIME_MSG;

            } else if (!this.isCertain()) {  //pending
                wateringState.icon = this.uncertainIcon();
                wateringState.alertTitle = "Pending";
                wateringState.alertMsg = PENDING_MSG;
            } else if (this.isSkipped()) {
                wateringState.icon = this.skippedIcon();
                wateringState.alertTitle = "Will skip";
                wateringState.alertMsg = WILL_SKIP_MSG;

                if (this.isRainSkipped()) { //rainskipped
                    wateringState.icon = this.rainSkippedIcon();
                    wateringState.alertMsg = R_WILL_SKIP_MSG;

                } else if (this.isAboveTarget()) { //sufficient
                    wateringState.alertMsg = T_WILL_SKIP_MSG;
                }
            }

        }

        return wateringState;
    }

    /**
     * All state tests are case-insensitive, and a null state matches none of them.
     */
    public boolean isHappeningWatering() {

        return "watering".equalsIgnoreCase(this.state);
    }

    private boolean isCanceled() {

        return "canceled".equalsIgnoreCase(this.state);
    }

    public boolean isFailingWatering() {
        return "watering-failing".equalsIgnoreCase(this.state);
    }


    /**
     * True for either offline state, which lets stateForWatering share one branch before telling
     * the two apart with isCompleteOfflineWatering.
     */
    public boolean isAnyOfflineWatering() {
        return "watering-offline".equalsIgnoreCase(this.state)
               || "complete-offline".equalsIgnoreCase(this
                       .state);
    }
    public boolean isWateringOfflineWatering() {
        return "watering-offline".equalsIgnoreCase(this.state);
    }

    public boolean isCompleteOfflineWatering() {
        return "complete-offline".equalsIgnoreCase(this.state);
    }

    private IIcon offlineIcon() {
        return GoogleMaterial.Icon.gmd_signal_wifi_off;
    }

    public static IIcon uncertainIcon() {
        return Ionicons.Icon.ion_ios_clock_outline;
    }

    public static IIcon personIcon() {
        return GoogleMaterial.Icon.gmd_filter_1;
    }

    public static IIcon waterdropIcon() {
        return Ionicons.Icon.ion_waterdrop;
    }

    public static IIcon skippedIcon() {
        return GoogleMaterial.Icon.gmd_redo;
    }

    public static IIcon alertCircled() {
        return Ionicons.Icon.ion_alert_circled;
    }

    /**
     * Grouped so that stateForWatering can share the icon and message for both states and then
     * check isMissedState only for the title.
     */
    private boolean isFailedOrMissedState() {
        return ("failed".equalsIgnoreCase(this.state)) || "missed".equalsIgnoreCase(this.state);
    }

    private boolean isMissedState() {
        return "missed".equalsIgnoreCase(this.state);
    }

    /**
     * Runs the whole stateForWatering decision and keeps only its icon, so it follows the same
     * order of cases.
     */
    public IIcon iconForWatering() {
        return this.stateForWatering().icon;
    }

    /**
     * Returns the first row for the valve and event type in datetime order. It returns null when
     * there is no such row or the query throws java.sql.SQLException, which is logged with the
     * type and valve id. It always reads through the application-wide context, not one passed in
     * by a caller.
     */
    private static UpcomingWatering getWatering(String valveID, WateringEventType eventType, boolean ascending) {
        UpcomingWatering watering = null;
        try {
            final QueryBuilder<UpcomingWatering, Integer> qBuilder = DatabaseHelper.getInstance(EdynApp.getInstance()).
                    getUpcomingWateringDao().queryBuilder();

            qBuilder.where().eq("valveId", valveID).and().eq("wateringType", eventType.toString());
            qBuilder.orderBy("datetime", ascending);
            watering = qBuilder.queryForFirst();
        } catch (java.sql.SQLException e) {
            Timber.e(e, "Failed to query WateringEvent: %s[%s]", eventType, valveID);
        }
        return watering;
    }

    /**
     * Sorting past waterings descending makes the first row the one with the largest datetime.
     */
    public static UpcomingWatering lastWateringForValve(String valveId) {
        return UpcomingWatering.getWatering(valveId, WateringEventType.kWateringTypePast, false);
    }

    /**
     * Ascending order picks the upcoming watering with the smallest datetime.
     */
    public static UpcomingWatering nextWateringForValve(String valveId) {
        return UpcomingWatering.getWatering(valveId, WateringEventType.kWateringTypeUpcoming, true);
    }

    /**
     * Ascending order means that if several happening rows exist, the earliest one is returned.
     */
    public static UpcomingWatering currentWateringForValve(String valveId) {
        return UpcomingWatering.getWatering(valveId, WateringEventType.kWateringTypeHappening, true);
    }
}
