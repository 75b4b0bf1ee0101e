/*
 * Immutable record of one open, close or error transition, stamped with the time it was created.
 */
package com.js.base.midi;

import java.time.Instant;
import java.util.Objects;

public final class MidiInputStatusEvent {
	public enum Status { OPENED, CLOSED, ERROR }

	private final Status status;
	private final MidiInputDevice device;
	private final String message;
	private final Throwable cause;
	/**
	 * Taken at construction, not when a listener receives the event.
	 */
	private final Instant occurredAt = Instant.now();

	public MidiInputStatusEvent(Status status, MidiInputDevice device, String message, Throwable cause) {
		this.status = Objects.requireNonNull(status, "status");
		// May be null, as for an enumeration error not tied to any port.
		this.device = device;
		this.message = Objects.requireNonNull(message, "message");
		// The manager passes null here for OPENED and CLOSED events.
		this.cause = cause;
	}

	public Status getStatus() { return status; }
	public MidiInputDevice getDevice() { return device; }
	public String getMessage() { return message; }
	public Throwable getCause() { return cause; }
	public Instant getOccurredAt() { return occurredAt; }
}
