package spry.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Reads a configuration file line by line. Each trimmed line is handed, with the data file the
 * configuration is read for, to the rule reader; the rules it returns (null for none) are kept.
 */
public class ConfigFileReader {
	public static List<ConfigRule> read(File configFile, File dataFile, BiFunction<String, File, ConfigRule> ruleReader)
			throws IOException {
		List<ConfigRule> rules = new ArrayList<ConfigRule>();
		for (String line : Files.readAllLines(configFile.toPath(), Charset.defaultCharset())) {
			ConfigRule rule = ruleReader.apply(line.trim(), dataFile);
			if (rule != null) rules.add(rule);
		}
		return rules;
	}
}
