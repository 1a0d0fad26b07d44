/*
 * Holds one account's token, name, email, number, password and device id, and maps the token, user
 * name, email and default number to and from a <user> XML element through Simple XML annotations.
 * It also turns these fields into HttpPostObj requests for login, device registration and
 * app-version checks. loadFromPrefs and saveToPrefs move the fields to and from D2dPreference
 * under fixed keys, and getCurrentUser builds a user, loads it and treats it as logged in only
 * when it has a token. The shared context is set only by the Context constructor and
 * saveToPrefs(Context), and the request and preference methods all read it.
 */
package com.bellevio.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.bellevio.hfp.R;
import com.bellevio.http.HttpPostObj;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML reads and writes this class as a <user> element, with token as an attribute of it and
 * user_name, email and default_number as child elements.
 */
@Root(name="user")
public class D2dUser {

    // ----------------------------------------------------------
    // C L A S S   M E M B E R S
    // ----------------------------------------------------------
    private Context context;

    @Attribute(name="token")
    private String token = "";

    @Element(name="user_name")
    private String userName = "";

    @Element(name="email")
    private String email = "";

    @Element(name="default_number")
    private String phoneNumber = "";

    /**
     * password, partnerKey and deviceGuid have no Simple XML annotation, so they are never read
     * from or written to XML and keep their empty defaults after parsing.
     */
    private String password = "";

    private String partnerKey = "";

    private String deviceGuid = "";

    // ----------------------------------------------------------
    // C L A S S   M E T H O D S
    // ----------------------------------------------------------
    public D2dUser(Context mContext) {
        context = mContext;
        // The partner key comes from the app's string resources, so only users built through this
        // constructor send a non-empty partner_key in the login and device-registration requests.
        partnerKey = context.getString(R.string.partner_key);
    }

    public D2dUser(String mToken) {
        setToken(mToken);
    }

    /**
     * Simple XML can build the object through this constructor by matching each annotated
     * parameter to the attribute or element of the same name; context stays null, so a parsed user
     * needs saveToPrefs(Context) before the preference or request methods can use a Context.
     */
    public D2dUser(@Attribute(name="token") String mToken,
            @Element(name="user_name") String mUserName,
            @Element(name="email") String mEmail,
            @Element(name="default_number") String mPhoneNumber) {

        setUserName(mUserName);
        setEmail(mEmail);
        setToken(mToken);
        setPhoneNumber(mPhoneNumber);
    }

    public HttpPostObj buildLoginPostObj() {
        HttpPostObj thisPostObj = new HttpPostObj(context);
        thisPostObj.setApi("/hapi/authenticate_user.xml");
        thisPostObj.addNameValuePair("partner_key", partnerKey);
        thisPostObj.addNameValuePair("email", email);
        thisPostObj.addNameValuePair("password", password);
        return thisPostObj;
    }
    public HttpPostObj buildRegisterDevicePostObj() {
        HttpPostObj thisPostObj = new HttpPostObj(context);
        thisPostObj.setApi("/hapi/register_mobile_device.xml");
        thisPostObj.addNameValuePair("partner_key", partnerKey);
        thisPostObj.addNameValuePair("token", token);
        thisPostObj.addNameValuePair("device_guid", deviceGuid);
        thisPostObj.addNameValuePair("device_type", "android");
        return thisPostObj;
    }


    public HttpPostObj buildCheckAppVersionPostObj() {
        int app_version = 0;
        try {
            // Reads the versionCode of the installed package named here; if that lookup throws for
            // any reason, the exception is only printed, app_version stays 0 and the request sends
            // "0" as app_build_number.
            PackageInfo pk = context.getPackageManager().getPackageInfo("com.bellevio.hfa", 0);
            app_version = pk.versionCode;
          } catch (Exception e) {
            e.printStackTrace();
        }
        HttpPostObj thisPostObj = new HttpPostObj(context);
        thisPostObj.setApi("/hapi/check_app_version.xml");
        thisPostObj.addNameValuePair("os", "android");
        thisPostObj.addNameValuePair("os_version", Build.VERSION.SDK);
        thisPostObj.addNameValuePair("app_build_number", app_version+"");
        return thisPostObj;
    }
    public void loadFromPrefs() {
        D2dPreference thisPrefs = new D2dPreference(context);
        // Each field is replaced by the value stored under its fixed key; userName and partnerKey
        // are not stored, so they keep whatever this object already holds.
        token = thisPrefs.getPref("pref_key_user_token");
        email = thisPrefs.getPref("pref_key_user_email");
        password = thisPrefs.getPref("pref_key_user_password");
        phoneNumber = thisPrefs.getPref("pref_key_user_phone_number");
        deviceGuid = thisPrefs.getPref("pref_key_user_device_guid");
    }

    public void saveToPrefs(Context mContext) {
        // Storing the given context lets a user built without one, such as one parsed from XML,
        // save itself and then build requests.
        context = mContext;
        saveToPrefs();
    }

    public void saveToPrefs() {
        D2dPreference thisPrefs = new D2dPreference(context);
        // A null field is skipped, leaving the value already stored under that key unchanged,
        // whereas an empty string is still written and overwrites it.
        if (token!= null) { thisPrefs.setPref("pref_key_user_token", token); }
        if (email!= null) { thisPrefs.setPref("pref_key_user_email", email); }
        if (password!= null) { thisPrefs.setPref("pref_key_user_password", password); }
        if (phoneNumber!= null) { thisPrefs.setPref("pref_key_user_phone_number", phoneNumber); }
        if (deviceGuid!= null) { thisPrefs.setPref("pref_key_user_device_guid", deviceGuid); }
    }

    public static D2dUser getCurrentUser(Context context) {
        D2dUser user = new D2dUser(context);
        user.loadFromPrefs();
        // The user counts as logged in only when the stored token has at least one character;
        // otherwise the caller gets null instead of a user with an empty token.
        if (user.getToken().length() <= 0) {
            user = null;
        }
        return user;
    }

    // ----------------------------------------------------------
    // G E T T E R S   &   S E T T E R S
    // ----------------------------------------------------------
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPartnerKey() {
        return partnerKey;
    }

    public void setPartnerKey(String partnerKey) {
        this.partnerKey = partnerKey;
    }

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public void setDeviceGuid(String deviceGuid) {
        this.deviceGuid = deviceGuid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

}
