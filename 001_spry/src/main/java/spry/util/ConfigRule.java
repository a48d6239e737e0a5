package spry.util;

/**
 * A rule read from one line of a configuration file by ConfigFileReader.
 */
public interface ConfigRule {
}
