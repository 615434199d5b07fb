/*
 * A TextView that observes a data source and, on each update, shows the "title" field of the
 * notified JSONObject.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class GraphTextView extends TextView implements Observer {

	public GraphTextView(Context context) {
		super(context);
	}

	public GraphTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void update(Observable observable, Object data) {
		// data must be a JSONObject or the cast throws; optString gives an empty string when
		// "title" is missing.
		this.setText(((JSONObject)data).optString("title"));
	}
}
