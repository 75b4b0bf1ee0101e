/*
 * Holds song projects and playlists in two maps keyed by strings; the getters return the live
 * maps, so any caller's additions or removals are seen by every other holder.
 */
package com.js.base.utool.project;

import java.util.HashMap;

public class uToolProjectList
{
    private final HashMap<String, uToolSongProject> songProjects = new HashMap<>();
    private final HashMap<String, uToolPlaylist> playlists = new HashMap<>();

    public HashMap<String, uToolSongProject> getSongProjects()
    {
        return songProjects;
    }
    public HashMap<String, uToolPlaylist> getPlaylists()
    {
        return playlists;
    }
}
