package com.elvotec.connect.music;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvotec.connect.music.MusicDBFrontEnd.MusicListType;

/**
 * Shows a music list of MusicCursorGenerator: each row's name goes to the view to[0], its artist
 * (if the list has one) to to[1]. The list is loaded by updateCursor only, so the type and id given
 * to the constructor are not read; its only caller passes an empty search text, so no search filter
 * is applied.
 */
public class MusicCursorAdapter extends CursorAdapter {

    private final int layout;
    private final int[] to;

    public MusicCursorAdapter(Context context, MusicListType listType, String listId, int layout, int[] to, String searchText) {
        super(context, null, 0);
        this.layout = layout;
        this.to = to;
    }

    public void updateCursor(MusicListType listType, String listId) {
        changeCursor(MusicCursorGenerator.getListCursor(mContext, listType, listId));
    }

    public ReconMediaData getMedia(int position) {
        return new ReconMediaData(((Cursor) getItem(position)).getString(0));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(to[0])).setText(cursor.getString(1));
        ((TextView) view.findViewById(to[1])).setText(cursor.getColumnCount() > 2 ? cursor.getString(2) : null);
    }
}
