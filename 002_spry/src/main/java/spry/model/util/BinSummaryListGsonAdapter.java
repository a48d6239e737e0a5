/*
 * Turns the json object into a BinSummaryList by reading its "specific" and "combined" arrays
 * through DefaultPartResultHolderTypeAdapter.array, which yields an empty array for a missing key.
 * Each element becomes a BinSummary whose group and bin are deserialized by the Gson context with
 * the classes taken from the target type. Specific summaries are keyed by bin and group, combined
 * ones by bin alone. Part counts are set only when present.
 */
package spry.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.equipment.TesterHeadSite;

/**
 * Reads a bin summary list written by JsonExport: {"specific": [...], "combined": [...]}, each
 * summary {"bin", "summaryGroup", "totalPartsInBin", "supersededPartsInBin"}. The group and bin
 * classes come from the list's type arguments (TesterHeadSite and HardBin when it has none).
 */
public class BinSummaryListGsonAdapter implements JsonDeserializer<BinSummaryList<?, ?>> {

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public BinSummaryList<?, ?> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		// args[0] is the group class and args[1] the bin class. A raw target type has no
		// arguments, so the defaults are used.
		Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()
				: new Type[] { TesterHeadSite.class, HardBin.class };
		BinSummaryList list = new BinSummaryList();
		JsonObject o = json.getAsJsonObject();
		for (JsonElement e : DefaultPartResultHolderTypeAdapter.array(o, "specific")) {
			BinSummary s = summary(e.getAsJsonObject(), args, context);
			// A field missing from the json deserializes to null through the Gson context, and
			// such an entry is skipped rather than put under a null key.
			if (s.getBin() != null && s.getSummaryGroup() != null)
				list.specificSummaries.put(s.getBin(), s.getSummaryGroup(), s);
		}
		for (JsonElement e : DefaultPartResultHolderTypeAdapter.array(o, "combined")) {
			BinSummary s = summary(e.getAsJsonObject(), args, context);
			if (s.getBin() != null)
				list.combinedSummaries.put(s.getBin(), s);
		}
		return list;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static BinSummary summary(JsonObject o, Type[] args, JsonDeserializationContext context) {
		BinSummary s = new BinSummary(context.deserialize(o.get("summaryGroup"), args[0]), context.deserialize(o.get("bin"), args[1]));
		if (o.has("totalPartsInBin"))
			s.setTotalPartsInBin(o.get("totalPartsInBin").getAsLong());
		if (o.has("supersededPartsInBin"))
			s.setSupersededPartsInBin(o.get("supersededPartsInBin").getAsLong());
		return s;
	}
}
