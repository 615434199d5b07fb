/*
 * Caches the most recent sensor values for one device in an ORMLite table. It holds six readings
 * (humidity, light, moisture, nutrition, temperature and electrical conductivity), each a float
 * paired with a double time. Only those twelve fields come from JSON, under their own names, since
 * id and device are ignored there. The caller sets id and may link a Device, which is stored as
 * its key column.
 */
package com.normefen.apps.edyn.models;

import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LatestReading {

    /**
     * Must be set before insert, since it is neither generated by the database nor read from JSON.
     */
    @DatabaseField(id = true)
    @JsonIgnore
    private String id;

    @DatabaseField
    private float humidity;

    /**
     * The time fields are doubles, so fractional values are kept, unlike the long date in
     * GardenStatusItem.
     */
    @DatabaseField
    private double humidityTime;

    @DatabaseField
    private float light;

    @DatabaseField
    private double lightTime;

    @DatabaseField
    private float moisture;

    @DatabaseField
    private double moistureTime;

    @DatabaseField
    private float nutrition;

    @DatabaseField
    private double nutritionTime;

    @DatabaseField
    private float temperature;

    @DatabaseField
    private double temperatureTime;

    /**
     * Stored separately from nutrition, with its own time in electricalConductivityTime.
     */
    @DatabaseField
    private float electricalConductivity;

    @DatabaseField
    private double electricalConductivityTime;

    /**
     * Nullable foreign reference; without foreignAutoRefresh only the device's id is filled in
     * when a row is read, and its other fields stay empty until refreshed.
     */
    @DatabaseField(foreign = true, canBeNull = true)
    @JsonIgnore
    private Device device;

    public Device getDevice() {
        return device;
    }

    public float getElectricalConductivity() {
        return electricalConductivity;
    }

    public double getElectricalConductivityTime() {
        return electricalConductivityTime;
    }

    public float getHumidity() {
        return humidity;
    }

    public double getHumidityTime() {
        return humidityTime;
    }

    public String getId() {
        return id;
    }

    public float getLight() {
        return light;
    }

    public double getLightTime() {
        return lightTime;
    }

    public float getMoisture() {
        return moisture;
    }

    public double getMoistureTime() {
        return moistureTime;
    }

    public float getNutrition() {
        return nutrition;
    }

    public double getNutritionTime() {
        return nutritionTime;
    }

    public float getTemperature() {
        return temperature;
    }

    public double getTemperatureTime() {
        return temperatureTime;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setElectricalConductivity(float electricalConductivity) {
        this.electricalConductivity = electricalConductivity;
    }

    public void setElectricalConductivityTime(double electricalConductivityTime) {
        this.electricalConductivityTime = electricalConductivityTime;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public void setHumidityTime(double humidityTime) {
        this.humidityTime = humidityTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLight(float light) {
        this.light = light;
    }

    public void setLightTime(double lightTime) {
        this.lightTime = lightTime;
    }

    public void setMoisture(float moisture) {
        this.moisture = moisture;
    }

    public void setMoistureTime(double moistureTime) {
        this.moistureTime = moistureTime;
    }

    public void setNutrition(float nutrition) {
        this.nutrition = nutrition;
    }

    public void setNutritionTime(double nutritionTime) {
        this.nutritionTime = nutritionTime;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setTemperatureTime(double temperatureTime) {
        this.temperatureTime = temperatureTime;
    }

    /**
     * Includes device's own toString, which holds only its id when the device was not refreshed.
     */
    @Override
    public String toString() {
        return "LatestReading [id=" + id + ", humidity=" + humidity
                + ", humidityTime=" + humidityTime + ", light=" + light
                + ", lightTime=" + lightTime + ", moisture=" + moisture
                + ", moistureTime=" + moistureTime + ", nutrition=" + nutrition
                + ", nutritionTime=" + nutritionTime + ", temperature="
                + temperature + ", temperatureTime=" + temperatureTime
                + ", device=" + device + ", electricalConductivity="
                + electricalConductivity + ", electricalConductivityTime="
                + electricalConductivityTime + "]";
    }

}
