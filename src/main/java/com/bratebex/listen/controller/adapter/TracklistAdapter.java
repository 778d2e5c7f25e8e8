/*
 * Shows a mixed list of PageItems as track rows and title rows in a RecyclerView, with ListAdapter
 * diffing updates through PageItemDiffCallback. getItemViewType maps each item's PageItemType to
 * the view type that onCreateViewHolder switches on, and onBindViewHolder casts the holder by that
 * same type. Track rows load their artwork with Glide, and they start or stop their now-playing
 * poll as they attach to or detach from the window. The adapter keeps the RecyclerView it is
 * attached to so that, one second after each list change, it can smoothly scroll back to the top.
 */
package com.bratebex.listen.controller.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.TracklistItem;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.PageItemDiffCallback;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class TracklistAdapter extends ListAdapter<PageItem, RecyclerView.ViewHolder>
{
    /**
     * Fetched when the adapter is constructed and used as the Glide context.
     */
    private ListenMainApplication app = ListenMainApplication.getInstance();

    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private RecyclerView recItems;

    private View.OnClickListener audibleButtonListener;


    public TracklistAdapter()
    {
        super(new PageItemDiffCallback());
    }

    public void setAudibleButtonListener(View.OnClickListener listener)
    {
        audibleButtonListener = listener;
    }

    @Override
    public void onCurrentListChanged(@NonNull List<PageItem> previousList, @NonNull List<PageItem> currentList)
    {
        // Nothing is scheduled while no RecyclerView is attached.
        if (recItems == null)
        {
            return;
        }
        recItems.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again because the adapter can be detached during the 1000 ms delay.
                if (recItems != null)
                {
                    RecyclerView.LayoutManager mg = recItems.getLayoutManager();
                    // Scrolls to position 0, the top of the new list.
                    mg.smoothScrollToPosition(recItems, new RecyclerView.State(), 0);
                }
            }
        },1000);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == PageItemType.TRACK.getValue())
        {
            View trackView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_track, parent, false);

            return new TrackViewHolder(trackView);
        }
        else if (viewType == PageItemType.TITLE.getValue())
        {
            View titleView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_track_title, parent, false);

            // Here TitleViewHolder resolves to the nested class declared at the end of this
            // adapter, not the package-level class of the same name.
            return new TitleViewHolder(titleView);
        }

        // View types other than TRACK and TITLE get no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        PageItem tracklistItem = getItem(position);

        if (tracklistItem.type == PageItemType.TRACK)
        {
            // These casts depend on getItemViewType having picked the matching holder class for
            // this position.
            setTrack((TrackViewHolder)holder, tracklistItem.track);
        }
        else if (tracklistItem.type == PageItemType.TITLE)
        {
            setTitle((TitleViewHolder)holder, tracklistItem);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder)
    {
        // Polling runs only while a track row is attached to the window and stops when it
        // detaches.
        if (holder instanceof TrackViewHolder)
        {
            ((TrackViewHolder)holder).startNowPlayingTimer();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder)
    {
        if (holder instanceof TrackViewHolder)
        {
            ((TrackViewHolder)holder).stopNowPlayingTimer();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        recItems = null;
    }

    @Override
    public int getItemViewType(int position)
    {
        return getItem(position).type.getValue();
    }

    private void setTrack(TrackViewHolder holder, TracklistItem track)
    {
        // Artwork is centre-cropped, then given 16 px rounded corners, and cross-fades in.
        GlideApp.with(app).load(track.nowPlayingSmallImage)
                .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(16)))
                .transition(DrawableTransitionOptions.withCrossFade()).into(holder.imgTrack);

        // nowPlayingTrack must be non-null; trim() removes leading and trailing whitespace.
        holder.txtTitle.setText(track.nowPlayingTrack.trim());

        holder.txtInfo.setText(track.nowPlayingArtist);

        Log.d("TRA", "track: " + track.toString());
        Log.d("TRA", "duration: " + track.getStartHoursMinsSecs());

        holder.txtDuration.setText(track.getStartHoursMinsSecs());

        // Gives the item to the holder so its poll compares the playback position with this
        // track's range.
        holder.setTrack(track);
    }

    private void setTitle(TitleViewHolder holder, PageItem tracklistItem)
    {
        holder.txtTitle.setText(tracklistItem.title);
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout lytRow;
        TextView txtTitle;

        public TitleViewHolder(View rowView)
        {
            super(rowView);

            lytRow = (RelativeLayout) rowView;
            txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        }
    }
}
