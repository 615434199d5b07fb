/*
 * Writes garden and plant changes to the Firebase tree under the base reference from
 * FirebaseManager, and holds a garden metadata map that screens share through the instance
 * returned by getInstance. Plant writes go under gardens/<garden id>/plants/<plant id> of the
 * default garden and are skipped when there is no default garden. Garden metadata goes under
 * gardens-meta/<garden id> through updateValues. The writes are asynchronous: addPlant only logs
 * their outcome, addRating and deletePlant pass no listener, and updateGardenMeta hands the
 * caller's listener through.
 */
package com.normefen.apps.edyn.firebase;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateManager {

    private final static String TAG = UpdateManager.class.getSimpleName() + " [EDYN] ";

    /**
     * Created on the first getInstance call and returned by every later one, so the gardenMetaData
     * map on it is the one shared between screens.
     */
    private static UpdateManager sUpdateManager = null;

    // garden metadata shared between screens
    public Map<String, Object> gardenMetaData = new HashMap<String, Object>();

    public UpdateManager() {
    }

    public static UpdateManager getInstance() {
        if(sUpdateManager == null) sUpdateManager = new UpdateManager();
        return sUpdateManager;
    }

    /**
     * Merges addedPlant's keys into the plant node and leaves its other children in place, then
     * replaces the plant's milestones child with addedMileStone as a whole. For default garden g1
     * and plant p7 the node is gardens/g1/plants/p7 and the milestones go to
     * gardens/g1/plants/p7/milestones. Both writes start at once without waiting for each other.
     */
    public void addPlant(Map<String, Object> addedPlant, Map<String, Object> addedMileStone, String plantID)
    {
        // Without a default garden nothing is logged or written.
        Garden defaultGarden = Garden.getDefaultGarden(EdynApp.getInstance());
        if (defaultGarden != null) {
           String gardenID = defaultGarden.getGid();
           Log.d(TAG, " [addPlant]  for [Garden ID] " + gardenID + " [plant ID] " + plantID);
           logValues(addedPlant);
           logValues(addedMileStone);
           String plantNode = "gardens/" + gardenID + "/plants/" + plantID;
           Firebase thePlantNodeRef=FirebaseManager.getInstance().getBaseFirebase().child(plantNode);
           thePlantNodeRef.updateChildren(addedPlant, new Firebase.CompletionListener() {
               @Override
               public void onComplete(FirebaseError error, Firebase firebase) {
                   Log.d(TAG, error == null ? "Plant updated OK " : "Plant not updated");
               }
           });
           thePlantNodeRef.child("milestones").setValue(addedMileStone, new Firebase.CompletionListener() {
               @Override
               public void onComplete(FirebaseError error, Firebase firebase) {
                   Log.d(TAG, error == null ? "Plant milestones updated - OK " : "Plant milestones not updated");
               }
           });
        }
    }

    /**
     * Merges the rating keys into the same plant node that addPlant writes, so the other plant
     * fields stay; with no completion listener a failed write goes unreported.
     */
    public void addRating(Map<String, Object> addedRating, String plantID)
    {
        Garden defaultGarden = Garden.getDefaultGarden(EdynApp.getInstance());
        if (defaultGarden != null) {
            String gardenID = defaultGarden.getGid();
            Log.d(TAG, " [addRating] for " + gardenID);
            FirebaseManager.getInstance().getBaseFirebase().child("gardens/" + gardenID).child("plants/" + plantID).updateChildren(addedRating);
        }
    }

    /**
     * Removes the whole plant node, including the milestones that addPlant stored under it.
     */
    public void deletePlant(String plantID)
    {
        Garden defaultGarden = Garden.getDefaultGarden(EdynApp.getInstance());
        if (defaultGarden != null) {
            String gardenID = defaultGarden.getGid();
            Log.d(TAG, " [delete]  for " + gardenID + " [plant ID] " + plantID);
            String plantNode = "gardens/" + gardenID + "/plants/" + plantID;
            FirebaseManager.getInstance().getBaseFirebase().child(plantNode).removeValue();
        }
    }

    public void updateGardenMeta( String gardenId, Map<String, Object> gardenMeta,  Firebase.CompletionListener  theCompletion) {
        Log.d(TAG, " [updateGardenMetaData] for " + gardenId);
        updateValues("gardens-meta/" + gardenId, gardenMeta, theCompletion);
    }

    // out put para and value pairs for debuging purposes
    private void logValues (Map<String, Object> theValues){
        // Logs one line per entry, in the map's iteration order.
        Iterator it = theValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Log.d(TAG, " [Key] : " + entry.getKey() + " [Value] : " + entry.getValue());
        }
    }

    // generic update values
    public void updateValues (String theParent, Map<String, Object> theValues, Firebase.CompletionListener  theCompletion)
    {
        logValues(theValues);
        // With no base reference the values are still logged, but nothing is written and
        // theCompletion is never called.
        if (FirebaseManager.getInstance().getBaseFirebase() != null) {
            Firebase path = FirebaseManager.getInstance().getBaseFirebase().child(theParent);
            path.updateChildren(theValues, theCompletion);
        }
    }

    /**
     * Empties the shared metadata, including the garden id that ConnectDeviceFragment stores under
     * the key id.
     */
    public void reset() {
        gardenMetaData.clear();

    }

}
