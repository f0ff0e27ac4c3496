/*
 * Shows a grid of stamp images through an ImageFetcher and reports a tapped stamp to its
 * ChatInternalListener. init has to run before setStampView, since every drawn cell uses the
 * fetcher that init stores.
 */
package com.norratro.game.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.norratro.game.chat.utils.imageloadlib.ImageFetcher;
import com.norratro.game.utils.GameUtils;

import java.util.ArrayList;

/**
 * The stamps of the selected tab. A tap sends the stamp through the listener.
 */
public class ChatStampGridView extends GridView {
    private ImageFetcher mFetcher;
    /**
     * Replaced by setStampView; the adapter and the click listener both read this field, so they
     * follow the latest list.
     */
    private ArrayList<ChatStampData> mList = new ArrayList<ChatStampData>();

    public ChatStampGridView(Context context) {
        super(context);
    }

    public ChatStampGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void init(final ChatInternalListener listener, ImageFetcher fetcher) {
        mFetcher = fetcher;
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is the index into the current list.
                listener.onSelectStamp(mList.get(position));
            }
        });
    }

    void setStampView(ArrayList<ChatStampData> list) {
        mList = list;
        // A new adapter on each call makes the grid redraw from the new list.
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public Object getItem(int position) {
                return mList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled ImageViews are reused; cells are 64 dp square, for example 96 pixels at
                // density 1.5.
                ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                int size = (int) (64 * getResources().getDisplayMetrics().density);
                iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
                // The placeholder shows until the stamp's URL finishes loading.
                mFetcher.loadImage(mList.get(position).getImageUrl(), iv,
                        GameUtils.getResourcesDrawableId(getContext(), "chat_loading_stamp"));
                return iv;
            }
        });
    }
}
