package spry.input;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.Map;

import spry.reader.CsvToStdfReader;

/**
 * Reads the JSON form of the table CsvToStdfReader reads and hands it on as STDF records:
 * {"MIR": {"lot_id": "LOT1", ...}, "SDR": {...}, "WIR": {...},
 *  "tests": [{"number": 10, "name": "VDD", "units": "V", "lowLimit": 1, "highLimit": 2}, ...],
 *  "parts": [{"part": "1", "head": 1, "site": 1, "hardBin": 1, "softBin": 1, "x": 0, "y": 0,
 *  "results": [1.5, ...]}, ...]}, the results in the order of the tests (null for none).
 */
public class JsonImporter extends CsvToStdfReader {

	@Override
	protected void parse(BufferedReader in) {
		JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : json.entrySet())
			if (e.getValue().isJsonObject())
				for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet())
					fields.put(e.getKey() + "." + f.getKey(), f.getValue().getAsString());
		if (json.has("tests"))
			for (JsonElement t : json.getAsJsonArray("tests"))
				tests.add(new Gson().fromJson(t, TestColumn.class));
		if (!json.has("parts"))
			return;
		for (JsonElement p : json.getAsJsonArray("parts")) {
			Map<String, String> part = new LinkedHashMap<>();
			Float[] values = new Float[tests.size()];
			for (Map.Entry<String, JsonElement> e : p.getAsJsonObject().entrySet()) {
				if (e.getKey().equals("results")) {
					for (int i = 0; i < values.length && i < e.getValue().getAsJsonArray().size(); i++) {
						JsonElement v = e.getValue().getAsJsonArray().get(i);
						values[i] = v.isJsonNull() ? null : v.getAsFloat();
					}
				} else if (!e.getValue().isJsonNull()) {
					part.put(e.getKey().toLowerCase(), e.getValue().getAsString());
				}
			}
			parts.add(part);
			results.add(values);
		}
	}
}
