/*
 * One history entry for a device, filled from JSON and kept as a row by ORMLite. The device
 * foreign field is what ORMLite uses to place the row in Device.historyItems. The device id string
 * is also kept in its own plain deviceId column.
 */
package com.normefen.apps.edyn.models;

import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceHistoryItem {

    private static final String TAG = DeviceHistoryItem.class.getSimpleName() + " [EDYN] ";

    /**
     * Primary key, set from the JSON "id" key. There is no setter, so only Jackson or ORMLite fill
     * it, through the field.
     */
    @DatabaseField(id = true)
    @JsonProperty("id")
    private String id;
    @DatabaseField
    private String date;
    @DatabaseField
    private String hid;
    @DatabaseField
    private String message;
    @DatabaseField
    private String deviceId;
    /**
     * Never read from JSON. It must be set before the item is saved, or the item will not appear
     * in the device's lazy historyItems collection.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    @JsonIgnore
    private Device device;

    public String getDate() {
        return date;
    }

    public Device getDevice() {
        return device;
    }

    public String getHid() {
        return hid;
    }

    public String getMessage() {
        return message;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "DeviceHistoryItem{" +
                "id='" + id + '\'' +
                ", date='" + date + '\'' +
                ", hid='" + hid + '\'' +
                ", message='" + message + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", device=" + device +
                '}';
    }
}
