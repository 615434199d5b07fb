/*
 * Describes a catalog plant stored in an ORMLite table keyed by mPID and read from JSON. Two
 * static helpers query the DAO obtained through DatabaseHelper, one for a list of ids and one for
 * a single id, and both log and swallow SQL errors. The type field is not persisted. It marks an
 * instance as a list item or as a section header built with the two-argument constructor, whose
 * name then holds the section label.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;
import android.database.SQLException;

import com.normefen.apps.edyn.common.DatabaseHelper;
import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import timber.log.Timber;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Plant {

    /**
     * Markers for the type field; ITEM is the default for every instance.
     */
    public static final int SECTION = 0;
    public static final int ITEM = 1;


    /**
     * Each enum lists UNSELECTED first as its no-choice value; neither enum is used within this
     * class.
     */
    public enum STARTING_DATE {
        UNSELECTED,
        NOW,
        SPECIFIC_DATE,
    }
    public enum PLANT_STAGE {
        UNSELECTED,
        FROM_SEED,
        STARTER,
    }

    /**
     * Builds WHERE mPID IN (plantIds) and returns the matching rows; ids with no row are simply
     * absent, and null is returned when either SQL exception is thrown, so callers must check for
     * null as well as for an empty list.
     */
    public static List<Plant> findPlantsWithIds(Context context, List<String> plantIds) {
        try {
            return DatabaseHelper.getInstance(context).getPlantDao()
                    .queryBuilder().where().in("mPID", plantIds).query();
        } catch (SQLException e) {
            Timber.e(e, "");
        } catch (java.sql.SQLException e) {
            Timber.e(e, "");
        }
        return null;
    }

    /**
     * Same pattern for a single id: the first matching row, or null on a miss or a logged SQL
     * error.
     */
    public static Plant getPlant(String id, Context context) {
        Plant plant = null;

        try {
            List<Plant> items = DatabaseHelper.getInstance(context).getPlantDao().queryForEq("mPID", id);
            if (!items.isEmpty()) {
                plant = items.get(0);
            }
        } catch (SQLException e) {
            Timber.e(e, "");
        } catch (java.sql.SQLException e) {
            Timber.e(e, "");
        }
        return plant;
    }

    /**
     * Primary key; both queries above refer to it by the column name "mPID", which follows this
     * field name.
     */
    @DatabaseField(id = true)
    private String mPID;

    @DatabaseField
    @JsonProperty("popular")
    private String mPopular;

    /**
     * A boolean, while popular is kept as a String.
     */
    @DatabaseField
    @JsonProperty("recommended")
    private boolean mRecommended;

    @DatabaseField
    @JsonProperty("botanical_name")
    private String mBotanicalName;

    @DatabaseField
    @JsonProperty("category")
    private String mCategory;

    @DatabaseField
    @JsonProperty("difficulty")
    private int mDifficulty;

    @DatabaseField
    @JsonProperty("image_url")
    private String mImageUrl;

    /**
     * Bound from the JSON key "mName", not "name".
     */
    @DatabaseField
    @JsonProperty("mName")
    private String mName;

    @DatabaseField
    @JsonProperty("updated_at")
    private long mUpdatedAt;

    @DatabaseField
    @JsonProperty("soil_type")
    private String mSoilType;

    @DatabaseField
    @JsonProperty("rating")
    private int mRating;

    @DatabaseField
    private String popularOrRecommended;

    private int type = ITEM;

    public Plant() {
        //no-op
    }

    /**
     * Builds a section header: the label goes into mName and all other fields keep their defaults;
     * pass SECTION so the type tells it apart from plant rows.
     */
    public Plant(String section, int type) {
        this.mName = section;
        this.type = type;
    }

    public String getBotanicalName() {
        return mBotanicalName;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getDifficulty() {
        return mDifficulty;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getName() {
        return mName;
    }

    public String getPID() {
        return mPID;
    }

    public String getPopular() {
        return mPopular;
    }

    public String getPopularOrRecommended() {
        return popularOrRecommended;
    }

    public int getRating() {
        return mRating;
    }

    public String getSoilType() {
        return mSoilType;
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public boolean isRecommended() {
        return mRecommended;
    }

    public void setBotanicalName(String botanicalName) {
        this.mBotanicalName = botanicalName;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public void setDifficulty(int mDifficulty) {
        this.mDifficulty = mDifficulty;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPID(String PID) {
        this.mPID = PID;
    }

    public void setPopular(String popular) {
        this.mPopular = popular;
    }

    public void setPopularOrRecommended(String popularOrRecommended) {
        this.popularOrRecommended = popularOrRecommended;
    }

    public void setRating(int rating) {
        this.mRating = rating;
    }

    public void setRecommended(boolean recommended) {
        this.mRecommended = recommended;
    }

    public void setSoilType(String soilType) {
        this.mSoilType = soilType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdatedAt(long updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

    @Override
    public String toString() {
        return "Plant{" +
                "mPID='" + mPID + '\'' +
                ", mPopular='" + mPopular + '\'' +
                ", mRecommended=" + mRecommended +
                ", mBotanicalName='" + mBotanicalName + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mDifficulty=" + mDifficulty +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mName='" + mName + '\'' +
                ", mUpdatedAt=" + mUpdatedAt +
                ", mSoilType='" + mSoilType + '\'' +
                ", mRating=" + mRating +
                ", popularOrRecommended='" + popularOrRecommended + '\'' +
                ", type=" + type +
                '}';
    }
}
