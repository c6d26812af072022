/*
 * Binds a list of AudioInfo to rows inflated from audio_row, writing each track's name into the
 * row's audio_name view. The adapter holds the list by reference, so changes to it show only after
 * the adapter is notified. The click callback is optional and can be set or replaced at any time,
 * because each tap reads the field afresh.
 */
package com.renvotro.renvotroCamera.internal.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ui.SingleCallback;
import com.renvotro.renvotroCamera.internal.ui.model.AudioInfo;

import java.util.ArrayList;

/**
 * One row a track, showing its name. A tap hands the track and its position to the click
 * callback.
 */
public class MyLibraryAdapter extends RecyclerView.Adapter<MyLibraryAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<AudioInfo> audioList;
    /**
     * Called with true, the tapped track and its adapter position. While it is null, taps do
     * nothing.
     */
    private SingleCallback<Boolean, AudioInfo, Integer> itemClickCallback;

    public MyLibraryAdapter(Context context, ArrayList<AudioInfo> audioList) {
        this.context = context;
        this.audioList = audioList;
    }

    public void setItemClickCallback(SingleCallback<Boolean, AudioInfo, Integer> itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.audioName.setText(audioList.get(position).getAudioName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so it stays
                // correct after rows move. This local hides the method's position parameter.
                int position = holder.getAdapterPosition();
                if (itemClickCallback != null) {
                    itemClickCallback.onSingleCallback(true, audioList.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    /**
     * Keeps the name view so that binding a row needs no lookup.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView audioName;

        ViewHolder(View itemView) {
            super(itemView);
            audioName = itemView.findViewById(R.id.audio_name);
        }
    }
}
