/*
 * Rebuilds a DefaultPartResultHolder from json. Each "parts" element is deserialized as a
 * PartInsertion by the Gson context and added in array order, and then the test summaries are put
 * into the holder's own BasicSummaryList. Specific summaries are keyed by test and TesterHeadSite
 * group, combined ones by test alone, and summaries lacking those keys are skipped. The helpers
 * read missing values as defaults: 0 for counts, null for statistics and an empty array for lists.
 */
package spry.model.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.test.ParametricTest;
import spry.util.FixedStatsSummary;

/**
 * Reads the parts and test statistics of an insertion written by JsonExport:
 * {"parts": [...], "basicSummaryList": {"specific": [...], "combined": [...]}}. Each test summary
 * is rebuilt on a FixedStatsSummary with the statistics the json gives.
 */
public class DefaultPartResultHolderTypeAdapter implements JsonDeserializer<DefaultPartResultHolder> {

	@Override
	public DefaultPartResultHolder deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		DefaultPartResultHolder holder = new DefaultPartResultHolder();
		JsonObject o = json.getAsJsonObject();
		for (JsonElement e : array(o, "parts"))
			holder.addPart(context.deserialize(e, PartInsertion.class));
		BasicSummaryList<TesterHeadSite> list = holder.getBasicSummaryList();
		// A missing summary object is treated as empty, so both loops below run zero times.
		JsonObject summaries = o.has("basicSummaryList") ? o.getAsJsonObject("basicSummaryList") : new JsonObject();
		for (JsonElement e : array(summaries, "specific")) {
			BasicSummary<TesterHeadSite> s = summary(e.getAsJsonObject(), context);
			if (s.getTest() != null && s.getSummaryGroup() != null)
				list.specificSummaries.put(s.getTest(), s.getSummaryGroup(), s);
		}
		for (JsonElement e : array(summaries, "combined")) {
			BasicSummary<TesterHeadSite> s = summary(e.getAsJsonObject(), context);
			if (s.getTest() != null)
				list.combinedSummaries.put(s.getTest(), s);
		}
		return holder;
	}

	/**
	 * Yields an empty array when the key is absent or holds something other than an array, so
	 * callers can loop without checks. It is package-private because BinSummaryListGsonAdapter
	 * uses it too.
	 */
	static JsonArray array(JsonObject o, String name) {
		return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
	}

	private static BasicSummary<TesterHeadSite> summary(JsonObject o, JsonDeserializationContext context) {
		// Without a "test" object the test stays null, and deserialize then skips the summary.
		JsonObject test = o.has("test") ? o.getAsJsonObject("test") : null;
		// a parametric test is written with its STDF option flags
		Test t = test == null ? null : context.deserialize(test, test.has("opt_flag") ? ParametricTest.class : Test.class);
		BasicSummary<TesterHeadSite> s = new BasicSummary<>(t, context.deserialize(o.get("summaryGroup"), TesterHeadSite.class),
				new FixedStatsSummary());
		// Missing execution and failure counts become 0. Alarms are set only when present, so
		// otherwise the summary keeps its own starting value.
		s.setExecutions(integer(o, "executions"));
		s.setFailures(integer(o, "failures"));
		if (o.has("alarms"))
			s.setAlarms(integer(o, "alarms"));
		// Each statistic is a Double, and it is null when the key is missing or holds json null,
		// e.g. "cpk": null gives null.
		s.setArithmeticMean(real(o, "mean"));
		s.setVariance(real(o, "variance"));
		s.setStandardDeviation(real(o, "standardDeviation"));
		s.setMedian(real(o, "median"));
		s.setQ1(real(o, "q1"));
		s.setQ3(real(o, "q3"));
		s.setCpk(real(o, "cpk"));
		s.setCpl(real(o, "cpl"));
		s.setCpu(real(o, "cpu"));
		// Min and max are read as float and set only when present.
		if (o.has("min"))
			s.setMin(o.get("min").getAsFloat());
		if (o.has("max"))
			s.setMax(o.get("max").getAsFloat());
		return s;
	}

	private static int integer(JsonObject o, String name) {
		return o.has(name) ? o.get(name).getAsInt() : 0;
	}

	private static Double real(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsDouble() : null;
	}
}
