/* Stand-in of the game server's plug-in API (org.bukkit), not the real one: a plug-in's settings. */
package org.bukkit.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Values read from YAML; a key missing here is looked up in the defaults, and then the caller's default. */
public class ConfigurationSection {
	private final Map<String, Object> values;
	private final ConfigurationSection defaults;
	private boolean copyDefaults;

	public ConfigurationSection(Map<String, Object> values, ConfigurationSection defaults) {
		this.values = values;
		this.defaults = defaults;
	}

	/** Reads a YAML file, or nothing when it does not exist. */
	public static Map<String, Object> read(File file) throws IOException {
		if (!file.exists()) {
			return new LinkedHashMap<>();
		}
		try (InputStream in = new FileInputStream(file)) {
			return read(in);
		}
	}

	public static Map<String, Object> read(InputStream in) {
		Map<String, Object> map = new Yaml().load(in);
		return map == null ? new LinkedHashMap<>() : map;
	}

	/** The file's options are the section's own: options().copyDefaults(true). */
	public ConfigurationSection options() {
		return this;
	}

	/** With true, saving writes the defaults that the values lack. */
	public void copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
	}

	private Object get(String path) {
		Object value = values.get(path);
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def) {
		return get(path) instanceof Boolean value ? value : def;
	}

	public int getInt(String path) {
		return getInt(path, 0);
	}

	public int getInt(String path, int def) {
		return get(path) instanceof Number value ? value.intValue() : def;
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null ? def : value.toString();
	}

	/** A new list, which the caller may change. */
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (get(path) instanceof List<?> value) {
			value.forEach(item -> list.add(String.valueOf(item)));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		ConfigurationSection sectionDefaults = defaults == null ? null : defaults.getConfigurationSection(path);
		if (values.get(path) instanceof Map<?, ?> section) {
			return new ConfigurationSection((Map<String, Object>) section, sectionDefaults);
		}
		return sectionDefaults;
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}

	public void save(File file) throws IOException {
		if (copyDefaults && defaults != null) {
			copy(defaults.values, values);
		}
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(values, out);
		}
	}

	@SuppressWarnings("unchecked")
	private static void copy(Map<String, Object> from, Map<String, Object> to) {
		from.forEach((key, value) -> {
			Object own = to.putIfAbsent(key, value);
			if (own instanceof Map && value instanceof Map) {
				copy((Map<String, Object>) value, (Map<String, Object>) own);
			}
		});
	}
}
