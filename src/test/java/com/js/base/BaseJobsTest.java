/*
 * Unit tests for helpers in com.js.base: device types looked up by map key, description and
 * library path; short-name path substitution; OS facts; locale-bound text formatting; icons loaded
 * through a caller's class loader; JTree expansion; and variable-length quantity coding. The JUnit
 * temp directory serves as the library root and as the icon class path.
 */
package com.js.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.base.Constants.DEVICE_TYPE;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseJobsTest {
    @TempDir
    Path dir;

    @Test
    void deviceTypes() {
        assertEquals(DEVICE_TYPE.LP16, DEVICE_TYPE.fromMap("LP16"));
        assertEquals(DEVICE_TYPE.LP16, DEVICE_TYPE.fromDescription("LP-16"));
        // fromMap takes the map key "LP16" but not the description "LP-16", and fromDescription
        // takes the reverse; an unknown name throws instead of returning NONE.
        assertThrows(IllegalArgumentException.class, () -> DEVICE_TYPE.fromMap("LP-16"));
        assertThrows(IllegalArgumentException.class, () -> DEVICE_TYPE.fromDescription("uTrack48"));

        String lib = dir.toString();
        Function<String, DEVICE_TYPE> type = p -> Utilities.getDeviceTypeFromPath(lib, p);
        assertEquals(DEVICE_TYPE.UTRACK24, type.apply(lib + "/uTrack24/x.songprj"));
        // The ".." is resolved before the first folder below the library is matched, so x/../LP16
        // counts as LP16.
        assertEquals(DEVICE_TYPE.LP16, type.apply(lib + "/x/../LP16/x.songprj"));
        // The folder name must match in full, so a longer name that only starts with a device key
        // gives NONE.
        assertEquals(DEVICE_TYPE.NONE, type.apply(lib + "/uTrack24x/x.songprj"));
        assertEquals(DEVICE_TYPE.NONE, type.apply("/elsewhere/uTrack24/x.songprj"));
        // A null library path gives NONE rather than an exception.
        assertEquals(DEVICE_TYPE.NONE, Utilities.getDeviceTypeFromPath(null, lib));
    }

    @Test
    void pathShortcuts() {
        MapShortNames names = MapShortNames.getInstance();
        names.addShortName("#TESTLIB#", "/old/lib");
        assertEquals("#TESTLIB#/s.songprj", names.toShortCut("/old/lib/s.songprj"));
        // Adding the same short name again replaces its path, so toPath expands to the new one and
        // the old path is no longer shortened.
        names.addShortName("#TESTLIB#", "/new/lib");
        assertEquals("/new/lib/s.songprj", names.toPath("#TESTLIB#/s.songprj"));
        assertEquals("/old/lib/s.songprj", names.toShortCut("/old/lib/s.songprj"));
    }

    @Test
    void osFacts() throws Exception {
        OSChecker os = OSChecker.getInstance();
        // Asserts a Linux host, so this test passes only there.
        assertTrue(os.isLinux());
        assertFalse(os.isWindows());
        assertFalse(os.isMac());
        assertEquals(System.getProperty("java.io.tmpdir"), os.getTempDir());
        Path model = Path.of("/proc/device-tree/model");
        // Raspberry Pi detection must agree with the device-tree model file, and be false where
        // that file is absent.
        assertEquals(Files.exists(model) && Files.readString(model).contains("Raspberry Pi"), os.isRaspberry());
    }

    @Test
    void textFormats() {
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // Output depends on the default locale and time zone, so both are fixed here and restored
        // in finally for the tests that follow.
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // Zero prints as "0" with no unit, and 1536 = 1.5 × 1024 prints as "1.5 kB", so units
            // step by 1024.
            assertEquals("0", Utilities.readableFileSize(0));
            assertEquals("1.5 kB", Utilities.readableFileSize(1536));
            // Epoch milliseconds are formatted in the default zone (UTC here) with a 12-hour clock
            // and AM/PM.
            assertEquals("14 Nov 2023 10:13PM", Utilities.timeStampToDateString(1_700_000_000_000L));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
        // 3599.9 s gives "59:59": the fraction is dropped, not rounded, and hours are left out
        // under one hour; 3725 s = 1 h 2 min 5 s prints hours too.
        assertEquals("59:59", Utilities.secondsToTimeStr(3599.9));
        assertEquals("01:02:05", Utilities.secondsToTimeStr(3725));
    }

    @Test
    void iconsFromCallerClassPath() throws Exception {
        Files.createDirectories(dir.resolve("icons"));
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("icons/dot.png").toFile());
        // The null parent keeps this loader from seeing the test class path, so the icon can only
        // be found through the caller's own loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, null)) {
            // a class of a caller whose class path holds the icon
            Class<?> caller = Proxy.newProxyInstance(loader, new Class<?>[]{Runnable.class}, (p, m, a) -> null).getClass();
            IconManager icons = IconManager.getInstance();
            icons.addImageIcon(caller, "test.dot", "icons/dot.png");
            // Registering a missing resource does not throw; getById returns null for that id
            // later.
            icons.addImageIcon(caller, "test.missing", "icons/missing.png");
            Icon icon = icons.getById("test.dot");
            assertEquals(3, icon.getIconWidth());
            assertEquals(2, icon.getIconHeight());
            assertNull(icons.getById("test.missing"));
        }
    }

    /**
     * Builds a tree node holding the given children in order.
     */
    private static DefaultMutableTreeNode node(DefaultMutableTreeNode... children) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode();
        for (DefaultMutableTreeNode child : children) {
            node.add(child);
        }
        return node;
    }

    @Test
    void expandAllNodes() {
        // Six nodes; a new JTree shows the root and its two children, 3 rows, and full expansion
        // makes all 6 visible.
        JTree tree = new JTree(node(node(node(node())), node(node())));
        assertEquals(3, tree.getRowCount());
        Utilities.expandAllNodesFromTree(tree);
        assertEquals(6, tree.getRowCount());
    }

    @Test
    void variableLengthQuantity() throws Exception {
        // Each result string is one byte in hex: 0x7F fits in one byte; 0x80 needs 0x81 0x00, the
        // high bit marking a continuation byte; 0x3FFF gives 0xFF 0x7F; 0 gives one zero byte.
        assertEquals(List.of("0x7f", "0x81", "0x0", "0xff", "0x7f", "0x0"),
                VariableLengthQuantity.encode(List.of(0x7FL, 0x80L, 0x3FFFL, 0L)));
        // Each decode call reads one quantity from the stream, so two calls consume 0x81 0x00 and
        // then 0xFF 0x7F.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[]{(byte) 0x81, 0x00, (byte) 0xff, 0x7f});
        assertEquals(List.of("0x80"), VariableLengthQuantity.decode(in));
        assertEquals(List.of("0x3fff"), VariableLengthQuantity.decode(in));
    }
}
