/*
 * Holds the single stored user's profile and credentials as an ORMLite row keyed by uid, readable
 * from JSON by Jackson with snake_case keys and by Gson through Expose. Static helpers load, save
 * and wipe the user table through the DatabaseHelper singleton, logging and swallowing SQL errors
 * so callers only see null or no effect. updateWithUser merges a partial user into this one
 * without overwriting fields the other leaves unset. toString masks the token and password values.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;
import android.database.SQLException;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.common.Log;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private static final String TAG = User.class.getSimpleName() + " [USER_EDYN] ";

    @Expose
    @DatabaseField
    @JsonProperty("about_me")
    private String about;

    @Expose
    @DatabaseField
    private String accessToken;

    @Expose
    @DatabaseField
    @JsonProperty("avatar_url")
    private String avatarUrl;

    @Expose
    @DatabaseField
    @JsonProperty("created_at")
    private String createdAt;

    @Expose
    @DatabaseField
    @JsonProperty("firebase_token")
    private String firebaseAuthToken;

    /**
     * Lazy ORMLite collection of gardens pointing at this user; iterating it runs a query. It is
     * excluded from both Gson and Jackson, so parsed users never carry gardens.
     */
    @Expose(serialize = false, deserialize = false)
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    private ForeignCollection<Garden> gardens;

    @Expose
    @DatabaseField
    private String location;

    @Expose
    @DatabaseField
    private String name;

    @Expose
    @DatabaseField
    private String phone;

    @Expose
    @DatabaseField(id = true)
    private String uid;

    /**
     * -1 marks an unknown value; updateWithUser treats it as not provided and keeps the current
     * number.
     */
    @Expose
    @DatabaseField
    @JsonProperty("years_experience")
    private int years  = -1;

    @Expose
    @DatabaseField
    private String email;

    @Expose
    @DatabaseField
    private String password;

    /**
     * A delete builder with no where clause removes every user row. Errors are logged and ignored,
     * so the table may still hold rows afterwards.
     */
    public static void clearTable() {
        Log.d(TAG, " [clear table] ");
        try {
            DeleteBuilder<User, Integer> deleteBuilder = DatabaseHelper.getInstance(EdynApp.getInstance()).getUserDao()
                    .deleteBuilder();
            deleteBuilder.delete();

        } catch (SQLException e) {
            Log.e(TAG, "", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Expects at most one row: with two or more, the JUnit assertion throws AssertionFailedError,
     * which the SQLException handlers here do not catch. Returns null when the table is empty or
     * the query fails.
     */
    public static User currentUser(Context context) {
        User user = null;
        try {
            List<User> users = DatabaseHelper.getInstance(context).getUserDao().queryForAll();
            Assert.assertFalse("There is more than one User object in the database, size=" + users.size(), users.size() > 1);
            if (!users.isEmpty()) {
                user = users.get(0);
            }
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "", e);
        }
        if (user != null) {
            Log.d(TAG, " current user " + user.getUid() + " " + user.getEmail());
        }
        return user;
    }

    /**
     * Inserts or updates the row whose uid matches; user must be non-null because its uid is
     * logged first. Failures are only logged.
     */
    public static void save(User user) {
        Log.d(TAG, " [save] " + user.getUid());
        try {
            DatabaseHelper.getInstance(EdynApp.getInstance()).getUserDao().createOrUpdate(user);
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "", e);
        }
    }

    public User() {
    }

    /**
     * Sets only email and password; uid stays null and years stays -1.
     */
    public User(String email, String password) {
        Log.d(TAG, " [email] " + email);
        this.email = email;
        this.password = password;
    }

    public String getAbout() {
        return this.about;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public String getEmail() {
        return this.email;
    }

    public String getFirebaseAuthToken() {
        return this.firebaseAuthToken;
    }

    /**
     * Returns the lazy collection itself, which is null unless ORMLite or setGardens has filled
     * it.
     */
    public Collection<Garden> getGardens() {
        return this.gardens;
    }

    public String getLocation() {
        return this.location;
    }

    public String getName() {
        return this.name;
    }

    public String getPassword() {
        return this.password;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getUid() {
        return this.uid;
    }

    public int getYears() {
        return this.years;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirebaseAuthToken(String firebaseAuthToken) {
        this.firebaseAuthToken = firebaseAuthToken;
    }

    public void setGardens(ForeignCollection<Garden> gardens) {
        this.gardens = gardens;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setYears(int years) {
        this.years = years;
    }

    @Override
    public String toString() {
        // Leaves out gardens, so printing a user never walks the lazy collection.
        return "User{"
               + "uid='" + this.uid + '\''
               + ", accessToken='" + mask(this.accessToken) + '\''
               + ", avatarUrl='" + this.avatarUrl + '\''
               + ", createdAt='" + this.createdAt + '\''
               + ", firebaseAuthToken='" + mask(this.firebaseAuthToken) + '\''
               + ", email='" + this.email + '\''
               + ", name='" + this.name + '\''
               + ", password='" + mask(this.password) + '\''
               + ", about='" + this.about + '\''
               + ", location='" + this.location + '\''
               + ", phone='" + this.phone + '\''
               + ", years=" + this.years
               + '}';
    }

    /**
     * Any non-null value becomes the same fixed mask and null stays null, so the output shows
     * whether a secret is set but not its content or length.
     */
    private static String mask(String value) {
        return value == null ? null : "****";
    }

    /**
     * Copies each field of theUser that is set, meaning non-null for strings and not -1 for years,
     * and keeps this object's value otherwise. uid and gardens are never copied, and a null
     * theUser changes nothing. Because null means absent, this merge can never clear a field. For
     * example, if this user has name A and location B and theUser has name C and location null,
     * the result has name C and location B.
     */
    public void updateWithUser(User theUser) {
        if (theUser != null) {
            if (theUser.getAccessToken() != null) {
                this.accessToken = theUser.getAccessToken();
            }
            if (theUser.getAvatarUrl() != null) {
                this.avatarUrl = theUser.getAvatarUrl();
            }
            if (theUser.getCreatedAt() != null) {
                this.createdAt = theUser.getCreatedAt();
            }
            if (theUser.getFirebaseAuthToken() != null) {
                this.firebaseAuthToken = theUser.getFirebaseAuthToken();
            }
            if (theUser.getEmail() != null) {
                this.email = theUser.getEmail();
            }
            if (theUser.getName() != null) {
                this.name = theUser.getName();
            }
            if (theUser.getPassword() != null) {
                this.password = theUser.getPassword();
            }
            if (theUser.getAbout() != null) {
                this.about = theUser.getAbout();
            }
            if (theUser.getLocation() != null) {
                this.location = theUser.getLocation();
            }
            if (theUser.getPhone() != null) {
                this.phone = theUser.getPhone();
            }
            if (theUser.getYears() != -1) {
                this.years = theUser.getYears();
            }
        }
    }
}
