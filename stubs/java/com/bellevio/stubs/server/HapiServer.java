/*
 * handle parses each post into a Request, lets answer route it by path and sends the reply. Every
 * /hapi call other than ping, authentication, version check, captions and test bench needs a
 * user_token that authenticate put in the tokens map. All state lives in memory for the life of
 * the process: register_mobile_device ties a device and its push guid to a user. whisper_setup,
 * new_activity and add_channel_item queue pushes under that guid, and /push/take hands them out
 * once and drops them. Spoken-text tokens and recordings are kept for get_audio.
 */
package com.bellevio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stands in for the app's own server, which cannot be had: the /hapi calls the app makes, answered
 * from the data files in stubs/data (users, menus, sequences, audio, icons, access numbers,
 * captions, build numbers) and from what the app posts (tokens, devices, contacts, whisper
 * settings, recordings). It also keeps the push messages it queues for a device, which the push
 * service stand-in (stubs phone/PushService) takes through /push/take. It runs in its own JVM
 * (see StandInServer), so the AMR codec's JNI library loads there.
 *
 * Usage: HapiServer port dataDir... (a file is read from the first data folder that holds it).
 */
public class HapiServer implements HttpHandler {

	static class User {
		String email, password, name, number, autoReply;
		String whisperMode = "0";
		Map<String, String> allowWhispers = new HashMap<String, String>();
		List<Contact> contacts = new ArrayList<Contact>();
		int subscriptionVersion = 1;
	}

	static class Contact {
		String id, remoteId, name;
		List<String> emails = new ArrayList<String>();
		List<String> phones = new ArrayList<String>();
	}

	static class Device {
		String id, type, pushGuid = "";
		User user;
	}

	private final File[] dataDirs;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	/** Queued push messages by the push guid they were sent to. */
	private final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();
	/** Audio the server makes: recordings posted to new_activity and texts read out. */
	private final Map<String, byte[]> recordings = new HashMap<String, byte[]>();
	private final Map<String, String> spokenTexts = new HashMap<String, String>();
	/** The activities posted to new_activity, one a line: their fields, then the bursts in the recording. */
	private final StringBuilder activities = new StringBuilder();
	private int lastContactId = 0;

	public static void main(String[] args) throws Exception {
		File[] dirs = new File[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			dirs[i - 1] = new File(args[i]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", new HapiServer(dirs));
		server.start();
		System.out.println("stand-in server listening on port " + args[0]);
	}

	HapiServer(File[] mDataDirs) throws IOException {
		dataDirs = mDataDirs;
		// email|password|user name|default number|auto-reply to an incoming SMS
		for (String line : readText("users.txt").split("\n")) {
			String[] col = line.split("\\|", -1);
			if (line.startsWith("#") || col.length < 5) continue;
			User user = new User();
			user.email = col[0].trim();
			user.password = col[1];
			user.name = col[2];
			user.number = col[3];
			user.autoReply = col[4];
			users.put(user.email.toLowerCase(), user);
		}
	}

	@Override
	public void handle(HttpExchange mExchange) throws IOException {
		byte[] out;
		try {
			Request request = new Request(mExchange.getRequestHeaders().getFirst("Content-Type"), mExchange.getRequestBody().readAllBytes());
			out = answer(mExchange.getRequestURI().getPath(), request);
		} catch (Exception e) {
			e.printStackTrace();
			out = error(500, "Server error " + e).getBytes(StandardCharsets.UTF_8);
		}
		// Always HTTP 200: the app reads no body on 4xx/5xx, the outcome is in the body.
		mExchange.sendResponseHeaders(200, out.length);
		mExchange.getResponseBody().write(out);
		mExchange.close();
	}

	private byte[] answer(String mPath, Request r) throws Exception {
		System.out.println("POST " + mPath + " " + r.fields.keySet());
		if (mPath.equals("/push/take")) return takePushes(r.get("registration_id")).getBytes(StandardCharsets.UTF_8);
		if (mPath.equals("/stand-in/devices")) return listDevices().getBytes(StandardCharsets.UTF_8);
		if (mPath.equals("/stand-in/activities")) return activities.toString().getBytes(StandardCharsets.UTF_8);
		String reply;
		if (mPath.equals("/hapi/ping_server.xml")) {
			reply = ok("<message>pong</message>");
		} else if (mPath.equals("/hapi/authenticate_user.xml")) {
			reply = authenticate(r.get("email"), r.get("password"));
		} else if (mPath.equals("/hapi/check_app_version.xml")) {
			reply = checkAppVersion(r.get("app_build_number"));
		} else if (mPath.equals("/hapi/get_app_translations.xml")) {
			File captions = dataFile("captions_" + r.get("locale") + ".xml");
			reply = ok(stripDeclaration(readText(captions != null ? captions.getName() : "captions_en-US.xml")));
		} else if (mPath.equals("/hapi/test_bench.json")) {
			// The developer screen's round trip, recognised as recognise.xml does: how many words
			// (bursts of sound) the audio holds, as JSON in the envelope the app reads every answer through.
			reply = r.audio == null ? error(400, "No audio")
					: "<hfp_response>{\"recognition_response\": \"heard " + Amr.countBursts(r.audio) + " words\"}</hfp_response>";
		} else {
			User user = tokens.get(r.get("user_token"));
			if (user == null) {
				reply = error(401, "Unknown or missing user token");
			} else if (mPath.equals("/hapi/get_icon.xml") || mPath.equals("/hapi/get_audio")) {
				byte[] file = mPath.equals("/hapi/get_icon.xml") ? readData("icons/" + r.get("token") + ".png") : audio(r.get("token"));
				if (file != null) return file;
				reply = error(404, "No file for token " + r.get("token"));
			} else {
				reply = answerUser(mPath, r, user);
			}
		}
		return reply.getBytes(StandardCharsets.UTF_8);
	}

	private String answerUser(String mPath, Request r, User user) throws Exception {
		if (mPath.equals("/hapi/register_mobile_device.xml")) {
			if (r.get("device_id").length() == 0) return error(400, "No device id");
			Device device = devices.get(r.get("device_id"));
			if (device == null) {
				device = new Device();
				device.id = r.get("device_id");
				devices.put(device.id, device);
			}
			device.user = user;
			device.type = r.get("device_type");
			device.pushGuid = r.get("push_guid");
			return ok("<message>Device registered</message>");
		} else if (mPath.equals("/hapi/get_access_numbers.xml")) {
			return ok(stripDeclaration(readText("access_numbers.xml")));
		} else if (mPath.equals("/hapi/list_subscriptions.xml")) {
			return ok(stripDeclaration(readText("main_menu.xml")));
		} else if (mPath.equals("/hapi/whisper_setup.xml")) {
			return whisperSetup(r, user);
		} else if (mPath.equals("/hapi/get_sequence.xml")) {
			if (dataFile("sequences/" + r.get("sub_id") + ".xml") == null) return error(404, "No sequence for " + r.get("sub_id"));
			return ok(stripDeclaration(readText("sequences/" + r.get("sub_id") + ".xml")));
		} else if (mPath.equals("/hapi/expand_verb.xml")) {
			return expandVerb(r, user);
		} else if (mPath.equals("/hapi/recognise.xml")) {
			return recognise(r, user);
		} else if (mPath.equals("/hapi/new_activity.xml")) {
			return newActivity(r, user);
		} else if (mPath.equals("/hapi/upload_contacts.xml")) {
			return uploadContacts(r, user);
		} else if (mPath.equals("/hapi/get_contacts.xml")) {
			if (user.contacts.isEmpty()) return error(404, "No contacts uploaded");
			StringBuilder sb = new StringBuilder("<contacts>");
			for (int i = 0; i < user.contacts.size(); i++) {
				Contact c = user.contacts.get(i);
				sb.append("<contact id=\"").append(c.id).append("\" remote_id=\"").append(esc(c.remoteId)).append("\" order=\"").append(i)
						.append("\"><display_name>").append(esc(c.name)).append("</display_name><capabilities>")
						.append(capabilities(c)).append("</capabilities></contact>");
			}
			return ok(sb.append("</contacts>").toString());
		} else if (mPath.equals("/hapi/add_channel_item.xml")) {
			return addChannelItem(r, user);
		}
		return error(404, "No such call " + mPath);
	}

	private String authenticate(String mEmail, String mPassword) {
		User user = users.get(mEmail.trim().toLowerCase());
		if (user == null || !user.password.equals(mPassword)) return error(401, "Invalid email or password");
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user);
		return ok("<user token=\"" + token + "\"><user_name>" + esc(user.name) + "</user_name><email>" + esc(user.email)
				+ "</email><default_number>" + esc(user.number) + "</default_number></user>");
	}

	/**
	 * Status 426 below the minimum build, 418 below the latest one, 200 otherwise.
	 */
	private String checkAppVersion(String mBuild) throws IOException {
		Properties builds = new Properties();
		builds.load(new StringReader(readText("app_version.txt")));
		int build;
		try {
			build = Integer.parseInt(mBuild.trim());
		} catch (NumberFormatException e) {
			build = 0;
		}
		if (build < Integer.parseInt(builds.getProperty("minimum_build"))) return error(426, builds.getProperty("must_upgrade"));
		if (build < Integer.parseInt(builds.getProperty("latest_build"))) return error(418, builds.getProperty("may_upgrade"));
		return ok("<message>Up to date</message>");
	}

	/**
	 * The subscriptions are the main menu's items. An update stores the mode and each sub_id_ value
	 * and tells the user's devices that their subscriptions changed.
	 */
	private String whisperSetup(Request r, User user) throws Exception {
		if (r.get("update").equals("true")) {
			user.whisperMode = r.get("whisper_mode");
			for (String name : r.fields.keySet()) {
				if (name.startsWith("sub_id_")) user.allowWhispers.put(name.substring(7), r.get(name));
			}
			user.subscriptionVersion++;
			for (Device device : devices.values()) {
				if (device.user == user) {
					Map<String, String> push = new LinkedHashMap<String, String>();
					push.put("subscription_update", "true");
					push.put("subscription_version", "" + user.subscriptionVersion);
					queuePush(device, push);
				}
			}
		}
		StringBuilder sb = new StringBuilder("<whisper_setup whisper_mode=\"" + esc(user.whisperMode) + "\">");
		NodeList items = parse(readText("main_menu.xml")).getElementsByTagName("main_menu_item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String id = item.getAttribute("id");
			String allow = user.allowWhispers.containsKey(id) ? user.allowWhispers.get(id) : "false";
			sb.append("<subscription id=\"").append(esc(id)).append("\" name=\"").append(esc(childText(item, "name")))
					.append("\" icon=\"").append(esc(childText(item, "icon"))).append("\" allow_whispers=\"").append(esc(allow)).append("\"/>");
		}
		return ok(sb.append("</whisper_setup>").toString());
	}

	/**
	 * Fills {contact.name} in the verb's attributes from the chosen contact and gives a verb that has
	 * a say text but no say_audio the audio that reads the text out.
	 */
	private String expandVerb(Request r, User user) throws Exception {
		Document doc = parse(r.get("verb_xml"));
		Element verb = doc.getDocumentElement();
		Contact contact = r.get("entity").equals("contact") ? findContact(user, r.get("id")) : null;
		NamedNodeMap attributes = verb.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (contact != null) attribute.setNodeValue(attribute.getNodeValue().replace("{contact.name}", contact.name));
		}
		if (verb.hasAttribute("say") && !verb.hasAttribute("say_audio")) {
			verb.setAttribute("say_audio", speak(URLDecoder.decode(verb.getAttribute("say"), "UTF-8")));
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(sw));
		return ok(sw.toString());
	}

	/**
	 * No speech recognition can be had: the number of bursts of sound in the audio picks that item
	 * of the menu named by menu_id, or that uploaded contact. No sound, or too many bursts, gives
	 * match_none.
	 */
	private String recognise(Request r, User user) throws Exception {
		if (r.audio == null) return error(400, "No audio");
		int bursts = Amr.countBursts(r.audio);
		System.out.println("recognise: " + bursts + " bursts");
		String match = null;
		if (r.get("recognition_type").equals("contact")) {
			if (bursts > 0 && bursts <= user.contacts.size()) {
				Contact c = user.contacts.get(bursts - 1);
				match = "<id>" + c.id + "</id><name>" + esc(enc(c.name)) + "</name><contact_id>" + c.id + "</contact_id><contact_name>"
						+ esc(enc(c.name)) + "</contact_name>"
						+ (c.emails.isEmpty() ? "" : "<contact_email>" + esc(c.emails.get(0)) + "</contact_email>")
						+ (c.phones.isEmpty() ? "" : "<contact_phone_number>" + esc(c.phones.get(0)) + "</contact_phone_number>");
			}
		} else {
			List<Element> items = menuItems(r.get("menu_id"));
			if (bursts > 0 && bursts <= items.size()) {
				Element item = items.get(bursts - 1);
				match = "<id>" + esc(item.getAttribute("id")) + "</id><name>" + esc(enc(childText(item, "name"))) + "</name>";
			}
		}
		if (match == null) return ok("<recognition><result>match_none</result></recognition>");
		return ok("<recognition><result>match_high</result><match>" + match + "</match></recognition>");
	}

	/**
	 * Keeps the recording, and whispers it to the chosen contact when that contact is a user whose
	 * whisper mode is on for this subscription.
	 */
	private String newActivity(Request r, User user) throws Exception {
		for (String name : r.fields.keySet()) {
			if (!name.matches("user_token|device_id|partner_key|device_info")) activities.append(name).append('=').append(r.get(name)).append(' ');
		}
		activities.append("bursts=").append(r.audio == null ? "none" : "" + Amr.countBursts(r.audio)).append('\n');
		String recordingToken = null;
		if (r.audio != null) {
			recordingToken = "rec_" + (recordings.size() + 1);
			recordings.put(recordingToken, r.audio);
		}
		Contact contact = findContact(user, r.get("contact_id"));
		User to = null;
		if (contact != null) {
			for (String email : contact.emails) {
				if (users.containsKey(email.toLowerCase())) to = users.get(email.toLowerCase());
			}
		}
		if (to != null && to.whisperMode.equals("2") && "true".equals(to.allowWhispers.get(r.get("sub_id")))) {
			String intro = "Message from " + user.name;
			String sequence = "<sequence><play say=\"" + esc(enc(intro)) + "\" say_audio=\"" + speak(intro) + "\"/>"
					+ (recordingToken == null ? "" : "<play say_audio=\"" + recordingToken + "\"/>") + "</sequence>";
			for (Device device : devices.values()) {
				if (device.user == to) {
					Map<String, String> push = new LinkedHashMap<String, String>();
					push.put("whisper_sequence", sequence);
					queuePush(device, push);
				}
			}
		}
		return ok("<message>Activity " + esc(r.get("service")) + " received</message>");
	}

	private String uploadContacts(Request r, User user) throws Exception {
		List<Contact> previous = user.contacts;
		if (r.get("full_update").equals("true")) user.contacts = new ArrayList<Contact>();
		NodeList list = parse(r.get("contact_list")).getElementsByTagName("contact");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			Contact contact = new Contact();
			contact.remoteId = element.getAttribute("remote_id");
			contact.name = childText(element, "display_name");
			for (Contact old : new ArrayList<Contact>(previous)) {
				if (old.remoteId.equals(contact.remoteId)) {
					contact.id = old.id;
					user.contacts.remove(old);
				}
			}
			if (contact.id == null) contact.id = "" + (++lastContactId);
			NodeList emails = element.getElementsByTagName("email");
			for (int e = 0; e < emails.getLength(); e++) contact.emails.add(emails.item(e).getTextContent().trim());
			NodeList phones = element.getElementsByTagName("phone_number");
			for (int p = 0; p < phones.getLength(); p++) contact.phones.add(phones.item(p).getTextContent().trim());
			user.contacts.add(contact);
		}
		return ok("<message>" + user.contacts.size() + " contacts stored</message>");
	}

	/**
	 * Answers the sequence that reads the text out, and queues the user's auto-reply to the sender
	 * as a send_sms push for the posting device.
	 */
	private String addChannelItem(Request r, User user) {
		String intro = "Text from " + r.get("sender_name");
		String text = r.get("text_item");
		if (user.autoReply.length() > 0 && devices.containsKey(r.get("device_id"))) {
			Map<String, String> push = new LinkedHashMap<String, String>();
			push.put("send_sms", "true");
			push.put("sms_send_to", r.get("reply_to"));
			push.put("sms_message", user.autoReply);
			push.put("device_id", r.get("device_id"));
			queuePush(devices.get(r.get("device_id")), push);
		}
		return ok("<sequence><play say=\"" + esc(enc(intro)) + "\" say_audio=\"" + speak(intro) + "\"/><play say=\"" + esc(enc(text))
				+ "\" say_audio=\"" + speak(text) + "\"/></sequence>");
	}

	private void queuePush(Device mDevice, Map<String, String> mPush) {
		if (mDevice.pushGuid.length() == 0) return;
		mPush.put("push_guid", mDevice.pushGuid);
		List<Map<String, String>> queue = pushes.get(mDevice.pushGuid);
		if (queue == null) {
			queue = new ArrayList<Map<String, String>>();
			pushes.put(mDevice.pushGuid, queue);
		}
		queue.add(mPush);
	}

	/**
	 * One push a line, its extras URL-encoded as a form.
	 */
	private String takePushes(String mPushGuid) throws Exception {
		StringBuilder sb = new StringBuilder();
		List<Map<String, String>> queue = pushes.remove(mPushGuid);
		if (queue != null) {
			for (Map<String, String> push : queue) {
				String sep = "";
				for (Map.Entry<String, String> extra : push.entrySet()) {
					sb.append(sep).append(enc(extra.getKey())).append('=').append(enc(extra.getValue()));
					sep = "&";
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	private String listDevices() {
		StringBuilder sb = new StringBuilder();
		for (Device device : devices.values()) {
			sb.append(device.id).append('|').append(device.user.email).append('|').append(device.type).append('|').append(device.pushGuid).append('\n');
		}
		return sb.toString();
	}

	private byte[] audio(String mToken) throws Exception {
		if (recordings.containsKey(mToken)) return recordings.get(mToken);
		if (spokenTexts.containsKey(mToken)) return Amr.speak(spokenTexts.get(mToken));
		return readData("audio/" + mToken + ".amr");
	}

	/**
	 * Text to speech cannot be had either: the token names audio with one burst of tone a word.
	 */
	private String speak(String mText) {
		String token = "say_" + Integer.toHexString(mText.hashCode());
		spokenTexts.put(token, mText);
		return token;
	}

	private List<Element> menuItems(String mMenuId) throws Exception {
		List<Element> items = new ArrayList<Element>();
		List<String> files = new ArrayList<String>();
		files.add("main_menu.xml");
		for (File dir : dataDirs) {
			String[] names = new File(dir, "sequences").list();
			for (int i = 0; names != null && i < names.length; i++) files.add("sequences/" + names[i]);
		}
		for (String file : files) {
			Document doc = parse(readText(file));
			for (String tag : new String[] { "main_menu", "menu" }) {
				NodeList menus = doc.getElementsByTagName(tag);
				for (int i = 0; i < menus.getLength() && items.isEmpty(); i++) {
					Element menu = (Element) menus.item(i);
					if (!menu.getAttribute("id").equals(mMenuId)) continue;
					for (Node child = menu.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.getNodeName().equals("menu_item") || child.getNodeName().equals("main_menu_item")) items.add((Element) child);
					}
				}
			}
		}
		return items;
	}

	private static Contact findContact(User mUser, String mId) {
		for (Contact c : mUser.contacts) {
			if (c.id.equals(mId)) return c;
		}
		return null;
	}

	private static String capabilities(Contact c) {
		List<String> capabilities = new ArrayList<String>();
		if (!c.emails.isEmpty()) capabilities.add("email");
		if (!c.phones.isEmpty()) {
			capabilities.add("text");
			capabilities.add("phone");
		}
		return String.join(",", capabilities);
	}

	private File dataFile(String mName) {
		for (File dir : dataDirs) {
			File file = new File(dir, mName);
			if (file.isFile()) return file;
		}
		return null;
	}

	private byte[] readData(String mName) throws IOException {
		File file = dataFile(mName);
		return file == null ? null : Files.readAllBytes(file.toPath());
	}

	private String readText(String mName) throws IOException {
		byte[] data = readData(mName);
		if (data == null) throw new IOException("no data file " + mName);
		return new String(data, StandardCharsets.UTF_8).replace("\r", "");
	}

	private static String stripDeclaration(String mXml) {
		return mXml.replaceFirst("^<\\?xml[^>]*\\?>\\s*", "").trim();
	}

	private static Document parse(String mXml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(mXml)));
	}

	private static String childText(Element mElement, String mTag) {
		NodeList list = mElement.getElementsByTagName(mTag);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	static String ok(String mData) {
		return "<hfp_response><status>200</status>" + mData + "</hfp_response>";
	}

	static String error(int mStatus, String mMessage) {
		return "<hfp_response><status>" + mStatus + "</status><error>" + esc(mMessage) + "</error></hfp_response>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The app URL-decodes names and say texts. */
	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * The fields of a post: a urlencoded form, or multipart whose first file part is the audio and
	 * whose text values are URL-encoded too. A field sent twice keeps its last non-empty value.
	 */
	static class Request {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		byte[] audio;

		Request(String mContentType, byte[] mBody) throws Exception {
			if (mContentType != null && mContentType.startsWith("multipart/form-data")) {
				byte[] boundary = ("--" + mContentType.substring(mContentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
				int at = indexOf(mBody, boundary, 0);
				while (at >= 0) {
					int start = at + boundary.length;
					if (start + 1 < mBody.length && mBody[start] == '-' && mBody[start + 1] == '-') break;
					int next = indexOf(mBody, boundary, start);
					int end = next < 0 ? mBody.length : next;
					String part = new String(mBody, start, end - start, StandardCharsets.ISO_8859_1);
					int headersEnd = part.indexOf("\r\n\r\n");
					String headers = part.substring(0, headersEnd);
					int bodyStart = start + headersEnd + 4;
					int bodyEnd = (end - 2 >= bodyStart && mBody[end - 2] == '\r' && mBody[end - 1] == '\n') ? end - 2 : end;
					String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
					if (headers.contains("filename=") && audio == null) {
						audio = Arrays.copyOfRange(mBody, bodyStart, bodyEnd);
					} else {
						put(name, new String(mBody, bodyStart, bodyEnd - bodyStart, StandardCharsets.UTF_8));
					}
					at = next;
				}
			} else {
				for (String pair : new String(mBody, StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}

		private void put(String mName, String mEncodedValue) throws Exception {
			String value = URLDecoder.decode(mEncodedValue, "UTF-8");
			if (value.length() > 0 || !fields.containsKey(mName)) fields.put(URLDecoder.decode(mName, "UTF-8"), value);
		}

		String get(String mName) {
			return fields.containsKey(mName) ? fields.get(mName) : "";
		}

		private static int indexOf(byte[] mData, byte[] mPattern, int mFrom) {
			outer: for (int i = mFrom; i <= mData.length - mPattern.length; i++) {
				for (int j = 0; j < mPattern.length; j++) {
					if (mData[i + j] != mPattern[j]) continue outer;
				}
				return i;
			}
			return -1;
		}
	}
}
