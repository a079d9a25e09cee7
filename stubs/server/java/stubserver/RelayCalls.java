/*
 * Part of the stand-in for the app's servers (see StubServer): the IM relays. Chat (typeu 3) and
 * call signals (14-20, 31-35) go to their target unchanged, but a friend-chat text (typeu 3, cy 0,
 * ty 0), which the app encrypts for the transport (AES, the "aes.key" setting), goes on decrypted
 * (a private chat's, cy 3, stays encrypted); a temporary-chat message (42) goes to
 * the body's "t" as 43; a group message (44) goes as 45 to every other member of the group "t"
 * (of the world channel "-1": every other user online), with the body unchanged and a new
 * fingerprint per delivery. Each message is kept in the store, undelivered until its receiver
 * acknowledges it, for the offline-message calls.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;

public class RelayCalls implements StubServer.Calls
{
	@Override
	public void register(StubServer server)
	{
		ImServer im = server.im;
		Store store = server.store;
		ImServer.DataHandler unchanged = (from, p) ->
				im.deliver(store.addMessage(p.fp(), from.uid(), p.to(), p.typeu(), p.data()), p.to(), p.fp(), p.typeu());
		im.on(3, (from, p) -> {
			JsonObject body = p.json();
			if ((!body.has("cy") || body.get("cy").getAsInt() == 0) && body.get("ty").getAsInt() == 0)
			{
				try
				{
					body.addProperty("m", new String(server.aes(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(body.get("m").getAsString())), StandardCharsets.UTF_8));
				}
				catch (GeneralSecurityException | IllegalArgumentException e)
				{
					from.error(ImServer.NOT_HANDLED, "a friend-chat text not encrypted with the app's key");
					return;
				}
				p.dataContent = body.toString();
			}
			unchanged.handle(from, p);
		});
		for (int typeu = 14; typeu <= 20; typeu++)
			im.on(typeu, unchanged);
		for (int typeu = 31; typeu <= 35; typeu++)
			im.on(typeu, unchanged);
		im.on(42, (from, p) -> {
			String to = p.json().get("t").getAsString();
			im.deliver(store.addMessage(p.fp(), from.uid(), to, 42, p.data()), to, p.fp(), 43);
		});
		im.on(44, (from, p) -> {
			String gid = p.json().get("t").getAsString();
			Store.Group g = store.groups.get(gid);
			boolean world = "-1".equals(gid);
			if (g == null && !world)
			{
				from.error(ImServer.NOT_HANDLED, "no group " + gid);
				return;
			}
			Store.Msg m = store.addMessage(p.fp(), from.uid(), gid, 44, p.data());
			for (String member : world ? im.onlineUids() : g.members.keySet())
			{
				if (!member.equals(from.uid()))
					im.deliver(m, member, UUID.randomUUID().toString(), 45);
			}
		});
	}
}
