/*
 * Keeps app settings as key/value pairs through AppUtils' default-preference helpers. Each setting
 * has a fixed key and a static getter and setter, and each getter passes a fallback value except
 * getGcmRegistrationId. The GCM registration id setter, the app-version pair and getPushId belong
 * to the single instance from getInstance. That instance also caches a push id in memory:
 * setGcmRegistrationId fills the cache only while it is empty, and getPushId loads it from the
 * stored registration id on first use.
 */
package com.dramebex.util;

/**
 * holder for used preferences
 */
public class Preferences {

    /**
     * Created eagerly and never replaced, so the pushId cache is shared only by callers that go
     * through getInstance.
     */
    private static final Preferences instance = new Preferences();
    /**
     * Fallback for getStringLanguage while no language has been saved.
     */
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String PREF_DEVICE_LANGUAGE = "pref_device_language";
    /**
     * A separate key from GCM_REGISTRATION_ID, so setStringGCMRegisteredId has no effect on
     * getGcmRegistrationId or getPushId.
     */
    private static final String PREF_GCM_REGISTERED_ID = "PREF_GCM_REGISTERED_ID";
    private static final String PREF_PUSH_APP_ID = "pref_push_app_id";
    private static final String PREF_START_FROM_ACTIVITY = "pref_from_activity";
    private static final String PREF_PUSH_MESSAGE = "pref_push_message";
    private static final String PREF_DIALOG_SHOW = "pref_dialog_show";
    private static final String PREF_START_FROM_NOTIFY = "pref_from_notify";
    private static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    private static final String GCM_REGISTRATION_LOCALE = "gcm_registration_locale";
    private static final String GCM_APP_VERSION = "gcm_app_version";
    private static final String PREF_LAST_CACHED_PAGE = "apps_last_page_loaded";
    private static final String PREF_LAST_CACHED_CLEARED = "apps_last_cache_cleared";
    private static final String PREF_IS_PUSH_RECIVED = "pref_is_push_recived";
    private static final String PREF_SHOW_PUSH_NOTIFICATIONS = "pref_show_push_notifications";

    /**
     * Private, so the only object is the instance field.
     */
    private Preferences() {

    }

    public static Preferences getInstance() {
        return instance;
    }

    public static void setStringLanguage(String LANGUAGE) {
        AppUtils.putDefaultPref(PREF_DEVICE_LANGUAGE, LANGUAGE);
    }

    public static String getStringLanguage() {
        return AppUtils.getDefaultPrefString(PREF_DEVICE_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public static void setStringGCMRegisteredId(String REG_ID) {
        AppUtils.putDefaultPref(PREF_GCM_REGISTERED_ID, REG_ID);
    }

    public static String getStringGCMRegisteredId() {
        return AppUtils.getDefaultPrefString(PREF_GCM_REGISTERED_ID, "");
    }

    public static void setPushAppId(String pushAppId) {
        AppUtils.putDefaultPref(PREF_PUSH_APP_ID, pushAppId);
    }

    public static String getPushAppId() {
        return AppUtils.getDefaultPrefString(PREF_PUSH_APP_ID, "");
    }

    public static void setPushMessage(String pushMessage) {
        AppUtils.putDefaultPref(PREF_PUSH_MESSAGE, pushMessage);
    }

    public static String getPushMessage() {
        return AppUtils.getDefaultPrefString(PREF_PUSH_MESSAGE, "");
    }

    public static void setDialogAlreadyShow(boolean isDialogAlreadyShow) {
        AppUtils.putDefaultPref(PREF_DIALOG_SHOW, isDialogAlreadyShow);
    }

    public static boolean isDialogAlreadyShow() {
        return AppUtils.getDefaultPrefBool(PREF_DIALOG_SHOW, false);
    }

    public static void setStartFromNotify(boolean isStartFromNotify) {
        AppUtils.putDefaultPref(PREF_START_FROM_NOTIFY, isStartFromNotify);
    }

    public static boolean isStartFromNotify() {
        return AppUtils.getDefaultPrefBool(PREF_START_FROM_NOTIFY, false);
    }

    public static void setStartFromActivity(boolean isStartFromActivity) {
        AppUtils.putDefaultPref(PREF_START_FROM_ACTIVITY, isStartFromActivity);
    }

    public static boolean isStartFromActivity() {
        return AppUtils.getDefaultPrefBool(PREF_START_FROM_ACTIVITY, false);
    }

    public static String getGcmRegistrationId() {
        // Unlike the other getters, this passes no fallback, so the result for an absent key
        // depends on this AppUtils overload.
        return AppUtils.getDefaultPrefString(GCM_REGISTRATION_ID);
    }

    public void setGcmRegistrationId(String regIg) {
        // Only the first non-empty id reaches the cache, but every call overwrites the stored
        // value. Setting "a" and then "b" stores "b", yet getPushId on this instance keeps
        // returning "a".
        if (AppUtils.isEmpty(pushId)) {
            pushId = regIg;
        }
        AppUtils.putDefaultPref(GCM_REGISTRATION_ID, regIg);
    }

    public static String getGcmRegistredLocale() {
        return AppUtils.getDefaultPrefString(GCM_REGISTRATION_LOCALE, "");
    }

    public static void setGcmRegistredLocale(String locale) {
        // A null locale is saved as an empty string instead.
        AppUtils.putDefaultPref(GCM_REGISTRATION_LOCALE, locale == null ? "" : locale);
    }


    /**
     * The caller supplies the fallback. getLastPage(1) returns 1 until setLastPage runs, and again
     * after removeLastPage.
     */
    public static int getLastPage(int initialPage) {
        return AppUtils.getDefaultPrefInteger(PREF_LAST_CACHED_PAGE, initialPage);
    }

    public static void setLastPage(int page) {
        AppUtils.putDefaultPref(PREF_LAST_CACHED_PAGE, page);
    }

    public static void removeLastPage() {
        AppUtils.removeDefaultPref(PREF_LAST_CACHED_PAGE);
    }

    public static long getLastCacheClearTime() {
        // Returns 0 until updateLastCacheClearTime has run at least once.
        return AppUtils.getDefaultPrefLong(PREF_LAST_CACHED_CLEARED, 0L);
    }

    public static void updateLastCacheClearTime() {
        // Saves wall-clock milliseconds since the epoch, so any comparison with this value must
        // use System.currentTimeMillis as well.
        AppUtils.putDefaultPref(PREF_LAST_CACHED_CLEARED, System.currentTimeMillis());
    }

    public int getGcmRegisteredAppVersion() {
        // Returns Integer.MIN_VALUE while no version has been saved.
        return AppUtils.getDefaultPrefInteger(GCM_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setGcmRegisteredAppVersion(int appVersion) {
        AppUtils.putDefaultPref(GCM_APP_VERSION, appVersion);
    }

    public static void setIsPushRecived(boolean isPushRecived) {
        AppUtils.putDefaultPref(PREF_IS_PUSH_RECIVED, isPushRecived);
    }

    public static boolean getIsPushRecived() {
        return AppUtils.getDefaultPrefBool(PREF_IS_PUSH_RECIVED, false);
    }

    /**
     * Kept only in memory and never written under its own key. It is filled by getPushId or by the
     * first setGcmRegistrationId call.
     */
    private String pushId;

    public String getPushId() {
        // If the stored registration id is also empty, the cache stays empty, and every call reads
        // the store again.
        if (!AppUtils.isEmpty(pushId)) {
            return pushId;
        }
        pushId = getGcmRegistrationId();
        return pushId;
    }

    public static boolean showPushNotifications() {
        // Defaults to true, so notifications are on until setShowPushNotifications(false) is
        // called.
        return AppUtils.getDefaultPrefBool(PREF_SHOW_PUSH_NOTIFICATIONS, true);
    }

    public static void setShowPushNotifications(boolean show) {
        AppUtils.putDefaultPref(PREF_SHOW_PUSH_NOTIFICATIONS, show);
    }
}
