/*
 * Holds one shared user profile and turns it into a fresh JSON object for each request.
 * initProfile fills the device fields from a Context, the setters add user data, and createProfile
 * copies both together with the SDK constants.
 */
package com.valdedex.engage.publisher;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile, sent to the server and given to the engage page.
 */
public class R1ProfileInfo {

    private static R1ProfileInfo sInstance = new R1ProfileInfo();

    private String androidId;
    private String packageName;
    private String userId;
    /**
     * Boxed so that an unset age stays null and is omitted, instead of being sent as 0.
     */
    private Integer age;
    private String gender;

    public static R1ProfileInfo getInstance() {
        return sInstance;
    }

    public void initProfile(Context context) {
        // Until this runs, the device id and package name are null and are left out of the profile
        // like unset fields.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        packageName = context.getPackageName();
    }

    /**
     * A new object each call; the user id, age and gender are left out until they are set.
     */
    public JSONObject createProfile() {
        JSONObject profile = new JSONObject();
        try {
            profile.put("androidId", androidId);
            profile.put("packageName", packageName);
            profile.put("sdkVersion", R1Defines.SDK_VERSION);
            profile.put("os", R1Defines.OS_NAME);
            profile.put("userId", userId);
            profile.put("age", age);
            profile.put("gender", gender);
        } catch (JSONException ignore) {
        }
        return profile;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
