/*
 * Feeds a RecyclerView list of now-playing rows built from a shared list of PageItem entries,
 * where each entry's type selects one of six row layouts. getItemViewType passes the type's
 * integer value to onCreateViewHolder, which inflates the matching layout and holder.
 * onBindViewHolder then casts the holder by that same type and fills it from the item. Click
 * listeners and the station colour are kept in fields and only read at bind time, so they take
 * effect on rows bound after they are set.
 */
package com.bratebex.listen.controller.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class NowPlayingAudiblesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Application singleton, used as the Glide request context and to look up localized strings by
     * key.
     */
    private ListenMainApplication app;

    /**
     * Held by reference, not copied, and nothing here calls the notify methods, so whoever changes
     * this list must notify the adapter.
     */
    private ArrayList<PageItem> items;

    /**
     * One listener serves every audible row; setAudible puts the clicked AudibleItem on the view's
     * tag so the listener can tell rows apart.
     */
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener viewAllButtonListener;
    private View.OnClickListener signInButtonListener;

    /**
     * Base card colour for the audible and sign-in rows, darkened before use; left at 0 it darkens
     * to opaque black, because HSVToColor always sets full alpha.
     */
    private int stationColor = 0;

    public NowPlayingAudiblesAdapter(ArrayList<PageItem> items) {
        super();
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    public void setAudibleButtonListener(View.OnClickListener audibleButtonListener) {
        this.audibleButtonListener = audibleButtonListener;
    }

    public void setViewAllButtonListener(View.OnClickListener viewAllButtonListener) {
        this.viewAllButtonListener = viewAllButtonListener;
    }

    public void setSignInButtonListener(View.OnClickListener signInButtonListener) {
        this.signInButtonListener = signInButtonListener;
    }

    public void setStationColor(int stationColor) {
        this.stationColor = stationColor;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // create a new view
        View v;

        // Each branch pairs a type value with its layout and holder; the two divider types share
        // DividerViewHolder and differ only in layout.
        if (type == PageItemType.AUDIBLE.getValue()) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_now_playing_audible, parent, false);
            return new AudibleViewHolder(v);
        } else if (type == PageItemType.SIGN_IN_BUTTON.getValue()) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_now_playing_sign_in, parent, false);
            return new SignInViewHolder(v);
        } else if (type == PageItemType.VIEW_ALL_BUTTON.getValue()) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_now_playing_view_all, parent, false);
            return new ViewAllButtonViewHolder(v);
        } else if (type == PageItemType.LOADING_RELATED.getValue()) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_now_playing_loading, parent, false);
            return new LoadingRelatedViewHolder(v);
        } else if (type == PageItemType.LARGE_DIVIDER.getValue()) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_now_playing_large_divider, parent, false);
            return new DividerViewHolder(v);
        } else if (type == PageItemType.VERY_LARGE_DIVIDER.getValue()) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_now_playing_very_large_divider, parent, false);
            return new DividerViewHolder(v);
        }

        return null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        PageItem item = items.get(position);


        // Each cast relies on the holder having been created for this same item's type via
        // getItemViewType. Divider rows are absent because they have nothing to bind. The
        // title-based rows need a non-null title, as it is trimmed.
        switch (item.type) {
            case AUDIBLE:
                setAudible((AudibleViewHolder)vH, item.audible);
                break;

            case SIGN_IN_BUTTON:
                setSignInButton((SignInViewHolder) vH, item.title);
                break;

            case VIEW_ALL_BUTTON:
                setViewAllButton((ViewAllButtonViewHolder) vH, item.title);
                break;

            case LOADING_RELATED:
                setLoadingRelated((LoadingRelatedViewHolder) vH, item.title);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's integer value doubles as the view type, so it must match the values tested in
        // onCreateViewHolder.
        return items.get(position).type.getValue();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class AudibleViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgAudible;
        ImageView imgPremium;
        TextView txtTitle;
        TextView txtInfo;

        FrameLayout lytButton;

        public AudibleViewHolder(View v) {
            super(v);

            // The root of the audible row layout is cast to CardView so its background can be
            // tinted per station.
            lytRow = (CardView) v;

            imgAudible = v.findViewById(R.id.imgAudible);
            imgPremium = v.findViewById(R.id.imgPremium);
            txtTitle = v.findViewById(R.id.txtTitle);
            txtInfo = v.findViewById(R.id.txtInfo);
            lytButton = v.findViewById(R.id.lytButton);
        }
    }

    public static class SignInViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;

        public SignInViewHolder(View v) {
            super(v);

            lytRow = (CardView) v;

            txtTitle = v.findViewById(R.id.txtTitle);
            lytButton = v.findViewById(R.id.lytButton);
        }
    }

    public static class ViewAllButtonViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;

        public ViewAllButtonViewHolder(View v) {
            super(v);

            txtTitle = v.findViewById(R.id.txtTitle);
        }
    }

    public static class LoadingRelatedViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;

        public LoadingRelatedViewHolder(View v) {
            super(v);

            txtTitle = v.findViewById(R.id.txtTitle);
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View v) {
            super(v);
        }
    }

    private void setAudible(AudibleViewHolder vH, AudibleItem item) {
        // The colour is reapplied on every bind, so a new stationColor reaches rows as they are
        // rebound.
        vH.lytRow.setCardBackgroundColor(darkenColor(stationColor));

        String imageUrl = item.getImageUrl();

        // With no URL, any pending Glide load is cleared and the image emptied, so a recycled row
        // does not keep an earlier audible's artwork.
        if (imageUrl != null) {
            GlideApp.with(app)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(vH.imgAudible);
        } else {
            GlideApp.with(app).clear(vH.imgAudible);
            vH.imgAudible.setImageBitmap(null);
        }

        vH.imgPremium.setVisibility(item.isPremiumOnly ? View.VISIBLE : View.GONE);

        vH.txtTitle.setText(item.title.trim());
        vH.txtInfo.setText(item.getInfo());

        // The tag carries the bound item to the shared listener and is reset on each bind, so a
        // recycled row reports its current item.
        vH.lytButton.setOnClickListener(audibleButtonListener);
        vH.lytButton.setTag(item);

        // The accessibility label is a localized template; its #TITLE# placeholder receives the
        // untrimmed title.
        String s = app.getLanguageString("access_now_playing_audible_button");
        s = s.replace("#TITLE#", item.title);

        vH.lytButton.setContentDescription(s);
    }

    private void setViewAllButton(ViewAllButtonViewHolder vH, String title) {
        vH.txtTitle.setText(title.trim());

        // The listener goes on the text view rather than the row, so only the title is the tap
        // target.
        vH.txtTitle.setOnClickListener(viewAllButtonListener);
    }

    private void setSignInButton(SignInViewHolder vH, String title) {
        vH.lytRow.setCardBackgroundColor(darkenColor(stationColor));

        vH.txtTitle.setText(title.trim());

        vH.txtTitle.setOnClickListener(signInButtonListener);
    }

    private void setLoadingRelated(LoadingRelatedViewHolder vH, String title) {
        vH.txtTitle.setText(title.trim());
    }

    /**
     * Scales the HSV value by 0.8 and keeps hue and saturation. For example, opaque red 0xFFFF0000
     * has V 1.0, which becomes 0.8, giving 0xFFCC0000. The input's alpha is not carried over,
     * since HSVToColor returns an opaque colour.
     */
    protected int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }
}
