/*
 * Holds one set of app and server settings as strings, with getters and setters that just copy
 * values in and out. Several settings also have an AsLong getter that parses the text and returns
 * null when it does not parse. The remaining methods read info.xml through XMLParser.getInfos,
 * from a folder or from the bundled assets, and keep the first parsed entry. Each of them logs any
 * exception and returns whatever entry it had taken by then.
 */
package com.synoza.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.TextView;

import com.synoza.appdialog.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class ServerXMLInfo {

    private final static String LOG_TAG = "ServerXMLInfo";

    private String path;
    private String date;
    private String uuid;
    private String type;
    private String appid;
    /**
     * Read and written through getUrl and setUrl.
     */
    private String downloadurl;
    /**
     * Returned by getFCMResponse and set through setGcmrespons.
     */
    private String gcmrespons;
    private String lfsync;
    private String otpKey;
    private String conversationCheckHandler;
    private String conversationReplyHandler;
    private String conversationReadHandler;
    /**
     * askUmts, askWifi, autoRefresh, autoRefreshSilent, wakeUpRefresh, offlineRetention and
     * maxUploadSize are kept as text, and each has an AsLong getter that parses it on every call.
     */
    private String askUmts;
    private String autoRefresh;
    private String autoRefreshSilent;
    private String askWifi;
    private String wakeUpRefresh;
    private String lazyLoad;
    private String serverFile;
    private String serverName;
    private String serverPath;
    private String serverProtocol;
    private String socketServerUrl;
    private String socketServerPath;
    private String user;
    private String offlineRetention;
    private String maxUploadSize;
    private String lang;
    /**
     * Starts false; only setHideSoftbuttons with exactly "true" sets it, and nothing here sets it
     * back to false.
     */
    private boolean hideSoftbuttons;

    private String json = "";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The field is appid, while its accessors are spelled AppId.
     */
    public String getAppId() {
        return appid;
    }

    public void setAppId(String id) {
        this.appid = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOtpKey() {
        return this.otpKey;
    }

    public void setOtpKey(String otpKey) {
        this.otpKey = otpKey;
    }

    public String getLfsync() {
        return lfsync;
    }

    public void setLfsync(String lfsync) {
        this.lfsync = lfsync;
    }

    public void setUrl(String url) {
        this.downloadurl = url;
    }

    public String getUrl() {
        return this.downloadurl;
    }

    public String getFCMResponse() {
        return this.gcmrespons;
    }

    public void setGcmrespons(String gcmrespons) {
        this.gcmrespons = gcmrespons;
    }

    /**
     * @return askUmts
     */
    public String getAskUmts() {
        return this.askUmts;
    }

    /**
     * Long.parseLong does not trim, so "30" gives 30, but " 30", "", null, "abc" and values above
     * Long.MAX_VALUE all give null. The other AsLong getters follow the same rule.
     */
    public Long getAskUmtsAsLong () {
        Long value = null;
        try {
            value = Long.parseLong(askUmts);
        } catch (Exception ignore) {}
        return value;
    }

    public void setAskUmts(String askUmts) {
        this.askUmts = askUmts;
    }

    /**
     * @return askWifi
     */
    public String getAskWifi() {
        return this.askWifi;
    }

    public Long getAskWifiAsLong () {
        Long value = null;
        try {
            value = Long.parseLong(askWifi);
        } catch (Exception ignore) {}
        return value;
    }

    public void setAskWifi(String askWifi) {
        this.askWifi = askWifi;
    }

    public String getAutoRefresh() {
        return this.autoRefresh;
    }

    public Long getAutoRefreshAsLong () {
        // The local is called minutes, but the value is returned exactly as parsed with no unit
        // conversion.
        Long minutes = null;
        try {
            minutes = Long.parseLong(autoRefresh);
        } catch (Exception ignore) {}
        return minutes;
    }

    public void setAutoRefresh(String autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public String getAutoRefreshSilent() {
        return this.autoRefreshSilent;
    }

    public Long getAutoRefreshSilentAsLong () {
        Long minutes = null;
        try {
            minutes = Long.parseLong(autoRefreshSilent);
        } catch (Exception ignore) {}
        return minutes;
    }

    public void setAutoRefreshSilent(String autoRefreshSilent) {
        this.autoRefreshSilent = autoRefreshSilent;
    }

    public String getWakeUpRefresh() {
        return this.wakeUpRefresh;
    }

    public Long getWakeUpRefreshAsLong () {
        Long minutes = null;
        try {
            minutes = Long.parseLong(wakeUpRefresh);
        } catch (Exception ignore) {}
        return minutes;
    }

    public void setWakeUpRefresh(String wakeUpRefresh) {
        this.wakeUpRefresh = wakeUpRefresh;
    }


    public String getLazyLoad() {
        return lazyLoad;
    }

    public void setLazyLoad(String lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public String getServerProtocol() {
        return serverProtocol;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerFile(String serverFile) {
        this.serverFile = serverFile;
    }

    public String getServerFile() {
        return serverFile;
    }

    public void setSocketServerUrl(String socketServerUrl) { this.socketServerUrl = socketServerUrl;}

    public String getSocketServerUrl() {
        return socketServerUrl;
    }

    public void setSocketServerPath(String socketServerPath) { this.socketServerPath = socketServerPath;}

    public String getSocketServerPath() {
        return socketServerPath;
    }

    public void setUser(String user) { this.user = user;}
    public String getUser() {
        return user;
    }


    public void setOfflineRetention(String offlineRetention) { this.offlineRetention = offlineRetention;}
    public String getOfflineRetention() {
        return offlineRetention;
    }

    public Long getOfflineRetentionAsLong () {
        // Named days, but returned exactly as parsed, like the other AsLong getters.
        Long days = null;
        try {
            days = Long.parseLong(offlineRetention);
        } catch (Exception ignore) {}
        return days;
    }

    public void setHideSoftbuttons(String hideSoftbuttons) {
        // The comparison is case-sensitive, so "TRUE" or "yes" leave the flag as it was instead of
        // clearing it.
        if (hideSoftbuttons != null && hideSoftbuttons.equals("true")) {
            this.hideSoftbuttons = true;
        }
    }

    public boolean getHideSoftbuttons() { return this.hideSoftbuttons; }

    public String getMaxUploadSize() { return maxUploadSize; }

    public Long getMaxUploadSizeAsLong () {
        Long size = null;
        try {
            size = Long.parseLong(maxUploadSize);
        } catch (Exception ignore) {}
        return size;
    }


    public void setMaxUploadSize(String maxUploadSize) { this.maxUploadSize = maxUploadSize;}

    public void setLang(String lang) { this.lang = lang; }

    public String getLang() { return lang; }

    public void setConversationCheckHandler(String handler)  { conversationCheckHandler = handler; }

    public String getConversationCheckHandler() { return conversationCheckHandler; }

    public void setConversationReplyHandler(String handler)  { conversationReplyHandler = handler; }

    public String getConversationReplyHandler() { return conversationReplyHandler; }

    public void setConversationReadHandler(String handler)  { conversationReadHandler = handler; }

    public String getConversationReadHandler() { return conversationReadHandler; }

    @Override
    public String toString() {
        // Prints ten fields, one per line, in the order path, type, date, uuid, appid, lfsync,
        // downloadurl, gcmrespons, user, offlineRetention. A null field prints as the text null,
        // and no newline follows the last field.
        StringBuilder str = new StringBuilder();
        str.append(path);
        str.append("\n");
        str.append(type);
        str.append("\n");
        str.append(date);
        str.append("\n");
        str.append(uuid);
        str.append("\n");
        str.append(appid);
        str.append("\n");
        str.append(lfsync);
        str.append("\n");
        str.append(downloadurl);
        str.append("\n");
        str.append(gcmrespons);
        str.append("\n");
        str.append(user);
        str.append("\n");
        str.append(offlineRetention);
        return str.toString();
    }

    /**
     * The lookup order starts with info.xml in fileFolder. If XMLParser returns null for that
     * file, the bundled copy at assets app/info.xml is used instead. If fileFolder has no
     * info.xml, the bundled copy is read and textView, when not null, shows copy_asset_files. Any
     * exception, such as a missing asset or an empty entry list, is logged and null is returned.
     * No state of this instance is used.
     */
    public ServerXMLInfo getLocalVersionInfo(Context mContext, File fileFolder, TextView textView) {
        // Stays null until an entry is taken, and the catch block returns whatever it holds at
        // that moment; if textView.setText throws, the parsed info is still returned.
        ServerXMLInfo localversionInfo = null;
        try {
            File localversionfile = new File(fileFolder, "info.xml");
            // exists() is the only check, so an unreadable or empty info.xml still takes this
            // branch and depends on the parser's null result or on the catch block.
            if (localversionfile.exists()) {

                Log.d(LOG_TAG, "local info.xml exist");

                InputStream in = new FileInputStream(localversionfile);
                List<ServerXMLInfo> localInfo = XMLParser.getInfos(in, "info");
                if (localInfo == null) {
                    //infoxml file in folder is broken
                    in = mContext.getAssets().open("app/info.xml", AssetManager.ACCESS_STREAMING);//This will read InfoXML from APK
                    localInfo = XMLParser.getInfos(in, "info");
                    // Only the first entry is used; any later entries in the list are ignored.
                    localversionInfo = localInfo.get(0);
                    Log.d(LOG_TAG, "local assert infor: " + localInfo.toString());
                }
                else {
                    //infoxml file in folder is available
                    localversionInfo = localInfo.get(0);
                }
                Log.d(LOG_TAG, "local infor: " + localInfo.toString());
            } else {

                // open(String) uses streaming access, the same mode the fallback above passes
                // explicitly.
                InputStream in = mContext.getAssets().open("app/info.xml");//This will read InfoXML from APK
                List<ServerXMLInfo> localInfo = XMLParser.getInfos(in, "info");
                // If the asset parse returns null, get(0) throws NullPointerException and the
                // catch block returns null.
                localversionInfo = localInfo.get(0);
                Log.d(LOG_TAG, "local assert infor: " + localInfo.toString());
                if (textView != null) {
                    textView.setText(R.string.copy_asset_files);
                }
            }
            return localversionInfo;
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from opening files, parsing and get(0) all end here, and none reach the
            // caller.
            return localversionInfo;
        }
    }

    /**
     * Same lookup as getLocalVersionInfo(), but when fileFolder holds no info.xml it returns null
     * instead of reading the bundled asset. It touches no view.
     */
    public static ServerXMLInfo read(Context mContext, File fileFolder) {
        // Null unless an entry has been taken, so a missing asset or a failed parse both return
        // null.
        ServerXMLInfo localversionInfo = null;
        try {
            File localversionfile = new File(fileFolder, "info.xml");
            if (localversionfile.exists()) {

                Log.d(LOG_TAG, "local info.xml exists");

                InputStream in = new FileInputStream(localversionfile);
                List<ServerXMLInfo> localInfo = XMLParser.getInfos(in, "info");
                // In this method, a null parse result is the only path that reaches the bundled
                // asset.
                if (localInfo == null) {
                    //infoxml file in folder is broken
                    in = mContext.getAssets().open("app/info.xml", AssetManager.ACCESS_STREAMING);//This will read InfoXML from APK
                    localInfo = XMLParser.getInfos(in, "info");
                    // Throws NullPointerException, caught below, if the asset also fails to parse,
                    // and the method then returns null.
                    localversionInfo = localInfo.get(0);
                    Log.d(LOG_TAG, "local assert info: " + localInfo.toString());
                }
                else {
                    //infoxml file in folder is available
                    localversionInfo = localInfo.get(0);
                }
                Log.d(LOG_TAG, "local info: " + localInfo.toString());
            }
            // When info.xml is missing the if is skipped and null is returned without opening any
            // asset.
            return localversionInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return localversionInfo;
        }
    }

    /**
     * Reads only the bundled app/info.xml and ignores any copy on disk. Returns its first entry,
     * or null when the asset is missing, does not parse or yields an empty list.
     */
    public static ServerXMLInfo readFromAPK(Context mContext) {
        ServerXMLInfo localversionInfo = null;
        try {
            InputStream in = mContext.getAssets().open("app/info.xml");//This will read InfoXML from APK
            List<ServerXMLInfo> localInfo = XMLParser.getInfos(in, "info");
            localversionInfo = localInfo.get(0);
            Log.d(LOG_TAG, "local assert info: " + localInfo.toString());
            return localversionInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return localversionInfo;
        }
    }
}
