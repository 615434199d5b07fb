/*
 * Stores one raw value set, made of ideal, str and value, under a database-generated integer key.
 * The fields are bound from JSON by name, while the key and the back-reference are ignored there.
 * GardenStatusItem points at rows of this table for both its current and its 24-hour mean values.
 */
package com.normefen.apps.edyn.models;

import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GardenStatusItemCurRaw {

    /**
     * Explicit column name for the reference to the owning status item.
     */
    final private static String GardenStatusItem_ID_FIELD_NAME = "gardenStatusItem_id";

    /**
     * Assigned by the database on insert and written back by ORMLite; it stays 0 on an object that
     * was never saved.
     */
    @DatabaseField(generatedId = true)
    @JsonIgnore
    private int id;

    @DatabaseField
    private float ideal;

    @DatabaseField
    private String str;

    @DatabaseField
    private float value;

    /**
     * Nullable back-reference, since canBeNull is left at its default; only the item's key is
     * stored.
     */
    @DatabaseField(columnName = GardenStatusItem_ID_FIELD_NAME, foreign = true)
    @JsonIgnore
    private GardenStatusItem gardenStatusItem;

    public float getIdeal() {
        return ideal;
    }

    public void setIdeal(float ideal) {
        this.ideal = ideal;
    }

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public GardenStatusItem getGardenStatusItem() {
        return gardenStatusItem;
    }

    public void setGardenStatusItem(GardenStatusItem gardenStatusItem) {
        this.gardenStatusItem = gardenStatusItem;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "GardenStatusItemCurRaw [id=" + id + ", ideal=" + ideal + ", str="
                + str + ", value=" + value + "]";
    }


}
