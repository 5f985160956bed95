package com.elvotec.connect.messages;

/**
 * Music player message. Only its player state is used by the app: no caller composes or parses
 * the message itself, so it holds nothing else.
 */
public class MusicMessage {

    /** NOT_INIT until a song was loaded; STOPPED once the play queue ended or a song failed. */
    public enum PlayerState { NOT_INIT, PLAYING, PAUSED, STOPPED }
}
