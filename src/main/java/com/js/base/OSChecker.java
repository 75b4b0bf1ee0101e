/*
 * Reports the host platform from the lowercased os.name property, which is read once per instance.
 * It detects a Raspberry Pi by reading device-tree model files, and chooses a cache or temp
 * directory for each platform. Callers use the lazily created shared instance.
 */
package com.js.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public class OSChecker {
    
    private static OSChecker osChecker = null;
    
    // cross-platform way of detecting the operating system type.
    private final String OS = (System.getProperty("os.name", "")).toLowerCase(Locale.ROOT);

    /**
     * Caches only a positive result, so while detection says false, every isRaspberry call rereads
     * the model files.
     */
    private boolean raspberry = false;
    
    public static OSChecker getInstance() {
        if (osChecker == null) {
            osChecker = new OSChecker();
        }
        
        return osChecker;
    }

    public boolean isWindows() {
        // isMac is checked first because "darwin" itself contains "win" and would otherwise be
        // taken for Windows.
        return !isMac() && (OS.contains("win"));
    }
 
    public boolean isMac() {
        return (OS.contains("mac") || OS.contains("darwin"));
    }
 
    public boolean isLinux() {
        return OS.contains("linux");
    }

    public boolean isRaspberry() {
        if (!raspberry) {
            raspberry = isLinux() && detectRaspberry();
        }
        
        return raspberry;

    }

    private static boolean detectRaspberry() {
        // The two model paths are tried in order, and the first one whose text contains "raspberry
        // pi" in any case wins; read or permission errors move on to the next path.
        for (final String file : new String[]{"/proc/device-tree/model", "/sys/firmware/devicetree/base/model"}) {
            try {
                if (isRaspberryModel(Files.readString(Path.of(file), StandardCharsets.US_ASCII))) {
                    return true;
                }
            } catch (IOException | SecurityException ignored) {
                // try next model source
            }
        }

        return false;
    }

    private static boolean isRaspberryModel(final String model) {
        return model != null && model.toLowerCase(Locale.ROOT).contains("raspberry pi");
    }

    /**
     * On macOS this gives the user's Library/Caches folder; everywhere else it gives the JVM temp
     * directory.
     */
    public String getTempDir() {
        String result = "";
        
        if (isMac()) {
            result = System.getProperty("user.home") + "/Library/Caches"; 
        } else {
            result = System.getProperty("java.io.tmpdir");
        }
        
        return result;
        
    }
    
}
