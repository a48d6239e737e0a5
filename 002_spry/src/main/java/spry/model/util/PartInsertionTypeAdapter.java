package spry.model.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import spry.model.part.DefaultPartInsertion;
import spry.model.part.PartInsertion;

/**
 * Reads a part written by JsonExport (the fields of AbstractPartInsertion, without its insertion
 * and result records) as a DefaultPartInsertion, whatever kind of part it was written from.
 */
public class PartInsertionTypeAdapter implements JsonDeserializer<PartInsertion> {

	@Override
	public PartInsertion deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		return context.deserialize(json, DefaultPartInsertion.class);
	}
}
