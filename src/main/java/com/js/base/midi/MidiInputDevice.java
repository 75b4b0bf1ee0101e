/*
 * Holds what is known of one MIDI input: the id must not be null, while the other four strings may
 * be.
 */
package com.js.base.midi;

import java.util.Objects;

public final class MidiInputDevice {
	private final String id;
	private final String name;
	private final String vendor;
	private final String description;
	private final String version;

	public MidiInputDevice(String id, String name, String vendor, String description, String version) {
		this.id = Objects.requireNonNull(id, "id");
		this.name = name;
		this.vendor = vendor;
		this.description = description;
		this.version = version;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getVendor() { return vendor; }
	public String getDescription() { return description; }
	public String getVersion() { return version; }

	/**
	 * Shows only the name, which prints as "null" when the constructor was given none.
	 */
	@Override
	public String toString() { return name; }
}
