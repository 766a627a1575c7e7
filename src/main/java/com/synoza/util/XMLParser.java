/*
 * Reads XML with Android's pull parser in two ways: parseInfoXML copies the text of known tags
 * into one SyncState, while getInfos collects ServerXMLInfo records into a list. Both walk the
 * events until END_DOCUMENT and match tags by exact name at any depth, ignoring unknown ones.
 * SyncState's request thread passes the server's response to parseInfoXML, then judges the sync
 * state from the error, type and size it filled in.
 */
package com.synoza.util;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XMLParser {

	/**
	 * The name argument is not read here. Nothing is reset first, so fields whose tags are absent
	 * keep their earlier values, and a repeated tag overwrites the previous one. With a null ent
	 * the document is still read through, so malformed input still throws.
	 */
	public static void parseInfoXML(final SyncState ent, InputStream xml, String name) throws Exception {
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(xml, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = pullParser.getName();
				if (ent != null) {
					// Each setter receives nextText(), which leaves the parser on the element's
					// END_TAG. Note that the full tag is stored through setLfsync.
					if("size".equals(tag))
						ent.setSize(pullParser.nextText());
					else if("path".equals(tag))
						ent.setPath(pullParser.nextText());
					else if("uuid".equals(tag))
						ent.setUuid(pullParser.nextText());
					else if("date".equals(tag))
						ent.setDate(pullParser.nextText());
					else if("sha1".equals(tag))
						ent.setSha1(pullParser.nextText());
					else if("type".equals(tag))
						ent.setType(pullParser.nextText());
					else if("full".equals(tag))
						ent.setLfsync(pullParser.nextText());
					else if("app".equals(tag))
						ent.setAppId(pullParser.nextText());
					else if("url".equals(tag))
						ent.setUrl(pullParser.nextText());
					else if("expandsize".equals(tag))
						ent.setExpandSize(pullParser.nextText());
					else if("landingpage".equals(tag))
						ent.setLandingPage(pullParser.nextText());
					else if("script".equals(tag))
						ent.setScript(pullParser.nextText());
					else if("force".equals(tag))
						ent.setForce(pullParser.nextText());
					else if("error".equals(tag))
						ent.setError(pullParser.nextText());
					else if("secret".equals(tag))
						ent.setSecret(pullParser.nextText());
				}
				break;
			}
			// After nextText() this moves past the consumed END_TAG, so the text is never seen as
			// a separate event.
			eventType = pullParser.next();
		}
	}
	/**
	 * A start tag equal to name opens a new record, and child tags fill it until the matching end
	 * tag appends it to the list. For name "info", input like
	 * <r><info><path>a</path></info><info/></r> yields two records, the first with path "a". A
	 * null name opens no record, so the list comes back empty.
	 */
	public static List<ServerXMLInfo> getInfos(InputStream xml, String name) throws Exception {
		List<ServerXMLInfo> serverInfos = null;
		ServerXMLInfo serverInfo = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(xml, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// The parser reports START_DOCUMENT as its first event, so the list exists before
				// any tag is read and is never null when returned.
				serverInfos = new ArrayList<ServerXMLInfo>();
				break;
			case XmlPullParser.START_TAG:
				String tag = pullParser.getName();
				if (name != null && name.equals(tag)) {
					serverInfo = new ServerXMLInfo();
				}
				// Tags outside an open record find serverInfo null and are skipped.
				if (serverInfo != null) {
					if ("path".equals(tag))
						serverInfo.setPath(pullParser.nextText());
					else if ("uuid".equals(tag))
						serverInfo.setUuid(pullParser.nextText());
					else if ("date".equals(tag))
						serverInfo.setDate(pullParser.nextText());
					else if ("type".equals(tag))
						serverInfo.setType(pullParser.nextText());
					else if ("full".equals(tag))
						serverInfo.setLfsync(pullParser.nextText());
					else if ("app".equals(tag))
						serverInfo.setAppId(pullParser.nextText());
					else if ("url".equals(tag))
						serverInfo.setUrl(pullParser.nextText());
					else if ("gcm".equals(tag))
						serverInfo.setGcmrespons(pullParser.nextText());
					else if ("askumts".equals(tag))
						serverInfo.setAskUmts(pullParser.nextText());
					else if ("askwifi".equals(tag))
						serverInfo.setAskWifi(pullParser.nextText());
					else if ("autorefresh".equals(tag))
						serverInfo.setAutoRefresh(pullParser.nextText());
					else if ("autorefreshsilent".equals(tag))
						serverInfo.setAutoRefreshSilent(pullParser.nextText());
					else if ("wakeuprefresh".equals(tag))
						serverInfo.setWakeUpRefresh(pullParser.nextText());
					else if ("lazyload".equals(tag))
						serverInfo.setLazyLoad(pullParser.nextText());
					else if ("serverprotocol".equals(tag))
						serverInfo.setServerProtocol(pullParser.nextText());
					else if ("servername".equals(tag))
						serverInfo.setServerName(pullParser.nextText());
					else if ("serverpath".equals(tag))
						serverInfo.setServerPath(pullParser.nextText());
					else if ("serverfile".equals(tag))
						serverInfo.setServerFile(pullParser.nextText());
					else if ("socketserverurl".equals(tag))
						serverInfo.setSocketServerUrl(pullParser.nextText());
					else if ("socketserverpath".equals(tag))
						serverInfo.setSocketServerPath(pullParser.nextText());
					else if ("user".equals(tag))
						serverInfo.setUser(pullParser.nextText());
					else if ("offlineretention".equals(tag))
						serverInfo.setOfflineRetention(pullParser.nextText());
					else if ("otpkey".equals(tag))
						serverInfo.setOtpKey(pullParser.nextText());
					else if ("hidesoftbuttons".equals(tag))
						serverInfo.setHideSoftbuttons(pullParser.nextText());
					else if ("maxuploadsize".equals(tag))
						serverInfo.setMaxUploadSize(pullParser.nextText());
					else if ("lang".equals(tag))
						serverInfo.setLang(pullParser.nextText());
					else if ("conversationCheckHandler".equals(tag))
						serverInfo.setConversationCheckHandler(pullParser.nextText());
					else if ("conversationReplyHandler".equals(tag))
						serverInfo.setConversationReplyHandler(pullParser.nextText());
					else if ("conversationReadHandler".equals(tag))
						serverInfo.setConversationReadHandler(pullParser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (name != null && name.equals(pullParser.getName())) {
					// Since START_DOCUMENT always comes first, this only guards the invariant that
					// the list was created.
					if (serverInfos == null)
						throw new AssertionError();
					serverInfos.add(serverInfo);
					// Clearing the record makes tags after the closing tag fall outside any record
					// until the next opening tag.
					serverInfo = null;
				}
				break;
			}
			eventType = pullParser.next();
		}
		return serverInfos;
	}
}
