/*
 * Holds one milestone of a garden plant as a row mapped by ORMLite and an object read from JSON by
 * Jackson, keyed by the mid string. JSON input fills the scalar fields and skips unknown keys. The
 * owning GardenPlant is never read from JSON, so it must be attached with setGardenPlant before
 * the row is written, because its column is declared non-nullable.
 */
package com.normefen.apps.edyn.models;

import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON keys are dropped instead of failing deserialization, so extra fields in the input
 * don't break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlantMilestone {
    private static final String TAG = PlantMilestone.class.getSimpleName() + " [EDYN] ";

    @DatabaseField
    private String data;

    /**
     * Stored as a foreign key to the GardenPlant table; by ORMLite default a loaded milestone gets
     * a GardenPlant holding only its id. JsonIgnore keeps it out of both reading and writing JSON.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    @JsonIgnore
    private GardenPlant gardenPlant;

    /**
     * Stored as given; this class does no checking of its range or uniqueness.
     */
    @DatabaseField
    private int index;

    // unique milestone identifier
    @DatabaseField(id = true)
    private String mid;

    @DatabaseField
    private String notes;

    @DatabaseField
    private boolean reached;

    @DatabaseField
    private String summary;

    @DatabaseField
    private String title;

    @DatabaseField
    private String type;

    public PlantMilestone() {
    }

    /**
     * Sets every scalar field but not gardenPlant, which stays null until setGardenPlant is
     * called.
     */
    public PlantMilestone(String data, int index, String mid, String notes, boolean reached, String summary, String title, String type) {
        super();
        this.data = data;
        this.index = index;
        this.mid = mid;
        this.notes = notes;
        this.reached = reached;
        this.summary = summary;
        this.title = title;
        this.type = type;
    }

    public String getData() {
        return this.data;
    }

    public GardenPlant getGardenPlant() {
        return this.gardenPlant;
    }

    public int getIndex() {
        return this.index;
    }

    public String getMid() {
        return this.mid;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    public boolean isReached() {
        return this.reached;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGardenPlant(GardenPlant gardenPlant) {
        this.gardenPlant = gardenPlant;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setReached(boolean reached) {
        this.reached = reached;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Includes gardenPlant through its own toString, so this output depends on GardenPlant's
        // implementation.
        return "PlantMilestone{"
               + "data='" + this.data + '\''
               + ", index=" + this.index
               + ", mid='" + this.mid + '\''
               + ", notes='" + this.notes + '\''
               + ", reached=" + this.reached
               + ", summary='" + this.summary + '\''
               + ", title='" + this.title + '\''
               + ", type='" + this.type + '\''
               + ", gardenPlant=" + this.gardenPlant
               + '}';
    }
}
