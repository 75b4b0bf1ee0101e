// Stand-in for a hardware MIDI interface (job 13): a virtual MIDI cable that MidiSystem lists as
// an ordinary MIDI device. Each message sent to any of its receivers goes to the receiver set on
// each of its open transmitters, so a caller feeds it the way one feeds a real cable.
package virtualmidi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public final class VirtualMidiCableProvider extends MidiDeviceProvider {
    private static final Cable CABLE = new Cable();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {CABLE.info};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != CABLE.info) {
            throw new IllegalArgumentException("Not a virtual MIDI device: " + info);
        }
        return CABLE;
    }

    private static final class Cable implements MidiDevice {
        private final Info info = new Info("Virtual MIDI Cable", "stubs", "Loops receivers to transmitters", "1.0") {
        };
        private final List<Receiver> receivers = new CopyOnWriteArrayList<>();
        private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();
        private volatile boolean open;

        @Override
        public Info getDeviceInfo() {
            return info;
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
            receivers.forEach(Receiver::close);
            transmitters.forEach(Transmitter::close);
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public long getMicrosecondPosition() {
            return -1;
        }

        @Override
        public int getMaxReceivers() {
            return -1;
        }

        @Override
        public int getMaxTransmitters() {
            return -1;
        }

        @Override
        public Receiver getReceiver() {
            var receiver = new Receiver() {
                private volatile boolean closed;

                @Override
                public void send(MidiMessage message, long timeStamp) {
                    if (closed) {
                        throw new IllegalStateException("Receiver is closed");
                    }
                    for (var transmitter : transmitters) {
                        var target = transmitter.getReceiver();
                        if (target != null) {
                            target.send(message, timeStamp);
                        }
                    }
                }

                @Override
                public void close() {
                    closed = true;
                    receivers.remove(this);
                }
            };
            receivers.add(receiver);
            return receiver;
        }

        @Override
        public List<Receiver> getReceivers() {
            return List.copyOf(receivers);
        }

        @Override
        public Transmitter getTransmitter() {
            var transmitter = new Transmitter() {
                private volatile Receiver target;

                @Override
                public void setReceiver(Receiver receiver) {
                    target = receiver;
                }

                @Override
                public Receiver getReceiver() {
                    return target;
                }

                @Override
                public void close() {
                    transmitters.remove(this);
                }
            };
            transmitters.add(transmitter);
            return transmitter;
        }

        @Override
        public List<Transmitter> getTransmitters() {
            return List.copyOf(transmitters);
        }
    }
}
