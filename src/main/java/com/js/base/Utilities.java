/*
 * Static helpers: byte counts become readable sizes, seconds become clock text, epoch milliseconds
 * become local date text, icons are loaded from the classpath, a project path is mapped to a
 * device type by its library subfolder, and every row of a JTree is expanded.
 */
package com.js.base;

import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JTree;

public class Utilities {


    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // The unit index is the floor of the base-1024 logarithm; for example 1536 gives 1.058, so
        // index 1, and 1536 / 1024 = 1.5 gives "1.5 kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * hours stays fractional and only selects the format: 125 gives "02:05", while 3725 gives
     * hours 1.03, minutes 125 / 60 and seconds 5, so "01:02:05".
     */
    public static String secondsToTimeStr(double seconds) {
        double hours = seconds / 3600; 
        double minutes = (seconds % 3600) / 60; 
        double secs = seconds % 60;

        if (hours < 1) {
            return String.format("%02d:%02d", (long) minutes, (long) secs);
        } else {
            return String.format("%02d:%02d:%02d", (long) hours, (long) minutes, (long) secs);
        }

    }

    
    public static String timeStampToDateString(long timeStamp) {
        Timestamp ts = new Timestamp(timeStamp);
        Date date = new Date(ts.getTime());

        // Formats in the system default time zone with a 12-hour hour and an AM/PM marker; the
        // Timestamp and Date only carry the same millisecond value.
        return DateTimeFormatter.ofPattern("dd MMM yyyy hh:mma")
                .format(date.toInstant().atZone(ZoneId.systemDefault()));
    }
    
    
    /**
     * The path is resolved by the class loader of c, so it is relative to the classpath root; a
     * missing resource prints to stderr and returns null.
     */
    public static ImageIcon createImageIcon(Class c, String path) {
        URL imgURL = c.getClassLoader().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    public static Constants.DEVICE_TYPE getDeviceTypeFromPath(String projectLib, String path) {
        if (projectLib == null || projectLib.isBlank() || path == null || path.isBlank()) {
            return Constants.DEVICE_TYPE.NONE;
        }

        try {
            // Both paths are made absolute and normalized, so "lib/./uTrack24/a" still matches.
            // startsWith compares whole path elements, so a folder named "uTrack24x" does not
            // match "uTrack24". Blank input, paths that cannot be parsed, and paths outside all
            // three folders return NONE.
            Path library = Path.of(projectLib).toAbsolutePath().normalize();
            Path project = Path.of(path).toAbsolutePath().normalize();
            if (project.startsWith(library.resolve(Constants.DEVICE_TYPE.UTRACK24.getMapName()))) {
                return Constants.DEVICE_TYPE.UTRACK24;
            }
            if (project.startsWith(library.resolve(Constants.DEVICE_TYPE.UTRACK_X32.getMapName()))) {
                return Constants.DEVICE_TYPE.UTRACK_X32;
            }
            if (project.startsWith(library.resolve(Constants.DEVICE_TYPE.LP16.getMapName()))) {
                return Constants.DEVICE_TYPE.LP16;
            }
        } catch (InvalidPathException ex) {
            return Constants.DEVICE_TYPE.NONE;
        }

        return Constants.DEVICE_TYPE.NONE;
    }

    public static void expandAllNodesFromTree(JTree tree) {
        int j = tree.getRowCount();
        int i = 0;
        // The row count is reread after each expandRow, because expanding inserts child rows
        // below, and those rows are then expanded in turn, so nodes at every depth open.
        while (i < j) {
           tree.expandRow(i);
           i += 1;
           j = tree.getRowCount();
        }
     }

}
