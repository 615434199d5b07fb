/*
 * Holds one status reading for a garden metric, stored by ORMLite and read from JSON. Its key is
 * not sent in JSON; because the id column uses getter and setter, ORMLite stores getId(), the
 * metric joined to gardenId, so a garden keeps one row per metric. The current and 24-hour mean
 * raw values are GardenStatusItemCurRaw rows that are loaded along with the item.
 */
package com.normefen.apps.edyn.models;

import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GardenStatusItem {

    /**
     * useGetSet makes ORMLite read the key through getId rather than this field, so metric and
     * gardenId must both be set before saving.
     */
    @DatabaseField(id = true, useGetSet = true)
    @JsonIgnore
    private String id;

    /**
     * Bound from the JSON key "timestamp", unlike the field name.
     */
    @DatabaseField
    @JsonProperty("timestamp")
    private long date;

    @DatabaseField
    private float value;

    @DatabaseField
    @JsonProperty("status_type")
    private String status;

    @DatabaseField
    @JsonProperty("status_short")
    private String summary;

    @DatabaseField
    private String level;

    @DatabaseField
    private String gardenId;

    @DatabaseField
    private String metric;

    /**
     * foreignAutoRefresh makes ORMLite load the full raw row when this item is read; both raw
     * references may be null and share one table.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    @JsonProperty("cur_raw")
    private GardenStatusItemCurRaw curRaw;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = true)
    @JsonProperty("mean_24h_raw")
    private GardenStatusItemCurRaw mean24hRaw;

    /**
     * NOT NULL in the table but ignored in JSON, so the caller must attach the garden before
     * inserting.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    @JsonIgnore
    private Garden garden;

    public GardenStatusItemCurRaw getCurRaw() {
        return curRaw;
    }

    public long getDate() {
        return date;
    }

    public Garden getGarden() {
        return garden;
    }

    public String getGardenId() {
        return gardenId;
    }

    /**
     * Plain concatenation with no separator, e.g. metric "light" and gardenId "g1" give "lightg1";
     * a null part becomes the text "null".
     */
    public String getId() {
        return metric + gardenId;
    }

    public String getLevel() {
        return level;
    }

    public GardenStatusItemCurRaw getMean24hRaw() {
        return mean24hRaw;
    }

    public String getMetric() {
        return metric;
    }

    public String getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public float getValue() {
        return value;
    }

    public void setCurRaw(GardenStatusItemCurRaw curRaw) {
        this.curRaw = curRaw;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setGarden(Garden garden) {
        this.garden = garden;
    }

    public void setGardenId(String gardenId) {
        this.gardenId = gardenId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setMean24hRaw(GardenStatusItemCurRaw mean24hRaw) {
        this.mean24hRaw = mean24hRaw;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GardenStatusItem [id=" + id + ", date=" + date + ", value="
                + value + ", status=" + status + ", summary=" + summary
                + ", level=" + level + ", gardenId=" + gardenId + ", metric="
                + metric + ", curRaw=" + curRaw + ", mean24hRaw=" + mean24hRaw
                + "]";
    }


}
