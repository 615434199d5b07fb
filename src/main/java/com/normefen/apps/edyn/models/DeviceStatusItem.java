/*
 * A device status entry that is read from JSON with Jackson and kept as a row by ORMLite. Its
 * device foreign field is what ORMLite uses to fill Device.statuses. The device id string is also
 * kept in its own column. All values, including the timestamp, are stored as strings exactly as
 * received.
 */
package com.normefen.apps.edyn.models;

import com.normefen.apps.edyn.common.Log;
import com.j256.ormlite.field.DatabaseField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceStatusItem {
    private static final String TAG = DeviceStatusItem.class.getSimpleName() + " [EDYN] ";

    /**
     * Primary key of the row; unlike the history items, it also has a public setter.
     */
    @DatabaseField(id = true)
    private String id;
    /**
     * Filled from the JSON key "timestamp" and kept as an unparsed String.
     */
    @DatabaseField
    @JsonProperty("timestamp")
    private String date;
    @DatabaseField
    private String status;
    @DatabaseField
    private String summary;
    /**
     * Filled from the JSON key "troubleshooting_url".
     */
    @DatabaseField
    @JsonProperty("troubleshooting_url")
    private String troubleshootingUrl;
    @DatabaseField
    private String type;
    @DatabaseField
    private String deviceId;
    
    /**
     * Not read from JSON; it must be set before saving for the status to appear in its device's
     * statuses collection.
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

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public String getTroubleshootingUrl() {
        return troubleshootingUrl;
    }

    public String getType() {
        return type;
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

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Logs the incoming value at debug level on every call, including null, and then stores it.
     */
    public void setTroubleshootingUrl(String troubleshootingUrl) {
        Log.d(TAG, " this.troubleshootingUrl " + troubleshootingUrl);
        this.troubleshootingUrl = troubleshootingUrl;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

    @Override
    public String toString() {
        return "DeviceStatusItem{" +
                "id='" + id + '\'' +
                ", date='" + date + '\'' +
                ", status='" + status + '\'' +
                ", summary='" + summary + '\'' +
                ", troubleshootingUrl='" + troubleshootingUrl + '\'' +
                ", type='" + type + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", device=" + device +
                '}';
    }

}
