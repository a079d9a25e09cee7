/*
 * Part of the stand-in for the app's servers (see StubServer): a plain stand-in for the AWS
 * Translate endpoint (X-Amz-Target ...TranslateText), which can't be had here. It translates
 * nothing: it answers with the source text unchanged.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class Translate
{
	static void handle(HttpExchange ex) throws IOException
	{
		String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
		if (!target.endsWith(".TranslateText"))
		{
			StubServer.reply(ex, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\",\"message\":\"" + target + "\"}");
			return;
		}
		JsonObject request = JsonParser.parseString(StubServer.readBody(ex)).getAsJsonObject();
		JsonObject result = new JsonObject();
		result.add("TranslatedText", request.get("Text"));
		result.add("SourceLanguageCode", request.get("SourceLanguageCode"));
		result.add("TargetLanguageCode", request.get("TargetLanguageCode"));
		StubServer.reply(ex, 200, "application/x-amz-json-1.1", result.toString());
	}
}
