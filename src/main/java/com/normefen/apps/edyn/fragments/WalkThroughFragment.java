/*
 * Builds one walkthrough page from three resource ids passed as arguments: a title, an optional
 * subtitle and an image, set on the inflated views with the app's fonts.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;

public class WalkThroughFragment extends Fragment {



/**
 * Each id is stored under a fixed key that onCreateView reads back; pass 0 as subTitleId for a
 * page without a subtitle.
 */
public static Fragment newInstance(int titleId,int subTitleId,int imgId) {

        Fragment fragment = new WalkThroughFragment();
        Bundle args = new Bundle();
        args.putInt("title",titleId);
        args.putInt("subTitle",subTitleId);
        args.putInt("img",imgId);
        fragment.setArguments(args);

        return fragment;
        }

@Override
public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        }
@Override
public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_walkthrough, container, false);
        TextView  titleV = (TextView)rootView.findViewById(R.id.titleV);
        TextView  subTitleV = (TextView)rootView.findViewById(R.id.subTitleV);
        ImageView  imageV = (ImageView)rootView.findViewById(R.id.imageV);

         titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
         subTitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        Bundle args = getArguments();

        // setText(int) treats the value as a string resource id, so titleId must be a real string
        // resource.
        titleV.setText(args.getInt("title"));
        // A zero or absent subtitle id hides the view with GONE, so it takes no layout space
        // instead of showing empty.
        if(args.getInt("subTitle")!=0){
                subTitleV.setText(args.getInt("subTitle"));
        }else{
                subTitleV.setVisibility(View.GONE);
                }
        imageV.setImageResource(args.getInt("img"));

        return rootView;
        }
}
