/*
 * Caches one loaded IBConfiguration per file name in a static map under the class lock, so each
 * file is read once per process and later edits to it are not seen. The file is read as UTF-8, and
 * each getter trims the value it returns.
 */
package ib.frame.conf;

import ib.frame.exception.SysException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A properties file of the configuration folder (system property ib.conf.dir, default conf),
 * loaded once per name.
 */
public class IBConfiguration {
	private static final Map<String, IBConfiguration> instances = new HashMap<>();

	private final Properties props = new Properties();

	private IBConfiguration(Path file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			props.load(reader);
		}
	}

	public static synchronized IBConfiguration getInstance(String name) throws SysException {
		IBConfiguration conf = instances.get(name);
		if (conf == null) {
			try {
				conf = new IBConfiguration(Path.of(System.getProperty("ib.conf.dir", "conf"), name));
			} catch (IOException e) {
				throw new SysException(e);
			}
			// Only a successful load is cached; a failed one throws, and the next call tries
			// again.
			instances.put(name, conf);
		}
		return conf;
	}

	public String get(String key, String def) {
		String value = props.getProperty(key, def);
		return (value == null) ? null : value.trim();
	}

	public int getInt(String key, int def) {
		String value = props.getProperty(key);
		// Malformed text throws NumberFormatException rather than falling back to def.
		return (value == null || value.isBlank()) ? def : Integer.parseInt(value.trim());
	}

	public boolean getBoolean(String key, boolean def) {
		String value = props.getProperty(key);
		// Any text other than true, in any case, gives false, not def.
		return (value == null || value.isBlank()) ? def : Boolean.parseBoolean(value.trim());
	}
}
