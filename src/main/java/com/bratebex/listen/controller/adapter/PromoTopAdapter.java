package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class PromoTopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is how many times the item list is repeated so the promos appear to loop. Example: 4
     * items give 4000 positions, and position 4001 maps to 4001 % 4 = 1.
     */
    private static final int MULTIPLIER = 1000;

    private ListenMainApplication app;

    private ArrayList<PageItem> items;

    private View.OnClickListener promoButtonListener;

    public PromoTopAdapter(ArrayList<PageItem> items) {
        super();
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    public void setPromoButtonListener(View.OnClickListener promoButtonListener) {
        this.promoButtonListener = promoButtonListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // create a new view
        View v;

        // PROMO_TOP and SHOW_HIGHLIGHTED_DIVIDER are the only types with a layout. Any other type
        // gets null.
        if (type == PageItemType.PROMO_TOP.getValue()) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_promo_top, parent, false);
            return new PromoTopViewHolder(v);
        } else if (type == PageItemType.SHOW_HIGHLIGHTED_DIVIDER.getValue()){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_show_highlighted_divider, parent, false);
            return new DividerViewHolder(v);
        }

        return null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        int actualPosition = position % items.size();

        PageItem item = items.get(actualPosition);

        // Only promo rows carry data, so dividers need no binding.
        switch (item.type) {
            case PROMO_TOP:
                setPromoTop((PromoTopViewHolder)vH, item);
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This must use the same modulo mapping as onBindViewHolder, or the holder casts fail. An
        // empty list gives a count of 0, so neither modulo is ever reached with a size of 0.
        int actualPosition = position % items.size();

        return items.get(actualPosition).type.getValue();
    }

    // Items are repeated so the promos can loop
    @Override
    public int getItemCount() {
        return items.size() * MULTIPLIER;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class PromoTopViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        ImageButton btnClose;
        ImageView imgPromo;
        ImageView imgPremium;
        FrameLayout lytButton;

        public PromoTopViewHolder(View v) {
            super(v);

            lytRow = (RelativeLayout) v;

            btnClose = v.findViewById(R.id.btnClose);
            imgPromo = v.findViewById(R.id.imgPromo);
            imgPremium = v.findViewById(R.id.imgPremium);
            lytButton = v.findViewById(R.id.lytButton);
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View v) {
            super(v);
        }
    }

    private void setPromoTop(PromoTopViewHolder vH, PageItem item) {
        // item.block must be non-null for PROMO_TOP rows.
        String imageUrl = item.block.getHighlightedImageUrl();

        if (imageUrl != null) {
            GlideApp.with(app)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(vH.imgPromo);
        } else {
            GlideApp.with(app).clear(vH.imgPromo);
        }

        vH.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);

        // One listener serves every promo, and the tag passes the tapped block to it.
        vH.lytButton.setOnClickListener(promoButtonListener);
        vH.lytButton.setTag(item.block);

        // #TITLE# in the localised template is replaced with the block title for the accessibility
        // description.
        String s = app.getLanguageString("access_home_promo_button", "access_suffix_button");
        s = s.replace("#TITLE#", item.block.title);

        vH.lytButton.setContentDescription(s);
    }

}
