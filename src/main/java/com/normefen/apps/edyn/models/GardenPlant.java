/*
 * Maps a plant placed in a garden to an ORMLite table row and to a Jackson JSON object, keyed by
 * plantId. The static lookup asks the DAO from the DatabaseHelper singleton for the row with a
 * given plantId. The constructor gets an empty lazy milestone collection from the same DAO, so
 * instances built by Jackson also have one. currentMilestone copies those milestones into a list
 * sorted by index and picks the first one not reached, falling back to the last.
 */
package com.normefen.apps.edyn.models;

import android.content.Context;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GardenPlant {

    /**
     * Returns the first row whose plantId column equals id, or null when no row matches or either
     * SQL exception type is thrown; errors are only logged, so a null result does not tell a miss
     * from a failure.
     */
    public static GardenPlant getGardenPlant(String id, Context context) {
        GardenPlant gardenPlant = null;

        try {
            // The column name defaults to the field name, so renaming the plantId field breaks
            // this string-based query.
            List<GardenPlant> items = DatabaseHelper.getInstance(context).getGardenPlantDao().queryForEq("plantId", id);
            if (!items.isEmpty()) {
                gardenPlant = items.get(0);
            }
        } catch (android.database.SQLException e) {
            Timber.e(e, "");
        } catch (java.sql.SQLException e) {
            Timber.e(e, "");
        }
        return gardenPlant;
    }

    /**
     * Primary key of the table, read from the JSON key "id"; getGardenPlant looks rows up by it.
     */
    @DatabaseField(id = true)
    @JsonProperty("id")
    private String plantId;

    @DatabaseField
    private String name;

    @DatabaseField
    @JsonProperty("added_at")
    private float addedAt;

    @DatabaseField
    @JsonProperty("starting_at")
    private float startingAt;

    @DatabaseField
    @JsonProperty("from_seed")
    private float fromSeed;

    @DatabaseField
    @JsonProperty("image_url")
    private String imageUrl;

    @DatabaseField
    @JsonProperty("in_container")
    private String inContainer;

    @DatabaseField
    private String gardenId;

    /**
     * Stored as the garden's id column; canBeNull = false adds a NOT NULL constraint, and since
     * the field is ignored in JSON, callers must set it before inserting or the insert fails.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    @JsonIgnore
    private Garden garden;

    /**
     * Lazy collection of milestone rows that point back to this plant; with eager = false, items
     * are read from the database as the collection is iterated.
     */
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    private ForeignCollection<PlantMilestone> milestones;


    /**
     * Uses the application instance rather than a passed context, so objects built by Jackson's
     * no-arg path also get a collection; if either SQL exception is thrown, milestones stays null,
     * which sortedMilestones tolerates.
     */
    public GardenPlant() {
        try {
            milestones = DatabaseHelper.getInstance(EdynApp.getInstance()).getGardenPlantDao().getEmptyForeignCollection("milestones");

        } catch (android.database.SQLException e) {
            Timber.e(e, "");
        } catch (java.sql.SQLException e) {
            Timber.e(e, "");
        }
    }

    /**
     * Returns the lowest-index milestone not yet reached, else the highest-index one, and null
     * only when there are none. Example: indices 0, 1, 2 with 0 and 1 reached gives 2; with all
     * three reached it also gives 2.
     */
    public PlantMilestone currentMilestone() {
        PlantMilestone milestone = null;

        List<PlantMilestone> sorted = sortedMilestones();
        for (PlantMilestone m : sorted) {
            if (!m.isReached()) {
                milestone = m;
                break;
            }
        }

        if (milestone == null && !sorted.isEmpty()) {
            milestone = sorted.get(sorted.size() - 1);
        }
        return milestone;
    }

    /**
     * Copies the lazy collection into a list so it can be sorted ascending by getIndex; returns an
     * empty list when milestones is null.
     */
    private List<PlantMilestone> sortedMilestones() {
        List<PlantMilestone> sorted = new ArrayList<PlantMilestone>();
        ForeignCollection<PlantMilestone> milestones = getMilestones();
        if (milestones != null) sorted.addAll(milestones);
        Collections.sort(sorted, new Comparator<PlantMilestone>() {
            @Override
            public int compare(PlantMilestone lhs, PlantMilestone rhs) {
                // The index is boxed so Integer.compareTo orders it, with no subtraction that
                // could overflow.
                Integer lhsInt = lhs.getIndex();
                return lhsInt.compareTo(rhs.getIndex());
            }
        });
        return sorted;
    }

    public float getAddedAt() {
        return addedAt;
    }

    public float getFromSeed() {
        return fromSeed;
    }

    public Garden getGarden() {
        return garden;
    }

    public String getGardenId() {
        return gardenId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getInContainer() {
        return inContainer;
    }

    public ForeignCollection<PlantMilestone> getMilestones() {
        return milestones;
    }

    public String getName() {
        return name;
    }

    public String getPlantId() {
        return plantId;
    }

    public float getStartingAt() {
        return startingAt;
    }

    public void setAddedAt(float addedAt) {
        this.addedAt = addedAt;
    }

    public void setFromSeed(float fromSeed) {
        this.fromSeed = fromSeed;
    }

    public void setGarden(Garden garden) {
        this.garden = garden;
    }

    public void setGardenId(String gardenId) {
        this.gardenId = gardenId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInContainer(String inContainer) {
        this.inContainer = inContainer;
    }

    public void setMilestones(ForeignCollection<PlantMilestone> milestones) {
        this.milestones = milestones;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlantId(String plantId) {
        this.plantId = plantId;
    }

    public void setStartingAt(float startingAt) {
        this.startingAt = startingAt;
    }

    @Override
    public String toString() {
        return "GardenPlant{" +
                "addedAt=" + addedAt +
                ", startingAt=" + startingAt +
                ", fromSeed=" + fromSeed +
                ", plantId='" + plantId + '\'' +
                ", name='" + name + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", inContainer='" + inContainer + '\'' +
                ", gardenId='" + gardenId + '\'' +
                ", garden=" + garden +
                ", milestones=" + milestones +
                '}';
    }
}
