/*
 * Creates the shared I18n in onCreate, before any activity starts, and hands it out through
 * getI18n to code that casts the Application to this class.
 */
package com.bellevio.hfp;

import android.app.Application;

import com.bellevio.utils.I18n;

/**
 * The application object. It holds the one translator that every screen shares.
 */
public class HandsFreePlusBase extends Application {

	private I18n i18n;

	@Override
	public void onCreate() {
		super.onCreate();
		i18n = new I18n(this);
	}

	public I18n getI18n() {
		return i18n;
	}
}
