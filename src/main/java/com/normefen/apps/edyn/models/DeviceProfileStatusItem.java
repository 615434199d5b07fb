/*
 * Plain holder of an icon resource id, a title and a subtitle for one status row, with only
 * accessors.
 */
package com.normefen.apps.edyn.models;

public class DeviceProfileStatusItem {

	private int mDrawable;
	private String mTitle;
	private String mSubTitle;

	/**
	 * There is no no-arg constructor, so all three values must be given when the object is
	 * created.
	 */
	public DeviceProfileStatusItem(int icon, String title, String subTitle) {
		this.mDrawable = icon;
		this.mTitle = title;
		this.mSubTitle = subTitle;
	}

	public int getDrawable() {
		return mDrawable;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setDrawable(int drawable) {
		mDrawable = drawable;
	}

	public void setSubTitle(String subTitle) {
		mSubTitle = subTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	@Override
	public String toString() {
		return "DeviceProfileStatusItem [mDrawable=" + mDrawable + ", mTitle=" + mTitle + ", mSubTitle=" + mSubTitle + "]";
	}
}
