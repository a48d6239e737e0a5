package spry.output;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import spry.model.BasicSummary;
import spry.model.LotInsertion;
import spry.model.bin.BinSummary;
import spry.model.part.AbstractPartInsertion;
import spry.model.util.SummaryList;

/**
 * Writes lot insertions as a json array, the summary of a file that StdfScanClient reads back as
 * ActualLotInsertion[]. The model objects are written as Gson writes them (transient fields left
 * out) except: a file is its path; a map keyed by objects (the head/sites) a list of [key, value]
 * pairs; a part leaves out its insertion, its result records and the
 * fields of its STDF record; a field that hides an inherited one is left out; a bin or test summary list is {"specific": [...], "combined": [...]},
 * a bin summary {"bin", "summaryGroup", "totalPartsInBin", "supersededPartsInBin"} and a test
 * summary its fields with the statistics filled in ("n", "sum", "mean", "variance",
 * "standardDeviation", "min", "max", "median", "q1", "q3").
 */
public class JsonExport {

	private static final Gson gson = new GsonBuilder()
			.serializeSpecialFloatingPointValues()
			.enableComplexMapKeySerialization()
			.setExclusionStrategies(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes f) {
					return f.getDeclaringClass().getPackage().getName().equals("spry.reader.stdf")
							|| (f.getDeclaringClass() == AbstractPartInsertion.class
									&& (f.getName().equals("insertion") || f.getName().equals("partResultList")))
							|| hidesInheritedField(f);
				}

				@Override
				public boolean shouldSkipClass(Class<?> c) {
					return false;
				}
			})
			.registerTypeHierarchyAdapter(File.class, (JsonSerializer<File>) (f, t, c) -> new JsonPrimitive(f.getPath()))
			.registerTypeHierarchyAdapter(SummaryList.class, (JsonSerializer<SummaryList<?, ?, ?>>) JsonExport::summaryList)
			.create();

	public static void exportLi(Collection<? extends LotInsertion> insertions, BufferedWriter writer) throws IOException {
		try {
			gson.toJson(new ArrayList<LotInsertion>(insertions), writer);
			writer.flush();
		} catch (JsonIOException e) {
			throw new IOException(e);
		}
	}

	/** True for a field that hides one of a superclass (as MprSinglePinTest's index does Test's). */
	private static boolean hidesInheritedField(FieldAttributes f) {
		for (Class<?> c = f.getDeclaringClass().getSuperclass(); c != null; c = c.getSuperclass())
			try {
				c.getDeclaredField(f.getName());
				return true;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		return false;
	}

	private static JsonElement summaryList(SummaryList<?, ?, ?> list, Type type, JsonSerializationContext c) {
		JsonObject json = new JsonObject();
		json.add("specific", summaries(list.getAllSpecificSummaries(), c));
		json.add("combined", summaries(list.getCombinedSummaries().values(), c));
		return json;
	}

	private static JsonArray summaries(Collection<?> summaries, JsonSerializationContext c) {
		JsonArray array = new JsonArray();
		for (Object s : summaries) {
			if (s instanceof BasicSummary) {
				BasicSummary<?> bs = (BasicSummary<?>) s;
				JsonObject json = c.serialize(bs).getAsJsonObject();
				json.addProperty("n", bs.getN());
				json.addProperty("sum", bs.getSum());
				json.addProperty("mean", bs.getMean());
				json.addProperty("variance", bs.getVariance());
				json.addProperty("standardDeviation", bs.getStandardDeviation());
				json.addProperty("min", bs.getMin());
				json.addProperty("max", bs.getMax());
				json.addProperty("median", bs.getMedian());
				json.addProperty("q1", bs.getQ1());
				json.addProperty("q3", bs.getQ3());
				array.add(json);
			} else if (s instanceof BinSummary) {
				BinSummary<?, ?> bs = (BinSummary<?, ?>) s;
				JsonObject json = new JsonObject();
				json.add("bin", c.serialize(bs.getBin()));
				json.add("summaryGroup", c.serialize(bs.getSummaryGroup()));
				json.addProperty("totalPartsInBin", bs.getTotalPartsInBin());
				json.addProperty("supersededPartsInBin", bs.getSupersededPartsInBin());
				array.add(json);
			}
		}
		return array;
	}
}
