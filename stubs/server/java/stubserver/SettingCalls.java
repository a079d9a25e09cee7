/*
 * Part of the stand-in for the app's servers (see StubServer): the lan API calls that the start
 * makes. index/system_setting answers the ServiceSetting fields given as "setting.<field>=value"
 * settings; sensitive/getSensitiveInfo answers the words of the "sensitive.words" setting
 * (comma-separated).
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingCalls implements StubServer.Calls
{
	@Override
	public void register(StubServer server)
	{
		server.api("index/system_setting", body -> {
			Map<String, Object> setting = new LinkedHashMap<>();
			for (String key : server.settings.stringPropertyNames())
			{
				if (key.startsWith("setting."))
				{
					String value = server.settings.getProperty(key);
					setting.put(key.substring("setting.".length()), value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
				}
			}
			return StubServer.ok(setting);
		});
		server.api("sensitive/getSensitiveInfo", body -> {
			List<Map<String, Object>> words = new ArrayList<>();
			for (String w : server.setting("sensitive.words", "").split(","))
			{
				if (w.trim().isEmpty())
					continue;
				Map<String, Object> shield = new LinkedHashMap<>();
				shield.put("id", words.size() + 1);
				shield.put("title", w.trim());
				words.add(shield);
			}
			return StubServer.ok(words);
		});
	}
}
