/*
 * Shows one step of the valve setup walkthrough, and its whole content comes from integer
 * arguments. newInstance packs the layout, title, subtitle, image, action text, legend and
 * visibility flags into the arguments bundle. onCreateView reads them back to fill and size the
 * views and set the step's progress. blinkMoveNextStep lets the flow move on from this step
 * without any condition.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.IMoveToNextStep;

public class ValveBlinkUpStepsFragment extends WalkThroughFragment implements IMoveToNextStep {

    /**
     * Every screen detail is passed as an id or flag, so the same class renders every step. A
     * value of 0 means no subtitle or legend, and 1 hides the back or close button.
     */
    public static Fragment newInstance (int titleId, int subTitleId, int imgId, int actionId, int position, int count, int layoutId, int legendId, int hideBack, int hideAbort, int imgScaleType) {
        ValveBlinkUpStepsFragment fragment = new ValveBlinkUpStepsFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("subTitleId", subTitleId);
        args.putInt("imgId", imgId);
        args.putInt("actionId", actionId);
        args.putInt("position", position);
        args.putInt("count", count);
        args.putInt("layoutId", layoutId);
        args.putInt("legendId", legendId);
        args.putInt("hideBack", hideBack);
        args.putInt("hideAbort", hideAbort);
        args.putInt("imgScaleType", imgScaleType);
        fragment.setArguments(args);
        return fragment;
    }

    public ValveBlinkUpStepsFragment() { }

    @Override
    public boolean blinkMoveNextStep() {
        // The answer is fixed: moving to the next step is always allowed.
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keys missing from the bundle read as 0, which keeps both buttons visible and drops the
        // subtitle. The bundle itself must come from newInstance, because null arguments fail
        // here.
        Bundle args = getArguments();
        View rootView = inflater.inflate(args.getInt("layoutId"), container, false);
        TextView titleV = (TextView) rootView.findViewById(R.id.titleV);
        TextView subTitleV = (TextView) rootView.findViewById(R.id.subTitleV);
        TextView legendV = (TextView) rootView.findViewById(R.id.legendV);
        ImageView imageV = (ImageView) rootView.findViewById(R.id.imageV);
        Button actionButton = (Button) rootView.findViewById(R.id.actionButV);
        // Only legendV is checked for null below, so the layout must provide the title, subtitle,
        // image, action, back and progress views.
        Button backButV = (Button) rootView.findViewById(R.id.backButV);

        if (args.getInt("hideBack") == 1) {
            backButV.setVisibility(View.INVISIBLE);
        }

        if (args.getInt("hideAbort") == 1) {
            // closeButV is looked up only when abort is hidden, so a layout without it works when
            // hideAbort is not 1.
            rootView.findViewById(R.id.closeButV).setVisibility(View.INVISIBLE);
        }

        titleV.setText(args.getInt("titleId"));
        if(args.getInt("subTitleId") != 0) {
            subTitleV.setText(args.getInt("subTitleId"));
        } else {
           subTitleV.setVisibility(View.GONE);
        }
        imageV.setImageResource(args.getInt("imgId"));
        // The scale type comes in as an enum ordinal. For CENTER_INSIDE only the size changes, to
        // 233 by 228 as converted by Util.applyDimension. The ScaleType itself is not set in this
        // method.
        if (ImageView.ScaleType.CENTER_INSIDE.ordinal() == args.getInt("imgScaleType")) {
            RelativeLayout.LayoutParams imageVParams = (RelativeLayout.LayoutParams) imageV.getLayoutParams();
            imageVParams.width = Util.applyDimension(233, getResources());
            imageVParams.height = Util.applyDimension(228, getResources());
            imageV.setLayoutParams(imageVParams);
        }

        actionButton.setText(args.getInt("actionId"));
        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progressBarV);
        // Integer progress through the walkthrough, counting this step. Position 2 of 5 gives (3 *
        // 100) / 5 = 60, and the last step, position count - 1, gives 100. A count of 0 throws on
        // division.
        pb.setProgress( ((args.getInt("position") + 1) * 100 ) / args.getInt("count"));

        // Some step layouts have no legend view, and a legendId of 0 leaves any default text in
        // place.
        if(legendV != null && args.getInt("legendId") != 0) {
            legendV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
            legendV.setText(args.getInt("legendId"));
        }
        titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        subTitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        actionButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        backButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
