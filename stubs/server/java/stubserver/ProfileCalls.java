/*
 * Part of the stand-in for the app's servers (see StubServer): the account's own settings and
 * profile. Sign-up by SMS code (sms/sendSmsMsg keeps a new code per number, which the stand-in does
 * not send anywhere: smsCode() gives it; with the "setting.is_sms_code=1" setting, 1008-1-7 takes
 * only a form carrying the number's last code), forgot password (1008-3-9: the mail is recorded),
 * security questions (the "questions" setting, '|'-separated; question/getQuestionList,
 * question/setPro), change password (index/updatePassword), the profile edits (1008-1-8 nickname
 * and sex, 1008-1-9 password, 1008-1-22 what's-up, 1008-1-24 description), profile photos (a
 * multipart POST to /user_photo_upload, kept with a thumbnail "th_<name>", served under
 * /user_photo/) and voice intros (their object-store upload made known by a form POST to
 * /user_voice_upload), and their lists (1008-10-9).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

public class ProfileCalls implements StubServer.Calls
{
	/** Answer code of a sign-up whose SMS code is missing or wrong. */
	static final int WRONG_VERIFY_CODE = 10010;
	static final int RES_TYPE_PHOTO = 0, RES_TYPE_PVOICE = 1;
	static final int THUMBNAIL_SIZE = 200;
	static final String DEFAULT_QUESTIONS = "What was the name of your first school?|What is your mother's first name?|In which city were you born?";

	private static final Map<StubServer, ProfileCalls> OF = Collections.synchronizedMap(new WeakHashMap<>());

	/** "<nation_code> <mobile>" -> the last code sent to it */
	private final Map<String, String> smsCodes = new HashMap<>();
	/** every mail that asked for its password, oldest first */
	public final List<String> forgotPasswordMails = new ArrayList<>();
	/** uid -> {question_id, answer} */
	public final Map<String, JsonObject> securityAnswers = new HashMap<>();
	/** photo file name (and "th_" + it) -> its bytes */
	private final Map<String, byte[]> photoFiles = new HashMap<>();
	private final Random random = new Random();

	/** This area's records of a running server. */
	public static ProfileCalls of(StubServer server)
	{
		return OF.get(server);
	}

	/** The last code sms/sendSmsMsg made for the number (null if none). */
	public static String smsCode(StubServer server, String nationCode, String mobile)
	{
		synchronized (server.store)
		{
			return of(server).smsCodes.get(nationCode + " " + mobile);
		}
	}

	/**
	 * Whether a sign-up form (UserRegisterDTO JSON) may go on: with the "setting.is_sms_code=1"
	 * setting it must carry the number's last SMS code, which is then used up.
	 */
	static boolean verifyCodeAccepted(StubServer server, JsonObject form)
	{
		if (server.setting("setting.is_sms_code", 0) != 1)
			return true;
		String key = AccountCalls.str(form, "nation_code") + " " + AccountCalls.str(form, "phone");
		String code = of(server).smsCodes.get(key);
		if (code == null || !code.equals(AccountCalls.str(form, "verify_code")))
			return false;
		of(server).smsCodes.remove(key);
		return true;
	}

	@Override
	public void register(StubServer server)
	{
		OF.put(server, this);
		Store store = server.store;

		server.api("sms/sendSmsMsg", body -> {
			String mobile = AccountCalls.str(body, "mobile"), nationCode = AccountCalls.str(body, "nation_code");
			if (mobile == null || mobile.isEmpty() || nationCode == null || nationCode.isEmpty())
				return StubServer.refuse(WRONG_VERIFY_CODE, "no number");
			smsCodes.put(nationCode + " " + mobile, String.format("%06d", random.nextInt(1000000)));
			return StubServer.ok(null);
		});

		// the mail as it is
		server.rest("1008-3-9", call -> {
			forgotPasswordMails.add(call.newData);
			return StubServer.Answer.ok(null);
		});

		server.api("question/getQuestionList", body -> {
			List<Map<String, Object>> list = new ArrayList<>();
			for (String q : server.setting("questions", DEFAULT_QUESTIONS).split("\\|"))
			{
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("id", list.size() + 1);
				item.put("question", q);
				list.add(item);
			}
			return StubServer.ok(list);
		});

		// QuestionRequest {question_id, answer, token}
		server.api("question/setPro", body -> {
			String uid = store.tokens.get(AccountCalls.str(body, "token"));
			if (uid == null)
				return StubServer.refuse(10001, "not logged in");
			JsonObject answer = new JsonObject();
			answer.add("question_id", body.get("question_id"));
			answer.add("answer", body.get("answer"));
			securityAnswers.put(uid, answer);
			return StubServer.ok(null);
		});

		// SavePasswordRequest {enter_psw, enter_psw_again, token}
		server.api("index/updatePassword", body -> {
			Store.User u = store.users.get(store.tokens.get(AccountCalls.str(body, "token")));
			String psw = AccountCalls.str(body, "enter_psw");
			if (u == null)
				return StubServer.refuse(10001, "not logged in");
			if (psw == null || psw.isEmpty() || !psw.equals(AccountCalls.str(body, "enter_psw_again")))
				return StubServer.refuse(WalletCalls.BAD_REQUEST, "the two passwords differ");
			u.password = psw;
			return StubServer.ok(null);
		});

		// {nickName, sex, uid} -> "1"
		server.rest("1008-1-8", call -> {
			JsonObject q = call.json();
			Store.User u = store.users.get(AccountCalls.str(q, "uid"));
			if (u == null)
				return StubServer.Answer.ok("0");
			u.info.add("nickname", q.get("nickName"));
			u.info.add("user_sex", q.get("sex"));
			return StubServer.Answer.ok("1");
		});

		// {uid, old_psw, psw} -> "1", or "2" when the old password is wrong
		server.rest("1008-1-9", call -> {
			JsonObject q = call.json();
			Store.User u = store.users.get(AccountCalls.str(q, "uid"));
			if (u == null || u.password == null || !u.password.equals(AccountCalls.str(q, "old_psw")))
				return StubServer.Answer.ok("2");
			u.password = AccountCalls.str(q, "psw");
			return StubServer.Answer.ok("1");
		});

		server.rest("1008-1-22", call -> setInfo(store, call.json(), "whats_up", "whatsUp"));
		server.rest("1008-1-24", call -> setInfo(store, call.json(), "user_desc", "userDesc"));

		// {user_uid, res_type} -> [file name, ...], newest first
		server.rest("1008-10-9", call -> {
			JsonObject q = call.json();
			Map<String, List<String>> all = q.get("res_type").getAsInt() == RES_TYPE_PVOICE ? store.profileVoices : store.profilePhotos;
			List<String> files = all.getOrDefault(AccountCalls.str(q, "user_uid"), Collections.emptyList());
			JsonArray answer = new JsonArray();
			for (int i = files.size() - 1; i >= 0; i--)
				answer.add(files.get(i));
			return StubServer.Answer.ok(answer.toString());
		});

		server.page("/user_photo_upload", ex -> {
			int status;
			synchronized (store)
			{
				status = uploadPhoto(store, ex);
			}
			send(ex, status, "text/plain", new byte[0]);
		});

		server.page("/user_photo/", ex -> {
			byte[] bytes;
			synchronized (store)
			{
				bytes = photoFiles.get(ex.getRequestURI().getPath().substring("/user_photo/".length()));
			}
			if (bytes == null)
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "image/jpeg", bytes);
		});

		// form {user_uid, file_name, s3, fileSize}
		server.page("/user_voice_upload", ex -> {
			Map<String, String> form = StubServer.parseForm(StubServer.readBody(ex));
			int status = 400;
			synchronized (store)
			{
				if (store.users.containsKey(form.get("user_uid")) && form.get("file_name") != null)
				{
					store.profileVoices.computeIfAbsent(form.get("user_uid"), k -> new ArrayList<>()).add(form.get("file_name"));
					status = 200;
				}
			}
			send(ex, status, "text/plain", new byte[0]);
		});
	}

	private static StubServer.Answer setInfo(Store store, JsonObject q, String key, String field)
	{
		Store.User u = store.users.get(AccountCalls.str(q, "uid"));
		if (u == null)
			return StubServer.Answer.ok("0");
		u.info.add(field, q.get(key));
		return StubServer.Answer.ok("1");
	}

	/** multipart form {user_uid, file_name, file} -> an HTTP status */
	private int uploadPhoto(Store store, HttpExchange ex) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary="))
			return 400;
		Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + "boundary=".length()));
		String uid = parts.containsKey("user_uid") ? new String(parts.get("user_uid"), StandardCharsets.UTF_8) : null;
		String name = parts.containsKey("file_name") ? new String(parts.get("file_name"), StandardCharsets.UTF_8) : null;
		byte[] file = parts.get("file");
		if (!store.users.containsKey(uid) || name == null || name.contains("/") || file == null)
			return 400;
		photoFiles.put(name, file);
		photoFiles.put("th_" + name, thumbnail(file));
		store.profilePhotos.computeIfAbsent(uid, k -> new ArrayList<>()).add(name);
		return 200;
	}

	/** The parts of a multipart/form-data body by their field name. */
	static Map<String, byte[]> multipart(byte[] body, String boundary)
	{
		Map<String, byte[]> parts = new HashMap<>();
		// ISO-8859-1 keeps one char per byte, so string positions are byte positions
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int at = text.indexOf(delimiter);
		while (at >= 0)
		{
			int headersStart = at + delimiter.length() + 2;
			int next = text.indexOf("\r\n" + delimiter, headersStart);
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String headers = text.substring(headersStart, headersEnd);
			int n = headers.indexOf("name=\"");
			if (n >= 0)
			{
				String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
				byte[] content = new byte[next - headersEnd - 4];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				parts.put(name, content);
			}
			at = next + 2;
		}
		return parts;
	}

	/** A JPEG of at most THUMBNAIL_SIZE pixels a side; the bytes as they are if they are no picture. */
	static byte[] thumbnail(byte[] picture) throws IOException
	{
		BufferedImage in = ImageIO.read(new ByteArrayInputStream(picture));
		if (in == null)
			return picture;
		double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(in.getWidth(), in.getHeight()));
		int w = Math.max(1, (int) Math.round(in.getWidth() * scale)), h = Math.max(1, (int) Math.round(in.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(in, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
