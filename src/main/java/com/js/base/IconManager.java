/*
 * Keeps classpath icons under string ids in one lazily created shared instance. addImageIcon loads
 * and stores an icon, and getById returns null for unknown ids.
 */
package com.js.base;

import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconManager {

    private HashMap<String, Icon> iconList = new HashMap<>();

    public void addImageIcon(Class c, String id, String imageFile) {
        ImageIcon icon = Utilities.createImageIcon(c, imageFile);
        // If the image is not found, null is stored, and a repeated id replaces the earlier icon.
        iconList.put(id, icon);
    }

    public Icon getById(String id) {
        return iconList.get(id);
    }

    private static IconManager iconManager = null;

    public static IconManager getInstance() {
        if (iconManager == null) {
            iconManager = new IconManager();
        }

        return iconManager;
    }

}
