package com.garbenia.verbox.core.notif;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garbenia.verbox.core.StrGen;
import com.garbenia.verbox.core.notif.struct.StructTokenNewOld;
import com.garbenia.verbox.core.query.API;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class PushNotif {
    private Context context;
    private String storedToken;
    private String storedHmsToken;

    public PushNotif(Context context){
        storedToken = "";
        storedHmsToken = "";
        this.context = context;
    }

    /**
     * A plain substring test, so any token containing the prefix anywhere counts as fake.
     */
    private boolean isFakeToken(String in){
        return in.contains(fake_token);
    }
    /**
     * Returns a (new, old) pair to record, or null when nothing changes: an empty stored token
     * gives (candidate, ""), a fake candidate gives null, and a fake or different stored token
     * gives (candidate, stored).
     */
    private StructTokenNewOld getRegID_onUpdate() {
        String regid = genToken();
        if(regid != null && !regid.isEmpty()) {
            String stored_reg_id = GetToken();
            if(stored_reg_id.isEmpty()) {
                return new StructTokenNewOld(regid, "");
            }
            if(isFakeToken(regid)) {
                return null;
            }
            if(isFakeToken(stored_reg_id)){
                return new StructTokenNewOld(regid, stored_reg_id);
            }
            if (!regid.equals(stored_reg_id)) {
                return new StructTokenNewOld(regid, stored_reg_id);
            }
        }
        return null;
    }


    private final String fake_token = "faketoken_";
    private SharedPreferences getGCMPreferences() {
        return context.getSharedPreferences("Main", Context.MODE_PRIVATE);
    }

    private String getToken() {
        String res = "";
        SharedPreferences prefs = getGCMPreferences();
        if(prefs != null) res = prefs.getString(PROPERTY_REG_ID, "");
        return res;
    }
    private String getHmsToken() {
        String res = "";
        SharedPreferences prefs = getGCMPreferences();
        if(prefs != null) res = prefs.getString(PROPERTY_REG_HMS_ID, "");
        return res;
    }

    private final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_REG_HMS_ID = "registration_hms_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Reads versionCode of this package; a missing package is rethrown as an unchecked
     * RuntimeException.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the token together with the current app version; apply writes asynchronously, and any
     * exception is dropped.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.apply();
        } catch (Exception ignored) {  }

    }

    private void storeRegistrationHmsId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_HMS_ID, regId);
            editor.apply();
        } catch (Exception ignored) {  }

    }

    /**
     * Each byte becomes two hex characters, e.g. 0x0A gives "a" from toHexString, which the loop
     * brings to two characters, and -1 gives 255, "ff". Without MD5 the current time in
     * milliseconds is returned instead.
     */
    private String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2)
                    h = StrGen.G("0", h);
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Appends 0 to 49 random characters in code range 32 to 127 (nextInt(96) + 32), then the
     * current millis, and hashes the result; a non-empty prefix goes before the hash.
     */
    private String random(String prefix) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        int rand = random.nextInt(50);
        for(int i = 0; i < rand;i++){
            sb.append((char)(random.nextInt(96)+ 32));
        }
        sb.append(System.currentTimeMillis());
        if(prefix != null && !prefix.isEmpty()) return prefix + md5(sb.toString());
        return md5(sb.toString());
    }


    /**
     * Static, so one fake token is shared by all instances and created at most once per process.
     */
    private static String fakeToken = "";
    /**
     * genFakeToken runs first so the fake token exists even when a stored token is returned.
     */
    private String genToken(){
        String stored_reg_id = GetToken();
        genFakeToken();
        if (stored_reg_id != null && !stored_reg_id.isEmpty()) {
            return stored_reg_id;
        }
        return genFakeToken();
    }

    private String genFakeToken(){
        if(fakeToken.isEmpty()) fakeToken = random(fake_token);
        return fakeToken;
    }

    /**
     * An empty stored value leaves the cache empty, so preferences are read again on each call.
     */
    public String GetToken(){
        if(storedToken.isEmpty()){
            storedToken = getToken();
        }
        return storedToken;
    }

    public String GetHmsToken(){
        if(storedHmsToken.isEmpty()) {
            storedHmsToken = getHmsToken();
        }
        return storedHmsToken;
    }

    void SaveToken(String token){
        storeRegistrationId(token);
        storedToken = token;
    }
    public void SaveHmsToken(String token){
        storeRegistrationHmsId(token);
        storedHmsToken = token;
    }

    /**
     * Both ids only gate the update; an empty or null id skips it, and the stored token is
     * returned in every case.
     */
    public String GenerateToken(final String messageSenderId, final String projectId){
        if(messageSenderId != null && !messageSenderId.isEmpty() && projectId != null && !projectId.isEmpty()){
            final StructTokenNewOld t = getRegID_onUpdate();
            if(t == null)
                return GetToken();

            // Preferences and the in-memory copy are updated together before the old token is
            // logged out.
            storeRegistrationId(t.sNew);
            storedToken = t.sNew;
            if (!t.sOld.isEmpty()) {
                API.OperatorLogout(t.sOld);
            }
            return GetToken();

        }
        return GetToken();
    }

}
