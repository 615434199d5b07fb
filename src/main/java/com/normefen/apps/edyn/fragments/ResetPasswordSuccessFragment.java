/*
 * Shows the screen that confirms a reset request was accepted. It sets fonts on the title and two
 * message views, and colours the tail of the second message. Once the activity exists, it also
 * hides the activity's back button.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;

public class ResetPasswordSuccessFragment extends Fragment {

    public static Fragment newInstance() {
        ResetPasswordSuccessFragment fragment = new ResetPasswordSuccessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ResetPasswordSuccessFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity's layout must contain backButV. INVISIBLE keeps the space the
        // button takes up.
        getActivity().findViewById(R.id.backButV).setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reset_pwd_success, container, false);
        TextView titleV = (TextView) rootView.findViewById(R.id.titleV);
        TextView desc1V = (TextView) rootView.findViewById(R.id.msgV1);
        TextView desc2V = (TextView) rootView.findViewById(R.id.msgV2);
        titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        Typeface repTf = EdynApp.getInstance().getTypeFaceProximaNovaCondRegular();
        desc1V.setTypeface(repTf);
        desc2V.setTypeface(repTf);


        // Change one part
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FFC50A"));//specify the color

        SpannableString ss = new SpannableString(desc2V.getText()); //the CharSequence under consideration


        // The coloured part starts where the trailing phrase of 23 characters begins. For a
        // 60-character message, i = 60 - 23 = 37 and characters 37 to 60 are coloured. The message
        // must end with that phrase; a text shorter than 23 characters gives a negative start,
        // which setSpan rejects.
        int i = ss.length() - "resending your request.".length();
        // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the range does not take the
        // colour.
        ss.setSpan(fcs, i, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        desc2V.setText(ss);

        return rootView;
    }
}
