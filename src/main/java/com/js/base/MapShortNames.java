package com.js.base;

import java.util.ArrayList;

/**
 * MapShortNames is a singleton providing handy tools to convert paths to 
 * shortcuts or shortcuts to paths.
 * It keeps an ArrayList of shortcut/path pairs.
 *
 */
public class MapShortNames {

    
    private class MapShortName {

        private String shortcut;
        private String path;
    }
    
    private final ArrayList<MapShortName> shortNames = new ArrayList<>();
    
    /**
     * An existing shortcut keeps its place in the list and only gets the new path; new shortcuts
     * are appended.
     */
    public synchronized void addShortName(String shortcut, String path) {
        
        // if short cut does exist update path instead adding it again
        for (MapShortName existing : shortNames) {
            if (existing.shortcut.equals(shortcut)) {
                existing.path = path;
                return;
            }
        }

        MapShortName shortname = new MapShortNames.MapShortName();
        shortname.shortcut = shortcut;
        shortname.path = path;
           
        shortNames.add(shortname);

    }
        
    public synchronized String toShortCut(String inStr) {
        String result = inStr;

        // replace all paths with shorcut
        for (MapShortName shortName : shortNames) {
            // Plain substring replacement, applied pair by pair in insertion order, so order
            // matters when one path contains another: with "/a" added before "/a/b", every "/a/b"
            // is already rewritten by the first pair.
            result = result.replace(shortName.path, shortName.shortcut);
        }

        return result;
    }
    
    public synchronized String toPath(String inStr) {
        String result = inStr;

        // replace all shortcuts with path
        for (MapShortName shortName : shortNames) {
            // The same ordering rule applies to shortcuts that contain one another.
            result = result.replace(shortName.shortcut, shortName.path);
        }

        return result;
    }
    
    private static MapShortNames mapShortNames = null;
    
    public static synchronized MapShortNames getInstance() {
        if (mapShortNames == null) {
            mapShortNames = new MapShortNames();
        }

        return mapShortNames;
    }
    
}
