/*
 * Shows one upcoming watering inside a RelativeLayout: its date, time, duration and a status icon,
 * with an optional header, divider lines and an action button. Callers pass an event and a time
 * zone through setWateringEvent. That call points both formatters at the zone and then updateUI
 * fills the labels and builds the icon. Tapping the icon opens a dialog. Outside edit mode the
 * dialog explains the event's state. In edit mode it offers to delete a one-off watering through a
 * REST DELETE request, or to open the schedule screen for a repeating one.
 */
package com.normefen.apps.edyn.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.WaterScheduleActivity;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.models.User;
import com.normefen.apps.edyn.models.ValveSetting;
import com.normefen.apps.edyn.models.WateringState;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.ionicons_typeface_library.Ionicons;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class WateringView extends RelativeLayout {
	/**
	 * Alpha out of 255 for the status icon, so 204/255 draws it at 80% opacity.
	 */
	public static final int ICON_TRANSPARENCY = 204;
	/**
	 * Default icon size in dp, passed to sizeDp. setupForWateringList swaps it for LIST_ICON_SIZE.
	 */
	public static final int ICON_SIZE = 30;
	public static final int LIST_ICON_SIZE = 20;
	private View mTopLine;
	private View mTopActionLine;
	private View mBottomLine;
	private TextView mHeader;
    private TextView mDateLbl;
    private TextView mHourLbl;
	private TextView mDurationLbl;
	private Button mActionBut;
    private DateFormat mTimeFormatter;
    private SimpleDateFormat mDateFormatter;

	private ImageButton mStatusIconV;
    /**
     * Event being shown. When it is null, the labels stay blank and icon taps do nothing.
     */
    private UpcomingWatering mWateringEvent;
    /**
     * Read each time iconForWatering builds a drawable, so a size change only affects icons built
     * later.
     */
    private int mIconSize = ICON_SIZE;
    /**
     * Chooses both the icon set and the dialog shown on tap. It only changes through
     * setInEditMode.
     */
    private boolean mInEditMode;

    public WateringView(Context context) {
        super(context);
        init();
    }

    public WateringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WateringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    	// The layout must be inflated into this view before any findViewById below can resolve the
    	// child views.
    	inflate(getContext(), R.layout.watering_info, this);
    	setBackgroundResource(R.color.edyn_darkBlue_50);

        // Weekday abbreviation followed by two-digit month and day, always in English because the
        // locale is fixed to US.
        mDateFormatter = new SimpleDateFormat("EEE MM/dd", Locale.US);
        // Uses the device's default locale, so the shape of the time text differs between locales.
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

    	mTopLine = findViewById(R.id.top_line);
    	mTopActionLine = findViewById(R.id.top_action_line);
    	mBottomLine = findViewById(R.id.bottom_line);
    	mHeader = (TextView) findViewById(R.id.header_lbl);
        mDateLbl = (TextView) findViewById(R.id.date_lbl);
        mDurationLbl = (TextView) findViewById(R.id.duration_lbl);
        mHourLbl = (TextView) findViewById(R.id.hour_lbl);
        mActionBut = (Button) findViewById(R.id.disclosure_but);
        mStatusIconV = (ImageButton) findViewById(R.id.status_icon);

        // 127 of 255 draws the button's compound drawables at roughly half opacity.
        setCompoundDrawablesAlpha(mActionBut, 127);
        mHeader.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mDateLbl.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mDurationLbl.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mHourLbl.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mActionBut.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        // This listener lasts only until the first setInEditMode call, which replaces it.
        mStatusIconV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWateringEvent != null) {
                    showStatusDialog();
                }
            }
        });
        // Clears the labels and the icon so an unbound view shows nothing.
        resetUI();
    }

    private void showStatusDialog() {
        if (mWateringEvent != null) {
            // The title and message of the dialog come from the event's own state object.
            WateringState wateringState = mWateringEvent.stateForWatering();
            new AlertDialog.Builder(getContext())
                    .setTitle(wateringState.alertTitle)
                    .setMessage(wateringState.alertMsg)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    public void setStatusIcon(Drawable icon) {
        mStatusIconV.setImageDrawable(icon);
    }

    private void setCompoundDrawablesAlpha(Button but, int alpha) {
        Drawable[] drawables = but.getCompoundDrawables();
        for(Drawable drawable : drawables) {
            if(drawable!=null) {
                drawable.setAlpha(alpha);
            }
        }
    }

	public void setActionButListener(View.OnClickListener listener) {
		mActionBut.setOnClickListener(listener);
	}

	public void setTitleLbl(String title){
		mHeader.setText(title);
	}
	
	public void setActionButLbl(String str){
		mActionBut.setText(str);
	}
	
	/**
	 * Expects epoch milliseconds, not the seconds stored on the event.
	 */
	public void setDateLbl(long timeInMilliSeconds){
        mDateLbl.setText(formatDayOfWeek(timeInMilliSeconds));
	}

    public void setDateTimeLbl(long milliseconds) {
        mDateLbl.setText(formatDayOfWeek(milliseconds));
        mHourLbl.setText(formatTime(milliseconds));
    }

    /**
     * Formats in the formatter's time zone, then strips spaces and lowercases. For example, a
     * US-locale "3:45 PM" becomes "3:45pm". On any exception it logs and returns an empty string.
     */
    public String formatTime(long milliseconds) {
        String formatted = "";
        try {
            // The Calendar only turns milliseconds into a Date. The displayed zone comes from the
            // formatter set in updateTimezone.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milliseconds);
            formatted = mTimeFormatter.format(cal.getTime()).replace(" ", "");
            formatted = formatted.toLowerCase();
        } catch(Exception e) {
            Timber.e(e, "Failed to format the time");
        }
        return formatted;
    }

    /**
     * Returns an empty string if formatting throws, so the label is blanked rather than the view
     * failing.
     */
    public String formatDayOfWeek(long milliseconds) {
        String dayOfWeek = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milliseconds);
            dayOfWeek = mDateFormatter.format(cal.getTime());
        } catch(Exception e) {
            Timber.e(e, "Failed to format the date");
        }
        return dayOfWeek;
    }

	public void setDurationLbl(String duration){
		mDurationLbl.setText(duration);
	}

    public void setHourLbl(long milliseconds) {
        mHourLbl.setText(formatTime(milliseconds));
    }

	public void hideActionBut() {
        mTopActionLine.setVisibility(GONE);
		mActionBut.setVisibility(GONE);
	}

	public void setMarginLeft(int marginLeft) {
		// Inside this class LayoutParams is RelativeLayout's type, so the header must sit directly
		// in a RelativeLayout for this cast to hold.
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		if(lp!=null) {
			lp.leftMargin = marginLeft;
		}
		mHeader.setLayoutParams(lp);
	}
	
	public void hideTopLine(){
		mTopLine.setVisibility(GONE);
	}
	
	public void hideBottomLine(){
		mBottomLine.setVisibility(GONE);
	}

	/**
	 * Turns the view into a compact list row: no background, lines, action button or header, plus
	 * smaller icons.
	 */
	public void setupForWateringList() {
		setBackground(null);
		hideTopLine();
		hideBottomLine();
		hideActionBut();
		mHeader.setVisibility(GONE);

        // 5 is passed through Util.applyDimension and used as both top and bottom padding. Left
        // padding comes from a dimension resource, and right padding stays unchanged.
        int topPadding = Util.applyDimension(5, getResources());
        setPadding(getResources().getDimensionPixelOffset(R.dimen.watering_view_left_padding),
                topPadding, getPaddingRight(), topPadding);
		// Affects only icons built afterwards, so this should run before setWateringEvent.
		mIconSize = LIST_ICON_SIZE;
	}

    /**
     * The zone must be set before updateUI, or the labels would render in the formatters' previous
     * zone.
     */
    public void setWateringEvent(UpcomingWatering wateringEvent, TimeZone tz) {
        mWateringEvent = wateringEvent;
        updateTimezone(tz);
        updateUI();
    }

    public void updateUI() {
        if (mWateringEvent == null) {
            resetUI();
        } else {
            setDurationLbl(durationLbl());
            // event datetime is in seconds
            setDateTimeLbl(mWateringEvent.getDatetime() * 1000L);
            setStatusIcon(iconForWatering());
        }
    }

    /**
     * The "~" prefix marks an uncertain duration, so an uncertain 15 becomes "~15 min". A skipped
     * event replaces the whole text with "No water".
     */
    private String durationLbl() {
        String durationLbl  = (!mWateringEvent.isCertain() ? "~" : "") + mWateringEvent.getDuration() + " min";
        if(mWateringEvent.isSkipped()) {
            durationLbl ="No water"; 
        }
        return durationLbl;
    }

    public void resetUI() {
        mDateLbl.setText("");
        mDurationLbl.setText("");
        mHourLbl.setText("");
        mStatusIconV.setImageDrawable(null);
    }

    /**
     * A pencil icon for editable events, or a delete icon when the event reports isOneOff.
     */
    private IIcon iconInEditMode() {
        IIcon icon = Ionicons.Icon.ion_edit;
        if(mWateringEvent.isOneOff()) {
            icon = Ionicons.Icon.ion_android_delete;
        }
        return icon;
    }

    /**
     * Needs mWateringEvent to be non-null in both branches. updateUI only calls it after checking
     * that. Returns null when the event supplies no icon, which leaves the image cleared.
     */
    public Drawable iconForWatering() {
        IIcon icon;
        int iconColor = Color.WHITE;
        if(inEditMode()) {
            icon = iconInEditMode();
            // In edit mode the icon is tinted with the yellow resource. Otherwise it stays white.
            iconColor = getResources().getColor(R.color.edynYellow);

        } else {
            icon = mWateringEvent.iconForWatering();
        }
        Timber.d("IIcon = %s", icon);
        Drawable iconDrawable = null;
        if(icon!=null) {
            iconDrawable = new IconicsDrawable(getContext()).icon(icon).color(iconColor).alpha(ICON_TRANSPARENCY)
                    .sizeDp(mIconSize);
        }

        return iconDrawable;
    }

    private boolean inEditMode() {
        return mInEditMode;
    }

    /**
     * Only swaps the tap listener. The icon picks up the new mode on the next updateUI or
     * setWateringEvent call.
     */
    public void setInEditMode(boolean inEditMode) {
        mInEditMode = inEditMode;
        if(mInEditMode) {
            mStatusIconV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStatusDialogInEditMode();
                }
            });
        } else {
            // showStatusDialog checks for a null event itself, so this listener needs no guard.
            mStatusIconV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStatusDialog();
                }
            });
        }
    }

    private void showStatusDialogInEditMode() {
        if (mWateringEvent != null) {
            String title, message, okLbl;
            DialogInterface.OnClickListener okClick;
            // The dialog is chosen by isOneOffWatering, while the icon is chosen by isOneOff in
            // iconInEditMode.
            if(mWateringEvent.isOneOffWatering()) {
                title ="Delete watering";
                message = "Are you sure to delete this watering?";
                okLbl = "Delete";
                okClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteWatering();
                    }
                };
            } else {
                title = "Edit schedule";
                message = "You can modify the repeating schedule, but this individual" +
                        " watering event can't be modified. If you want to edit the pattern, " +
                        "click \"Edit schedule\"";
                okLbl = "Edit schedule";
                okClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openScheduleScreen();
                    }
                };

            }
            showDialogWithCancel(title, message, okLbl, okClick);
        }
    }

    /**
     * Handles three cases: with no valve setting it only logs; with smart mode on it shows a
     * warning; otherwise it opens the schedule activity for this valve under the "deviceId" extra.
     */
    private void openScheduleScreen() {
        Context context = getContext();
        ValveSetting setting = ValveSetting.getValveSetting(context, mWateringEvent.getValveId());
        if(setting==null) {
            Timber.e("No valve setting for valveId %s", mWateringEvent.getValveId());
        } else if(setting.isSmartEnabled()){
            Util.showSmartEnableWarning(context);
        } else {
            context.startActivity(new Intent(context, WaterScheduleActivity.class)
                    .putExtra("deviceId", mWateringEvent.getValveId()));
        }
    }

    /**
     * Sends a DELETE for this event with the current user's access token as a Bearer header. The
     * path is built as valves/{valveId}/waterings/{upcomingId}.
     */
    private void doDeleteWatering() {
        User user = User.currentUser(EdynApp.getInstance());
        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Authorization", "Bearer " + user.getAccessToken());
        String url = String.format(Locale.US, "%svalves/%s/waterings/%s",
                "https://api.garden-valves.example/", mWateringEvent.getValveId(), mWateringEvent.getUpcomingId());
        EdynRestClient.getInstance().deleteFull(url, headers, null, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Timber.i("Watering event not deleted %s", responseString);
                // The failure dialog can retry as many times as the user taps Retry. Each retry
                // reads the user and the event again.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.ERROR)
                        .setMessage("This watering wasn't successfully deleted. Please try again.")
                        .setNegativeButton(R.string.CANCEL, null)
                        .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDeleteWatering();
                            }
                        })
                        .show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Timber.i("Watering event deleted %s", responseString);
            }
        });
    }

    /**
     * Cancel has a null listener, so it just dismisses the dialog. okClick runs only on the
     * positive button.
     */
    private void showDialogWithCancel(String title, String message, String okLlb, DialogInterface.OnClickListener okClick) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(okLlb, okClick)
                .show();
    }

    /**
     * Only retargets the formatters. Labels that are already shown keep their old text until
     * updateUI runs.
     */
    public void setTimezone(TimeZone tz) {
        updateTimezone(tz);
    }

    /**
     * Both formatters must share the zone so the date and hour labels describe the same moment.
     */
    private void updateTimezone(TimeZone timezone) {
        mDateFormatter.setTimeZone(timezone);
        mTimeFormatter.setTimeZone(timezone);
    }
}
