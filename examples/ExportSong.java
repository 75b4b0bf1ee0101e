/*
 * Checks one song project against a USB directory and updates the drive only when the check asks
 * for it. It takes exactly three arguments: the project file, the projects directory and the USB
 * directory; any other count prints usage and exits with status 2. It prints the song's status,
 * action and each detail with its reason, and after an update it prints the settings file, every
 * WAV file and any MIDI file written.
 */
import com.js.base.utool.project.uToolSongExportCheck;
import com.js.base.utool.project.uToolSongExportUpdater;

import java.nio.file.Path;

/** Checks one song project against a USB drive and brings the drive up to date. */
public class ExportSong {
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java -cp target/classes examples/ExportSong.java PROJECT PROJECTS_DIR USB_DIR");
            System.exit(2);
        }
        Path usb = Path.of(args[2]);
        uToolSongExportCheck.Result check = uToolSongExportCheck.check(Path.of(args[0]), args[1], usb);
        System.out.println(check.songName() + ": " + check.status() + " -> " + check.action());
        check.details().forEach(detail -> System.out.println("  " + detail.reason() + ": " + detail.message()));
        if (!check.requiresExport()) {
            return;
        }
        // The project is parsed again from the same two arguments, so the updater gets its own
        // instance rather than anything kept by the check.
        uToolSongExportUpdater.UpdateResult result = uToolSongExportUpdater.updateSong(
                new com.js.base.utool.project.uToolSongProject(args[0], args[1]), usb);
        System.out.println("Action taken: " + result.action());
        System.out.println("  " + result.exported().settingsFile());
        result.exported().waveFiles().forEach(file -> System.out.println("  " + file));
        // Printed only when the export wrote a MIDI file.
        if (result.exported().midiFile() != null) {
            System.out.println("  " + result.exported().midiFile());
        }
    }
}
