package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.GardenPlant;

public class DeletePlantActivity extends Activity {

    private GardenPlant mGardenPlant;


    public void deletePlant(Context context) {

        // The dialog cannot be cancelled, so only its buttons close it, and both finish the
        // activity. YES deletes the plant first.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        alertDialog.setTitle(R.string.plant_delete)
                .setMessage(R.string.plant_delete_confirmation)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.getInstance().deletePlant(mGardenPlant.getPlantId());
                        finish();
                    }
                })
                .setNeutralButton(R.string.CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void handleBack(View v) {

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_plant);

        // Intent garden plant id
        Intent intent = getIntent();
        // The plant is looked up by the id in the "gardenPlantId" extra.
        mGardenPlant =  GardenPlant.getGardenPlant(intent.getStringExtra("gardenPlantId"), this);
        // The confirmation appears immediately; the layout only sits behind it.
        deletePlant(this);
    }

}
