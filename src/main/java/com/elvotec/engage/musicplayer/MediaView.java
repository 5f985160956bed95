package com.elvotec.engage.musicplayer;

import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;

import java.io.Serializable;

/**
 * Serializable so that MusicPageManager, which holds these objects, can be stored in a Bundle.
 */
public class MediaView implements Serializable {
    String listId;                   // Category's Id (eg. album Id, song Id, etc.)
    MusicListType listType;    // Category's type as defined in MusicDBFrontEnd.MusicListType

    MediaView(String id, MusicListType state) {
        listId = id;
        listType = state;
    }
}
