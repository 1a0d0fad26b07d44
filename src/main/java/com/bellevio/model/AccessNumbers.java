/*
 * Holds the list of access numbers, which is persisted as XML in one preference string and mapped
 * through Simple XML annotations. The Context constructor loads the list at once. load replaces
 * the list and falls back to an empty one when parsing fails, and save writes the whole object
 * back. Lookups return the id of the entry flagged default, or the phone number whose id matches
 * the selected-id preference.
 */
package com.bellevio.model;

import android.content.Context;

import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "access_numbers")
public class AccessNumbers {

	/**
	 * Inline means each number element sits directly under access_numbers, with no wrapper
	 * element.
	 */
	@ElementList(inline = true, name = "number")
	ArrayList<AccessNumber> accessNumbers = new ArrayList<AccessNumber>();

	/**
	 * This field has no XML annotation. It is set only by the Context constructor, which load and
	 * getSelectedAccessNumber depend on.
	 */
	Context context;
	
	public AccessNumbers() {

	}

	public AccessNumbers(Context mContext) {

		context = mContext;
		load();
	}

	public void load() {
		D2dPreference mPref = new D2dPreference(context);
		Serializer serial = new Persister();
		String accessNumbersXML = mPref.getPref("pref_key_user_access_numbers");

		AccessNumbers tmp = null;
		try {
			tmp = serial.read(AccessNumbers.class, accessNumbersXML, false);

		} catch (Exception e) {
			Logger.e("Error parsing access numbers from xml \n"
					+ accessNumbersXML, e);
			// On a parse failure an empty instance is used, so the list becomes empty rather than
			// null.
			tmp = new AccessNumbers();
			e.printStackTrace();
		}

		this.accessNumbers = tmp.getAccessNumbers();

	}

	public void save(Context context) {

		D2dPreference mPref = new D2dPreference(context);
		String xml = StringUtils.toXml(this);

		mPref.setPref("pref_key_user_access_numbers", xml);

	}

	public static ArrayList<AccessNumber> getAccessNumbers(Context context) {

		D2dPreference mPref = new D2dPreference(context);
		Serializer serial = new Persister();
		String accessNumbersXML = mPref
				.getPref("pref_key_user_access_numbers");

		AccessNumbers tmp = null;
		try {
			tmp = serial.read(AccessNumbers.class, accessNumbersXML, false);
		} catch (Exception e) {
			Logger.e("Error parsing access numbers from xml \n"
					+ accessNumbersXML, e);
			e.printStackTrace();
		}

		// Unlike load, a parse failure here yields null instead of an empty list.
		return tmp != null ? tmp.getAccessNumbers() : null;
	}

	public String getDefaultAccessNumberId() {

		for (AccessNumber accessNumber : accessNumbers) {

			// The flag is held as text, so only the exact string true counts, and the first such
			// entry wins.
			if (accessNumber.getIsDefault().equals("true")) {
				return accessNumber.getId();
			}
		}
		return null;
	}

	public String getSelectedAccessNumber() {

		D2dPreference pref = new D2dPreference(context);
		String selectedID = pref.getPref("pref_key_selected_access_number");
		for (AccessNumber accessNumber : accessNumbers) {
			if (accessNumber.getId().equals(selectedID)) {
				return accessNumber.getPhoneNumber();
			}
		}
		return null;
	}

	public ArrayList<AccessNumber> getAccessNumbers() {
		
		// The live list is sorted in place by country, ignoring case, on every call, and the same
		// list object is returned.
		Collections.sort(accessNumbers, new Comparator<AccessNumber>() {
			@Override
			public int compare(AccessNumber a, AccessNumber b) {
				return a.getCountry().compareToIgnoreCase(b.getCountry());
			}
		});
		
		return accessNumbers;
	}

}
