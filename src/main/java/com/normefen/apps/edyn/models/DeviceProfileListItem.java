/*
 * Plain holder for one row of a device profile list. The row carries its kind (header, status,
 * history or footer) along with an icon resource id, text and warning details. It does no
 * persistence or formatting of its own.
 */
package com.normefen.apps.edyn.models;

public class DeviceProfileListItem {

	/**
	 * Tells which kind of row this item describes.
	 */
	public static enum Type {
		Header, Status, History, Footer;
	}

	private Type mType;
	private int mDrawable;
	private String mTitle;
	private String mSubTitle;
	private boolean mIsWarning;
	/**
	 * Not set by either constructor, so it stays null unless setTroubleshootingUrl is called.
	 */
	private String mTroubleshootingUrl;

	private String mWarningMsg;


	public DeviceProfileListItem() {
	}

	/**
	 * The icon argument is stored as the drawable resource id.
	 */
	public DeviceProfileListItem(Type mType, int icon, String title, String subTitle, boolean isWarning, String warning) {
		this.mType = mType;
		this.mDrawable = icon;
		this.mTitle = title;
		this.mSubTitle = subTitle;
		this.mIsWarning = isWarning;
		this.mWarningMsg = warning;
	}

	public int getDrawable() {
		return mDrawable;
	}

	public Type getmType() {
		return mType;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTroubleshootingUrl() {
		return mTroubleshootingUrl;
	}

	public String getWarningMsg() {
		return mWarningMsg;
	}

	/**
	 * Returns only the flag; it is set apart from the warning message, so the flag can be true
	 * while the message is null.
	 */
	public boolean hasWarning() {
		return mIsWarning;
	}

	public void setDrawable(int drawable) {
		mDrawable = drawable;
	}

	public void setmType(Type mType) {
		this.mType = mType;
	}

	public void setSubTitle(String subTitle) {
		mSubTitle = subTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTroubleshootingUrl(String url) {
		mTroubleshootingUrl = url;
	}

	public void setWarning(boolean isWarning) {
		mIsWarning = isWarning;
	}

	public void setWarningMsg(String warning) {
		mWarningMsg = warning;
	}

	@Override
	public String toString() {
		// Prints only the drawable, title and subtitle; the type and warning fields are left out.
		return "DeviceProfileStatusItem [mDrawable=" + mDrawable + ", mTitle=" + mTitle + ", mSubTitle=" + mSubTitle + "]";
	}


}
