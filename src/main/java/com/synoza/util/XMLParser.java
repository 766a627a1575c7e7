package com.synoza.util;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parsers that copy server XML element text into SyncState or ServerXMLInfo setters.
 */
public class XMLParser {

	/**
	 * Tags are matched by name at any depth, and unknown tags are ignored. The "full" tag fills
	 * lfsync. The name parameter has no effect on what gets set.
	 */
	public static void parseInfoXML(final SyncState ent, InputStream xml, String name) throws Exception {
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(xml, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tag = pullParser.getName();
				if (name != null && name.equals(tag)) {
				}
				if (ent != null) {
					// nextText reads the element's text and moves to its end tag. A repeated tag
					// overwrites the earlier value.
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
			// Any exception from the parser propagates to the caller; no partial result is rolled
			// back.
			eventType = pullParser.next();
		}
	}
	/**
	 * Returns one ServerXMLInfo per element named name. Child tags outside such an element are
	 * ignored. If there are no matches, the result is an empty list.
	 */
	public static List<ServerXMLInfo> getInfos(InputStream xml, String name) throws Exception {
		List<ServerXMLInfo> ServerInfos = null;
		ServerXMLInfo ServerInfo = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(xml, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// START_DOCUMENT is the first event, so the list exists before any END_TAG is
				// handled.
				ServerInfos = new ArrayList<ServerXMLInfo>();
				break;
			case XmlPullParser.START_TAG:
				String tag = pullParser.getName();
				if (name != null && name.equals(tag)) {
					// Each matching start tag begins a fresh object. Fields are collected only
					// until its end tag.
					ServerInfo = new ServerXMLInfo();
				}
				if (ServerInfo != null) {
					if ("path".equals(tag))
						ServerInfo.setPath(pullParser.nextText());
					else if ("uuid".equals(tag))
						ServerInfo.setUuid(pullParser.nextText());
					else if ("date".equals(tag))
						ServerInfo.setDate(pullParser.nextText());
					else if ("type".equals(tag))
						ServerInfo.setType(pullParser.nextText());
					else if ("full".equals(tag))
						ServerInfo.setLfsync(pullParser.nextText());
					else if ("app".equals(tag))
						ServerInfo.setAppId(pullParser.nextText());
					else if ("url".equals(tag))
						ServerInfo.setUrl(pullParser.nextText());
					else if ("gcm".equals(tag))
						ServerInfo.setGcmrespons(pullParser.nextText());
					else if ("askumts".equals(tag))
						ServerInfo.setAskUmts(pullParser.nextText());
					else if ("askwifi".equals(tag))
						ServerInfo.setAskWifi(pullParser.nextText());
					else if ("autorefresh".equals(tag))
						ServerInfo.setAutoRefresh(pullParser.nextText());
					else if ("autorefreshsilent".equals(tag))
						ServerInfo.setAutoRefreshSilent(pullParser.nextText());
					else if ("wakeuprefresh".equals(tag))
						ServerInfo.setWakeUpRefresh(pullParser.nextText());
					else if ("lazyload".equals(tag))
						ServerInfo.setLazyLoad(pullParser.nextText());
					else if ("serverprotocol".equals(tag))
						ServerInfo.setServerProtocol(pullParser.nextText());
					else if ("servername".equals(tag))
						ServerInfo.setServerName(pullParser.nextText());
					else if ("serverpath".equals(tag))
						ServerInfo.setServerPath(pullParser.nextText());
					else if ("serverfile".equals(tag))
						ServerInfo.setServerFile(pullParser.nextText());
					else if ("socketserverurl".equals(tag))
						ServerInfo.setSocketServerUrl(pullParser.nextText());
					else if ("socketserverpath".equals(tag))
						ServerInfo.setSocketServerPath(pullParser.nextText());
					else if ("user".equals(tag))
						ServerInfo.setUser(pullParser.nextText());
					else if ("offlineretention".equals(tag))
						ServerInfo.setOfflineRetention(pullParser.nextText());
					else if ("otpkey".equals(tag))
						ServerInfo.setOtpKey(pullParser.nextText());
					else if ("hidesoftbuttons".equals(tag))
						ServerInfo.setHideSoftbuttons(pullParser.nextText());
					else if ("maxuploadsize".equals(tag))
						ServerInfo.setMaxUploadSize(pullParser.nextText());
					else if ("lang".equals(tag))
						ServerInfo.setLang(pullParser.nextText());
					else if ("conversationCheckHandler".equals(tag))
						ServerInfo.setConversationCheckHandler(pullParser.nextText());
					else if ("conversationReplyHandler".equals(tag))
						ServerInfo.setConversationReplyHandler(pullParser.nextText());
					else if ("conversationReadHandler".equals(tag))
						ServerInfo.setConversationReadHandler(pullParser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (name != null && name.equals(pullParser.getName())) {
					// The list is always set by this point, since START_DOCUMENT came first.
					if (ServerInfos == null)
						throw new AssertionError();
					// Add the finished object, then reset so later child tags are ignored until
					// the next matching start tag.
					ServerInfos.add(ServerInfo);
					ServerInfo = null;
				}
				break;
			}
			eventType = pullParser.next();
		}
		return ServerInfos;
	}
}
