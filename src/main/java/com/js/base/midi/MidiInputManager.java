/*
 * Lets callers list MIDI input ports, keep at most one of them open, and pass each incoming
 * message to registered listeners while reporting open, close and error transitions to status
 * listeners. Ports come from enumerating devices through DeviceAccess, and each is given a string
 * id that openInput later matches against a fresh enumeration. Opening attaches a Session whose
 * receiver forwards messages only while that session is the active one. State changes happen under
 * one lock; the status events they produce are collected in a list and delivered after the lock is
 * released. close ends the manager for good, while closeInput allows a later openInput.
 */
package com.js.base.midi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public final class MidiInputManager implements AutoCloseable {
	private static final System.Logger LOG = System.getLogger(MidiInputManager.class.getName());
	/**
	 * Guards closed and every write to active; status events are collected while it is held and
	 * sent after it is released.
	 */
	private final Object lock = new Object();
	private final DeviceAccess access;
	/**
	 * Copy-on-write, so dispatch iterates a snapshot and listeners added or removed mid-dispatch
	 * don't disturb the loop in progress.
	 */
	private final CopyOnWriteArrayList<MidiInputListener> listeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<MidiInputStatusListener> statusListeners = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because getActiveInput, isInputOpen and the receiver read it without the lock; null
	 * means no input is open.
	 */
	private volatile Session active;
	/**
	 * Read and written only under lock; once true, getInputDevices and openInput throw
	 * IllegalStateException.
	 */
	private boolean closed;

	public MidiInputManager() {
		this(new DeviceAccess() {
			@Override
			public MidiDevice.Info[] getDeviceInfo() {
				return MidiSystem.getMidiDeviceInfo();
			}

			@Override
			public MidiDevice getDevice(MidiDevice.Info info) throws MidiUnavailableException {
				return MidiSystem.getMidiDevice(info);
			}
		});
	}

	/**
	 * Package-private constructor that takes any DeviceAccess; the public constructor passes one
	 * backed by MidiSystem.
	 */
	MidiInputManager(DeviceAccess access) {
		this.access = Objects.requireNonNull(access, "access");
	}

	/**
	 * Any failure here, including use after close, is reported as an ERROR event with no device
	 * and then rethrown.
	 */
	public List<MidiInputDevice> getInputDevices() throws MidiUnavailableException {
		try {
			synchronized (lock) {
				ensureNotClosed();
				var ports = new ArrayList<MidiInputDevice>();
				for (var port : enumerate()) ports.add(port.description);
				return List.copyOf(ports);
			}
		} catch (MidiUnavailableException | RuntimeException ex) {
			notifyStatus(error(null, "Could not enumerate MIDI inputs", ex));
			throw ex;
		}
	}

	public void addInputListener(MidiInputListener listener) {
		// Duplicate registrations are ignored, so a listener is invoked once per message.
		listeners.addIfAbsent(Objects.requireNonNull(listener, "listener"));
	}

	public void removeInputListener(MidiInputListener listener) {
		listeners.remove(listener);
	}

	public void addStatusListener(MidiInputStatusListener listener) {
		statusListeners.addIfAbsent(Objects.requireNonNull(listener, "listener"));
	}

	public void removeStatusListener(MidiInputStatusListener listener) {
		statusListeners.remove(listener);
	}

	public Optional<MidiInputDevice> getActiveInput() {
		var session = active;
		return session == null ? Optional.empty() : Optional.of(session.port.description);
	}

	public boolean isInputOpen() {
		return active != null;
	}

	public void openInput(String deviceId) throws MidiUnavailableException {
		Objects.requireNonNull(deviceId, "deviceId");
		var events = new ArrayList<MidiInputStatusEvent>();
		MidiInputDevice target = null;
		try {
			synchronized (lock) {
				ensureNotClosed();
				// Reopening the already-active port is a no-op, but only while its device is still
				// open; otherwise the port is looked up again and reattached.
				if (active != null && active.port.description.getId().equals(deviceId) && active.port.device.isOpen()) {
					return;
				}
				Port selected = null;
				// Ids are recomputed here, so a requested id matches only if the current
				// enumeration still produces it.
				for (var port : enumerate()) {
					if (port.description.getId().equals(deviceId)) {
						selected = port;
						break;
					}
				}
				if (selected == null) {
					throw new MidiUnavailableException("MIDI input no longer available: " + deviceId);
				}
				target = selected.description;
				var previous = active;
				// Cleared before release so the old receiver drops any message still arriving.
				active = null;
				if (previous != null) {
					release(previous, events);
					events.add(status(MidiInputStatusEvent.Status.CLOSED, previous.port.description));
				}
				try {
					active = attach(selected, events);
					events.add(status(MidiInputStatusEvent.Status.OPENED, target));
				} catch (MidiUnavailableException | RuntimeException ex) {
					// Tries to reattach the previous port so a failed switch leaves the old input
					// open; if that also fails, its exception is attached to the original as
					// suppressed.
					if (previous != null) {
						try {
							active = attach(previous.port, events);
							events.add(status(MidiInputStatusEvent.Status.OPENED, previous.port.description));
						} catch (MidiUnavailableException | RuntimeException rollback) {
							ex.addSuppressed(rollback);
						}
					}
					throw ex;
				}
			}
		} catch (MidiUnavailableException | RuntimeException ex) {
			// target is still null when the id wasn't found, so that ERROR event carries no
			// device; events gathered before the failure, such as CLOSED for the previous port,
			// are delivered first.
			events.add(error(target, "Could not open MIDI input: " + deviceId, ex));
			for (var event : events) notifyStatus(event);
			throw ex;
		}
		// Delivered outside the lock, in the order the state changes happened.
		for (var event : events) notifyStatus(event);
	}

	private Session attach(Port port, List<MidiInputStatusEvent> events) throws MidiUnavailableException {
		var session = new Session(port);
		try {
			// ownsDevice is true only when this session opened the device; release closes the
			// device only in that case, leaving a device opened elsewhere open.
			session.ownsDevice = !port.device.isOpen();
			if (session.ownsDevice) port.device.open();
			session.transmitter = port.device.getTransmitter();
			session.transmitter.setReceiver(session.receiver);
			return session;
		} catch (MidiUnavailableException | RuntimeException ex) {
			// Undoes a partial attach; transmitter may still be null here, which release handles.
			release(session, events);
			throw ex;
		}
	}

	public void closeInput() {
		closeInternal(false);
	}

	@Override
	public void close() {
		closeInternal(true);
	}

	/**
	 * terminal separates close, which blocks later use, from closeInput; repeated calls produce no
	 * events once active is null.
	 */
	private void closeInternal(boolean terminal) {
		var events = new ArrayList<MidiInputStatusEvent>();
		synchronized (lock) {
			if (terminal) closed = true;
			var previous = active;
			active = null;
			if (previous != null) {
				release(previous, events);
				events.add(status(MidiInputStatusEvent.Status.CLOSED, previous.port.description));
			}
		}
		for (var event : events) notifyStatus(event);
		// Listeners are cleared only after notification, so they still receive the final CLOSED
		// event.
		if (terminal) {
			listeners.clear();
			statusListeners.clear();
		}
	}

	private void ensureNotClosed() {
		if (closed) throw new IllegalStateException("MIDI input manager has been closed");
	}

	private List<Port> enumerate() throws MidiUnavailableException {
		var result = new ArrayList<Port>();
		var duplicates = new HashMap<String,Integer>();
		for (var info : access.getDeviceInfo()) {
			MidiDevice device;
			// A port that can't be obtained is logged and skipped rather than failing the whole
			// listing.
			try {
				device = access.getDevice(info);
			} catch (MidiUnavailableException | IllegalArgumentException ex) {
				LOG.log(System.Logger.Level.WARNING, "Skipping unavailable MIDI port: " + info.getName(), ex);
				continue;
			}
			// Sequencers, synthesizers and devices reporting zero transmitters are skipped; -1,
			// which javax.sound.midi uses for unlimited, passes.
			if (device instanceof Sequencer || device instanceof Synthesizer || device.getMaxTransmitters() == 0) continue;
			var key = part(info.getName()) + "." + part(info.getVendor()) + "." + part(info.getDescription()) + "." + part(info.getVersion());
			// Counts identical keys in enumeration order, so two ports with the same name, vendor,
			// description and version get ids ending :1 and :2.
			int occurrence = duplicates.merge(key, 1, Integer::sum);
			// Id form is midi:<name>.<vendor>.<description>.<version>:<n> with each part encoded
			// by part(); for example the name "In" becomes "SW4".
			var description = new MidiInputDevice("midi:" + key + ":" + occurrence,
				info.getName(), info.getVendor(), info.getDescription(), info.getVersion());
			result.add(new Port(description, device));
		}
		return result;
	}

	/**
	 * URL-safe Base64 without padding uses only letters, digits, '-' and '_', so the '.' and ':'
	 * separators in an id can't appear inside a part.
	 */
	private static String part(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static MidiInputStatusEvent status(MidiInputStatusEvent.Status status, MidiInputDevice device) {
		// Builds a message such as "MIDI input opened: " followed by the device name.
		return new MidiInputStatusEvent(status, device, "MIDI input " + status.name().toLowerCase(Locale.ROOT) + ": " + device.getName(), null);
	}

	private static MidiInputStatusEvent error(MidiInputDevice device, String text, Throwable cause) {
		return new MidiInputStatusEvent(MidiInputStatusEvent.Status.ERROR, device, text, cause);
	}

	private void notifyStatus(MidiInputStatusEvent event) {
		// A throwing status listener is logged and skipped so the rest still run.
		for (var listener : statusListeners) {
			try {
				listener.onMidiInputStatus(event);
			} catch (RuntimeException ex) {
				LOG.log(System.Logger.Level.WARNING, "MIDI status listener failed", ex);
			}
		}
	}

	private void release(Session session, List<MidiInputStatusEvent> events) {
		// The receiver is marked closed first so message delivery stops before the transmitter and
		// device are closed; close failures become ERROR events instead of exceptions, so the
		// remaining steps still run.
		session.receiver.close();
		if (session.transmitter != null) {
			try {
				session.transmitter.close();
			} catch (RuntimeException ex) {
				events.add(error(session.port.description, "Could not close MIDI transmitter", ex));
			}
		}
		if (session.ownsDevice) {
			try {
				session.port.device.close();
			} catch (RuntimeException ex) {
				events.add(error(session.port.description, "Could not close MIDI device", ex));
			}
		}
	}

	interface DeviceAccess {
		MidiDevice.Info[] getDeviceInfo();
		MidiDevice getDevice(MidiDevice.Info info) throws MidiUnavailableException;
	}

	/**
	 * Pairs the public description with the device it was enumerated from.
	 */
	private static final class Port {
		final MidiInputDevice description;
		final MidiDevice device;

		Port(MidiInputDevice description, MidiDevice device) {
			this.description = description;
			this.device = device;
		}
	}

	/**
	 * Inner class so its receiver can compare itself against active and reach this manager's
	 * listeners.
	 */
	private final class Session {
		final Port port;
		Transmitter transmitter;
		boolean ownsDevice;
		final Receiver receiver = new Receiver() {
			private volatile boolean receiverClosed;
			@Override
			public void send(MidiMessage message, long timestamp) {
				// Drops messages after release or once another session has replaced this one.
				if (receiverClosed || active != Session.this) return;
				var event = new MidiInputEvent(port.description, message, timestamp);
				for (var listener : listeners) {
					// Checked again before each listener so a close or switch during dispatch
					// stops delivery to the remaining listeners.
					if (receiverClosed || active != Session.this) break;
					try {
						listener.onMidiMessage(event);
					} catch (RuntimeException ex) {
						// A failing listener becomes an ERROR status event; the others still
						// receive the message.
						notifyStatus(error(port.description, "MIDI input listener failed", ex));
					}
				}
			}

			@Override
			public void close() {
				receiverClosed = true;
			}
		};

		Session(Port port) {
			this.port = port;
		}
	}
}
