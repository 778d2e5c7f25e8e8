/*
 * Builds the home screen list from a list of PageItem objects. getItemViewType turns each item's
 * type into a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder sends the item to one set method per type. Click handling comes from listeners
 * the owner passes in through the setters, and most bind methods attach them to views together
 * with a tag the listener can read. Some rows hold their own horizontal lists with separate
 * adapters, and those lists share one scroll listener that calls PromoListListener when a drag
 * comes to rest. The attached RecyclerView is kept so notifyContinueListeningChanged and
 * notifyPromoListChanged can update holders on screen directly.
 */
package com.bratebex.listen.controller.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.view.CirclePagerIndicatorDecoration;
import com.bratebex.listen.view.SpeedLinearLayoutManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

/**
 * The list passed to the constructor is stored as is, so changes the caller makes to it appear
 * only after one of the notify methods runs.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Number of entries requested from ListeningManager.getAudibles. setContinueListening uses a
     * two-row grid whenever more than one entry comes back.
     */
    private int MAX_CONTINUE_LISTENING_ITEMS = 4;

    /**
     * Called by mTotalScrollListener when a scroll the user began by dragging comes to rest. It
     * passes no position, so the receiver must read any state it needs itself.
     */
    public interface PromoListListener {
        void onChange();
    }

    /**
     * Taken from ListenMainApplication in the constructor. Used for language strings, the current
     * station's name and color, resources, and as the context for Glide and ad views.
     */
    private ListenMainApplication app;
    private ArrayList<PageItem> items;
    private View.OnClickListener moreStationsButtonListener;
    private View.OnClickListener stationButtonListener;
    private View.OnClickListener playlistButtonListener;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener promoGenericButtonListener;
    private View.OnClickListener promoAudioButtonListener;
    private View.OnClickListener promoTopCloseButtonListener;
    private View.OnClickListener showButtonListener;
    private View.OnClickListener showsButtonListener;
    private View.OnClickListener messageStationButtonListener;
    private View.OnClickListener audibleButtonListener;
    private View.OnClickListener viewAllButtonListener;
    private View.OnClickListener stationMoreButtonListener;
    private PromoListListener promoListListener;
    /**
     * RecyclerView this adapter is attached to. Set in onAttachedToRecyclerView and cleared on
     * detach. notifyContinueListeningChanged and notifyPromoListChanged dereference it, so call
     * them only while the adapter is attached.
     */
    private RecyclerView recItems = null;
    /**
     * Running horizontal offset summed from every nested list that shares this listener. It is
     * only written here. Example: dx of +120 and then -200 gives -80, which is clamped to 0.
     */
    private int mScrollX;
    /**
     * Set when a drag begins so that only scrolls the user started report on reaching idle. A
     * programmatic smoothScrollToPosition goes from settling to idle without dragging, so it does
     * not call PromoListListener.
     */
    private boolean hasStarted;
    private RecyclerView.OnScrollListener mTotalScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            mScrollX += dx;
            // Keeps the summed offset from going negative after scrolling back past the start.
            if (mScrollX < 0) mScrollX = 0;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Marks the start of a user-driven scroll. The flag stays set through any settling
            // that follows the drag.
            if (!hasStarted && newState == RecyclerView.SCROLL_STATE_DRAGGING){
                hasStarted = true;
            }

            // Reaching idle after a drag clears the flag first, so the next idle state without a
            // new drag does not fire again.
            if (hasStarted && newState == RecyclerView.SCROLL_STATE_IDLE){
                hasStarted = false;
                Log.d("IMD", "PROMO SCROLL_STATE_IDLE");
                // The cast requires a LinearLayoutManager. Both nested lists bound with this
                // listener use SpeedLinearLayoutManager, which the promo holder stores as a
                // LinearLayoutManager. The position read here is only logged.
                LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
                final int position = layoutManager.findFirstVisibleItemPosition();
                Log.d("IMD", "PROMO position: " + position);

                if (promoListListener != null){
                    promoListListener.onChange();
                }
            }
        }
    };

    /**
     * Root view of row_home_listen_live must be a RelativeLayout, or the cast in the constructor
     * fails.
     */
    public static class ListenLiveViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtTitle;
        Button btnMoreStations;

        public ListenLiveViewHolder(View v) {
            super(v);
            lytRow = (RelativeLayout)v;
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            btnMoreStations = (Button)v.findViewById(R.id.btnMoreStations);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        TextView txtTitle;

        public TitleViewHolder(View v) {
            super(v);
            lytRow = (RelativeLayout)v;
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
        }
    }

    /**
     * Shared by the message-station, playlist and shows rows, each with its own layout. The root
     * must be a CardView so the bind methods can set the card background color.
     */
    public static class InfoButtonViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        TextView txtTitle;
        FrameLayout lytButton;

        public InfoButtonViewHolder(View v) {
            super(v);
            lytRow = (CardView)v;
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    /**
     * adUnitId holds the unit last loaded into lytAd so setAd can skip reloading when a holder is
     * rebound to the same unit. One adListener is made per holder and attached to each ad view it
     * hosts.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout lytAd;
        public String adUnitId;
        public AdListener adListener;

        public AdViewHolder(View v) {
            super(v);
            lytAd = (FrameLayout)v;
            // Visibility follows the load result. setAd hides the container before loading, a
            // successful load shows it, and a failed load keeps it gone.
            adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    com.renvolia.framework.utils.Log.d("AD onAdFailedToLoad()");
                    super.onAdFailedToLoad(errorCode);
                    lytAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    com.renvolia.framework.utils.Log.d("AD onAdLoaded()");
                    super.onAdLoaded();
                    lytAd.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    com.renvolia.framework.utils.Log.d("AD onAdClosed()");
                    super.onAdClosed();
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    com.renvolia.framework.utils.Log.d("AD onAdLeftApplication()");
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    com.renvolia.framework.utils.Log.d("AD onAdOpened()");
                    super.onAdOpened();
                }
            };
        }
    }

    /**
     * Holder for audio promos. The main area and two buttons all use promoAudioButtonListener and
     * are told apart by the tags set in setPromoAudio.
     */
    public static class PromoAudioViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgPromo;
        ImageView imgType;
        ImageView imgPremium;
        TextView txtTitle;
        TextView txtInfo;
        LinearLayout lytButton1;
        TextView txtButton1;
        LinearLayout lytButton2;
        TextView txtButton2;
        FrameLayout lytButton;

        public PromoAudioViewHolder(View v) {
            super(v);
            lytRow = (CardView)v;
            imgPromo = (ImageView)v.findViewById(R.id.imgPromo);
            imgType = (ImageView)v.findViewById(R.id.imgType);
            imgPremium = (ImageView)v.findViewById(R.id.imgPremium);
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            txtInfo = (TextView)v.findViewById(R.id.txtInfo);
            lytButton1 = (LinearLayout)v.findViewById(R.id.lytButton1);
            txtButton1 = (TextView) v.findViewById(R.id.txtButton1);
            lytButton2 = (LinearLayout)v.findViewById(R.id.lytButton2);
            txtButton2 = (TextView) v.findViewById(R.id.txtButton2);
            lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
        }
    }

    public static class PromoViewHolder extends RecyclerView.ViewHolder {
        CardView lytRow;
        ImageView imgPromo;
        ImageView imgType;
        ImageView imgPremium;
        TextView txtTitle;
        TextView txtInfo;
        TextView txtButton;
        FrameLayout lytButton;

        public PromoViewHolder(View v) {
            super(v);
            lytRow = (CardView)v;
            imgPromo = (ImageView)v.findViewById(R.id.imgPromo);
            imgType = (ImageView)v.findViewById(R.id.imgType);
            imgPremium = (ImageView)v.findViewById(R.id.imgPremium);
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            txtInfo = (TextView)v.findViewById(R.id.txtInfo);
            txtButton = (TextView)v.findViewById(R.id.txtButton);
            lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
        }
    }

    /**
     * Holder for the single large promo, with a close button that setPromoTop tags with the same
     * block as the main area.
     */
    public static class PromoTopViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout lytRow;
        ImageButton btnClose;
        ImageView imgPremium;
        ImageView imgPromo;
        FrameLayout lytButton;

        public PromoTopViewHolder(View v) {
            super(v);
            lytRow = (RelativeLayout) v;
            btnClose = (ImageButton) v.findViewById(R.id.btnClose);
            imgPremium = (ImageView)v.findViewById(R.id.imgPremium);
            imgPromo = (ImageView)v.findViewById(R.id.imgPromo);
            lytButton = (FrameLayout) v.findViewById(R.id.lytButton);
        }
    }

    /**
     * The layout manager, snap helper and page indicator decoration are created once per holder
     * here. setPromoTopList attaches the layout manager and a new adapter on each bind.
     */
    public static class PromoTopListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recItems;
        public LinearLayoutManager promoTopLayoutManager;
        public PromoTopAdapter promoTopAdapter;

        public CirclePagerIndicatorDecoration decoration;

        public PromoTopListViewHolder(View v) {
            super(v);
            recItems = (RecyclerView)v.findViewById(R.id.recItems);
            promoTopLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance(), 100);
            promoTopLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            // PagerSnapHelper makes each fling settle on a single item, so the list pages one
            // promo at a time.
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recItems);

            //Add the decoration for the paging indicators
            int primary = ListenMainApplication.getInstance().getAppColor();
            // Indicator colors are the app color and white. The number of dots is set per bind
            // from the item's highlightedItems.
            int secondary = ListenMainApplication.getInstance().getResources().getColor(R.color.white);
            decoration = new CirclePagerIndicatorDecoration(primary, secondary);
            recItems.addItemDecoration(decoration);
        }
    }

    public static class ShowHighlightedViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout lytRow;
        public ImageView imgShowBack;
        public ImageView imgShow;
        public TextView txtTitle;
        public FrameLayout lytButton;

        public ShowHighlightedViewHolder(View v) {
            super(v);
            lytRow = (LinearLayout)v;
            imgShowBack = (ImageView)v.findViewById(R.id.imgShowBack);
            imgShow = (ImageView)v.findViewById(R.id.imgShow);
            txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            lytButton = (FrameLayout)v.findViewById(R.id.lytButton);
        }
    }

    /**
     * Unlike the promo top list, this horizontal list has no snap helper and no indicator
     * decoration. It pages freely.
     */
    public static class ShowHighlightedListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recItems;
        public SpeedLinearLayoutManager highlightedItemsLayoutManager;
        public ShowHighlightedAdapter showHighlightedAdapter;

        public ShowHighlightedListViewHolder(View v) {
            super(v);
            recItems = (RecyclerView)v.findViewById(R.id.recItems);

            highlightedItemsLayoutManager = new SpeedLinearLayoutManager(ListenMainApplication.getInstance());
            highlightedItemsLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
    }

    /**
     * The large divider binds no data, so the holder only wraps the inflated view.
     */
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Inner class because its constructor reads app and the outer listener fields. It copies
     * viewAllButtonListener, audibleButtonListener and playButtonListener at creation, so those
     * setters must run before this row is first created to take effect here.
     */
    public class ContinueListeningViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout lytRow;
        public TextView txtTitle;
        public TextView btnViewAll;
        RecyclerView recItems;
        public ContinueListeningAdapter continueListeningAdapter;
        public GridLayoutManager continueListeningLayoutManager;

        public ContinueListeningViewHolder(View v) {
            super(v);

            lytRow = (LinearLayout)v;
            txtTitle = (TextView)v.findViewById(R.id.txtTitle);
            txtTitle.setText(app.getLanguageString("home_continue_listening_header"));
            btnViewAll = (TextView)v.findViewById(R.id.btnViewAll);
            btnViewAll.setText(app.getLanguageString("home_continue_listening_view_all"));
            btnViewAll.setOnClickListener(viewAllButtonListener);
            recItems = (RecyclerView)v.findViewById(R.id.recItems);

            // In a horizontal GridLayoutManager the span count is the number of rows, so items
            // fill column by column. setContinueListening changes the span count on each bind.
            continueListeningLayoutManager = new GridLayoutManager(ListenMainApplication.getInstance(), 2);
            continueListeningLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

            // Lets the nested list skip re-measuring itself when its content changes. The row's
            // size then comes from its layout, not its items.
            recItems.setHasFixedSize(true);
            // Prevent continueListeningrecItems scroll from dragging Parent RecyclerView.
            recItems.setNestedScrollingEnabled(false);
            recItems.setLayoutManager(continueListeningLayoutManager);

            continueListeningAdapter = new ContinueListeningAdapter();
            continueListeningAdapter.setAudibleButtonListener(audibleButtonListener);
            continueListeningAdapter.setPlayButtonListener(playButtonListener);

            // Snaps the grid so each fling stops on one page of columns.
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recItems);

            // The adapter is set once per holder. Later content arrives through submitList in
            // setContinueListening.
            recItems.setAdapter(continueListeningAdapter);
        }
    }

    /**
     * Only stores the list and the application instance. Listeners are set afterwards through the
     * setters.
     */
    public HomeAdapter(ArrayList<PageItem> items) {
        this.items = items;
        app = ListenMainApplication.getInstance();
    }

    /**
     * Each setter only stores the listener. Rows already bound keep the previous listener until
     * they are bound again.
     */
    public void setMoreStationsButtonListener(View.OnClickListener listener) {
        moreStationsButtonListener = listener;
    }

    public void setStationButtonListener(View.OnClickListener listener) {
        stationButtonListener = listener;
    }

    public void setMessageStationButtonListener(View.OnClickListener listener) {
        messageStationButtonListener = listener;
    }

    public void setPlaylistButtonListener(View.OnClickListener listener) {
        playlistButtonListener = listener;
    }

    public void setPromoGenericButtonListener(View.OnClickListener listener) {
        promoGenericButtonListener = listener;
    }

    public void setPromoAudioButtonListener(View.OnClickListener listener) {
        promoAudioButtonListener = listener;
    }

    public void setPromoTopCloseButtonListener(View.OnClickListener listener) {
        promoTopCloseButtonListener = listener;
    }

    public void setShowButtonListener(View.OnClickListener listener) {
        showButtonListener = listener;
    }

    public void setShowsButtonListener(View.OnClickListener listener) {
        showsButtonListener = listener;
    }

    /**
     * Receives the callback from mTotalScrollListener after a user drag of a nested list ends.
     */
    public void setPromoListListener(PromoListListener listener) {
        promoListListener = listener;
    }

    public void setAudibleButtonListener(View.OnClickListener listener){
        audibleButtonListener = listener;
    }

    public void setPlayButtonListener(View.OnClickListener listener){
        playButtonListener = listener;
    }

    public void setViewAllButtonListener(View.OnClickListener listener){
        viewAllButtonListener = listener;
    }

    public void setStationMoreListener(View.OnClickListener listener){
        stationMoreButtonListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recItems = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recItems = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PageItemType.LISTEN_LIVE.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_listen_live, parent, false);
            return new ListenLiveViewHolder(v);
        } else if (viewType == PageItemType.TITLE.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title, parent, false);
            return new TitleViewHolder(v);
        } else if (viewType == PageItemType.STATION.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_station, parent, false);
            return new StationViewHolder(v);
        } else if (viewType == PageItemType.MESSAGE_STATION.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_message_station, parent, false);
            return new InfoButtonViewHolder(v);
        } else if (viewType == PageItemType.PLAYLIST.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_playlist, parent, false);
            return new InfoButtonViewHolder(v);
        } else if (viewType == PageItemType.AD.getValue()) {
            AdViewHolder adViewHolder = new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ad_list_banner, parent, false));
            return adViewHolder;
        } else if (viewType == PageItemType.AD_NO_BLOCKS.getValue()) {
            AdViewHolder adViewHolder = new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ad_list_banner_no_blocks, parent, false));
            return adViewHolder;
        } else if (viewType == PageItemType.PROMO_AUDIO.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_audio, parent, false);
            return new PromoAudioViewHolder(v);
        } else if (viewType == PageItemType.PROMO_GENERIC.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_generic, parent, false);
            return new PromoViewHolder(v);
        } else if (viewType == PageItemType.PROMO_TOP.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promo_top, parent, false);
            return new PromoTopViewHolder(v);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_podcast, parent, false);
            return new ShowHighlightedViewHolder(v);
        } else if (viewType == PageItemType.PODCAST_HIGHLIGHTED_LIST.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new ShowHighlightedListViewHolder(v);
        } else if (viewType == PageItemType.LARGE_DIVIDER.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_divider_large, parent, false);
            return new DividerViewHolder(v);
        } else  if (viewType == PageItemType.PROMO_TOP_LIST.getValue()) {
            // Reuses the highlighted show list layout, since PromoTopListViewHolder only needs its
            // recItems view.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_list, parent, false);
            return new PromoTopListViewHolder(v);
        } else if (viewType == PageItemType.SHOWS.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_home_shows, parent, false);
            return new InfoButtonViewHolder(v);
        }else if (viewType == PageItemType.CONTINUE_LISTENING.getValue()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_continue_listening_list, parent, false);
            return new ContinueListeningViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vH, int position) {
        // The casts below depend on the holder having been created for the same type.
        // getItemViewType and this switch both read item.type, so they agree as long as the list
        // is not changed without a notify.
        final PageItem item = items.get(position);
        switch (item.type) {
            case LISTEN_LIVE:
                setListenLive((ListenLiveViewHolder)vH, item);
                break;
            case TITLE:
                setTitle((TitleViewHolder)vH, item);
                break;
            case STATION:
                // Station binding is delegated to StationViewHolder together with the station and
                // station-more listeners.
                StationViewHolder stationVH = (StationViewHolder) vH;
                stationVH.setStation(item, stationButtonListener, stationMoreButtonListener);
                break;
            case MESSAGE_STATION:
                setMessageStation((InfoButtonViewHolder)vH, item);
                break;
            case PLAYLIST:
                setPlaylist((InfoButtonViewHolder)vH, item);
                break;
            // Both ad types share one bind method; only their layouts differ.
            case AD:
            case AD_NO_BLOCKS:
                setAd((AdViewHolder)vH, item);
                break;
            case PROMO_GENERIC:
                setPromo((PromoViewHolder)vH, item);
                break;
            case PROMO_AUDIO:
                setPromoAudio((PromoAudioViewHolder) vH, item);
                break;
            case PROMO_TOP:
                setPromoTop((PromoTopViewHolder) vH, item);
                break;
            case PROMO_TOP_LIST:
                setPromoTopList((PromoTopListViewHolder) vH, item);
                break;
            case PODCAST_HIGHLIGHTED:
                setShowHighlighted((ShowHighlightedViewHolder) vH, item);
                break;
            case PODCAST_HIGHLIGHTED_LIST:
                setShowHighlightedList((ShowHighlightedListViewHolder) vH, item);
                break;
            case SHOWS:
                setShows((InfoButtonViewHolder) vH, item);
                break;

            // The item itself is not used. The content is read from ListeningManager on every
            // bind.
            case CONTINUE_LISTENING:
                setContinueListening((ContinueListeningViewHolder) vH);
                break;
            default:
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item moved to another index gets a different id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row type maps to its own int, which onCreateViewHolder matches against.
        return items.get(position).type.getValue();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setTitle(TitleViewHolder vH, PageItem item) {
        vH.txtTitle.setText(item.title);
    }

    private void setListenLive(ListenLiveViewHolder vH, PageItem item) {
        vH.txtTitle.setText(item.title);
        // The button label comes from the item, and the click goes to moreStationsButtonListener.
        vH.btnMoreStations.setText(item.buttonTitle);
        vH.btnMoreStations.setOnClickListener(moreStationsButtonListener);
    }

    private void setMessageStation(InfoButtonViewHolder vH, PageItem item) {
        // The label is the localized prefix, a space, then the current station name. The card
        // takes the current station's color.
        vH.txtTitle.setText(app.getLanguageString("home_message_station_button") + " " + app.getCurrentStationName());
        vH.lytRow.setCardBackgroundColor(app.getCurrentStationBackgroundColor());
        vH.lytButton.setOnClickListener(messageStationButtonListener);
    }

    private void setPlaylist(InfoButtonViewHolder vH, PageItem item) {
        // Replaces every #STATION# placeholder in the localized text with the current station
        // name.
        vH.txtTitle.setText(app.getLanguageString("home_playlist_button").replace("#STATION#", app.getCurrentStationName()));
        vH.lytRow.setCardBackgroundColor(app.getCurrentStationBackgroundColor());
        vH.lytButton.setOnClickListener(playlistButtonListener);
    }

    /**
     * Loads a new ad when the container is empty, or when the item's title, used as the ad unit
     * id, is non-null and differs from the stored unit. Example: a holder showing unit A is bound
     * to an item with unit B, so it hides, destroys the old view and loads B. Bound again with A
     * while holding A, it does nothing.
     */
    private void setAd(AdViewHolder vH, PageItem item) {
        com.renvolia.framework.utils.Log.d("AD setAd()");

        if (vH.lytAd.getChildCount() == 0 ||
                (item.title != null && !item.title.equals(vH.adUnitId))) {
            // Hidden until onAdLoaded in the holder's listener makes it visible again.
            vH.lytAd.setVisibility(View.GONE);

            vH.adUnitId = item.title;
            PublisherAdView adView = new PublisherAdView(app);
            com.renvolia.framework.utils.Log.d("AD adUnitId: " + item.title);
            adView.setAdUnitId(item.title);
            // A custom 300 by 600 size is added to three standard sizes, and the request accepts
            // any of the four.
            AdSize s = new AdSize(300,600);
            adView.setAdSizes(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.MEDIUM_RECTANGLE, s);
            adView.setAdListener(vH.adListener);

            // Old views are destroyed before adding the new one, so the container holds exactly
            // one ad view. The childCount of 1 check in the next branch relies on this.
            destroyAdViews(vH.lytAd);
            vH.lytAd.addView(adView);

            PublisherAdRequest request = new PublisherAdRequest.Builder().build();
            adView.loadAd(request);
        }
        else if (vH.lytAd.getChildCount() == 1 &&
                item.title == null){
            // An item with no unit id clears a container that still holds an ad from an earlier
            // bind.
            vH.lytAd.setVisibility(View.GONE);
            destroyAdViews(vH.lytAd);
        }
    }

    /**
     * Calls destroy on each PublisherAdView child before removing all children. Other children are
     * removed without that call.
     */
    private void destroyAdViews(FrameLayout lytAd) {
        for (int i = 0; i < lytAd.getChildCount(); i++) {
            View child = lytAd.getChildAt(i);
            if (child instanceof PublisherAdView) {
                ((PublisherAdView) child).destroy();
            }
        }
        lytAd.removeAllViews();
    }

    /**
     * Clearing the image when there is no URL stops a recycled row from showing the previous
     * promo's picture or receiving a late Glide load into it.
     */
    private void setPromo(PromoViewHolder vH, PageItem item) {
        String imageUrl = item.block.getImageUrl();
        if (imageUrl != null) {
            GlideApp.with(app).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgPromo);
        } else {
            GlideApp.with(app).clear(vH.imgPromo);
        }
        vH.imgType.setImageResource(item.block.getTypeImageResId());
        vH.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);
        vH.txtTitle.setText(item.block.title);
        // Both text lines get the same shadow, taken from dimension and color resources on each
        // bind.
        vH.txtTitle.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        vH.txtInfo.setText(item.block.getInfoText());
        vH.txtInfo.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        // Uses the block's first button text. The block itself is the tag, so
        // promoGenericButtonListener can tell which promo was tapped.
        vH.txtButton.setText(item.block.getButtonText(0));
        vH.lytButton.setOnClickListener(promoGenericButtonListener);
        vH.lytButton.setTag(item.block);
        // Accessibility text is built from two language keys, then #TITLE# is replaced with the
        // promo title.
        String content = app.getLanguageString("access_home_promo_button", "access_suffix_button");
        content = content.replace("#TITLE#", item.block.title);
        vH.lytButton.setContentDescription(content);
    }

    /**
     * Each click target gets two tags keyed by string resource ids: block_button_1 holds the block
     * and block_button_2 holds the button index. The main area and the first button both report
     * index 0, and the second button reports 1.
     */
    private void setPromoAudio(PromoAudioViewHolder vH, PageItem item) {
        String imageUrl = item.block.getImageUrl();
        if (imageUrl != null) {
            GlideApp.with(app).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgPromo);
        } else {
            GlideApp.with(app).clear(vH.imgPromo);
        }
        vH.imgType.setImageResource(item.block.getTypeImageResId());
        vH.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);
        vH.txtTitle.setText(item.block.title);
        vH.txtTitle.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        vH.txtInfo.setText(item.block.getInfoText());
        vH.txtInfo.setShadowLayer(app.getResources().getDimension(R.dimen.text_shadow_radius),
                app.getResources().getDimension(R.dimen.text_shadow_dx),
                app.getResources().getDimension(R.dimen.text_shadow_dy),
                app.getResources().getColor(R.color.shadow_color));
        vH.txtButton1.setText(item.block.getButtonText(0));
        vH.lytButton1.setOnClickListener(promoAudioButtonListener);
        vH.lytButton1.setTag(R.string.block_button_1, item.block);
        vH.lytButton1.setTag(R.string.block_button_2, 0);
        // Haptic feedback is off for the index 0 targets and on for the second button.
        vH.lytButton1.setHapticFeedbackEnabled(false);
        // The second button is wired only when login is enabled; otherwise it is hidden.
        if (app.isLoginEnabled()) {
            vH.txtButton2.setText(item.block.getButtonText(1));
            vH.lytButton2.setOnClickListener(promoAudioButtonListener);
            vH.lytButton2.setTag(R.string.block_button_1, item.block);
            vH.lytButton2.setTag(R.string.block_button_2, 1);
            vH.lytButton2.setHapticFeedbackEnabled(true);
        } else {
            vH.lytButton2.setVisibility(View.GONE);
        }
        vH.lytButton.setOnClickListener(promoAudioButtonListener);
        vH.lytButton.setTag(R.string.block_button_1, item.block);
        vH.lytButton.setTag(R.string.block_button_2, 0);
        vH.lytButton.setHapticFeedbackEnabled(false);
        String content = app.getLanguageString("access_home_promo_button", "access_suffix_button");
        content = content.replace("#TITLE#", item.block.title);
        vH.lytButton.setContentDescription(content);
    }

    /**
     * Uses the block's highlighted image rather than getImageUrl. The main area and the close
     * button both carry the block as their tag, so each listener knows which promo it acts on.
     */
    private void setPromoTop(PromoTopViewHolder vH, PageItem item) {
        String imageUrl = item.block.getHighlightedImageUrl();
        if (imageUrl != null) {
            GlideApp.with(app).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgPromo);
        } else {
            GlideApp.with(app).clear(vH.imgPromo);
        }
        vH.imgPremium.setVisibility(item.block.isPremiumOnly ? View.VISIBLE : View.GONE);
        vH.lytButton.setOnClickListener(promoGenericButtonListener);
        vH.lytButton.setTag(item.block);
        vH.btnClose.setOnClickListener(promoTopCloseButtonListener);
        vH.btnClose.setTag(item.block);
        String content = app.getLanguageString("access_home_promo_button", "access_suffix_button");
        content = content.replace("#TITLE#", item.block.title);
        vH.lytButton.setContentDescription(content);
    }

    private void setPromoTopList(PromoTopListViewHolder vH, PageItem item) {
        // Settings are applied again on every bind. setOnScrollListener replaces the single
        // listener, so repeated binds do not add more listeners.
        vH.recItems.setHasFixedSize(true);
        vH.recItems.setNestedScrollingEnabled(false);
        vH.recItems.setLayoutManager(vH.promoTopLayoutManager);
        vH.recItems.setOnScrollListener(mTotalScrollListener);
        //Set number of indicators.
        vH.decoration.setItemCount(item.highlightedItems.size());
        //Track scroll position so we can keep our position when the adapter is replaced.
        int scrollPos = 0;
        // The first visible position is read before the new adapter is set, because setting an
        // adapter resets the list. scrollToPosition then restores it.
        if (vH.promoTopLayoutManager != null){
            scrollPos = vH.promoTopLayoutManager.findFirstVisibleItemPosition();
        }
        // A new PromoTopAdapter is built for each bind from the item's highlightedItems, with
        // promoGenericButtonListener passed on.
        vH.promoTopAdapter = new PromoTopAdapter(item.highlightedItems);
        vH.promoTopAdapter.setPromoButtonListener(promoGenericButtonListener);
        vH.recItems.setAdapter(vH.promoTopAdapter);
        vH.recItems.scrollToPosition(scrollPos);
    }

    private void setShowHighlighted(ShowHighlightedViewHolder vH, PageItem item) {
        // The same URL goes to both the foreground and background images, and both are cleared
        // together when there is none.
        String imageUrl = item.show.getHighlightedImageUrl();
        if (imageUrl != null) {
            GlideApp.with(app).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShow);
            GlideApp.with(app).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(vH.imgShowBack);
        } else {
            GlideApp.with(app).clear(vH.imgShow);
            GlideApp.with(app).clear(vH.imgShowBack);
        }
        vH.txtTitle.setText(item.show.getHighlightedTitle());
        vH.lytButton.setOnClickListener(showButtonListener);
        // The tag is the whole PageItem, while promo rows tag only their block. showButtonListener
        // must expect this.
        vH.lytButton.setTag(item);
        // The background image's transition name is the show title, which a shared-element
        // transition can match.
        vH.imgShowBack.setTransitionName(item.show.getTitle());

        // Accessibility text replaces #SHOW# with the show title.
        String content = app.getLanguageString("access_shows_show_button", "access_suffix_button");
        content = content.replace("#SHOW#", item.show.getTitle());
        vH.lytButton.setContentDescription(content);
    }

    /**
     * Unlike setPromoTopList, a new adapter is set without restoring the previous scroll position.
     */
    private void setShowHighlightedList(ShowHighlightedListViewHolder vH, PageItem item) {
        vH.recItems.setHasFixedSize(true);
        vH.recItems.setNestedScrollingEnabled(false);
        vH.recItems.setLayoutManager(vH.highlightedItemsLayoutManager);
        vH.recItems.setOnScrollListener(mTotalScrollListener);
        vH.showHighlightedAdapter = new ShowHighlightedAdapter(item.highlightedItems);
        vH.showHighlightedAdapter.setShowButtonListener(showButtonListener);
        vH.recItems.setAdapter(vH.showHighlightedAdapter);
    }

    private void setShows(InfoButtonViewHolder vH, PageItem item){
        // The card color comes from the item. The label is the item title, a space, then the
        // localized suffix.
        vH.lytRow.setCardBackgroundColor(item.color);
        vH.txtTitle.setText(item.title + " " + app.getLanguageString("home_shows_button"));
        vH.lytButton.setOnClickListener(showsButtonListener);
    }

    /**
     * The local list hides the items field. Example: 3 entries give span 2, so two rows fill two
     * columns; 1 entry gives span 1; null or empty hides the whole row.
     */
    private void setContinueListening(final ContinueListeningViewHolder vH){
        ArrayList<AudibleOnDemandItem> items = ListeningManager.getInstance().getAudibles(MAX_CONTINUE_LISTENING_ITEMS);
        if (items != null && items.size() > 0){
            vH.lytRow.setVisibility(View.VISIBLE);
            if (items.size() > 1){
                //When we have more than 1 the limit is 4, so use 2 columns.
                vH.continueListeningLayoutManager.setSpanCount(2);
            }
            else {
                vH.continueListeningLayoutManager.setSpanCount(1);
            }
            // The adapter created in the holder's constructor is reused; only its list is
            // replaced.
            vH.continueListeningAdapter.submitList(items);
        }

        else {
            vH.lytRow.setVisibility(View.GONE);
        }
    }

    /**
     * With stationsOnly set, only STATION rows rebind. Example: types TITLE, STATION, AD, STATION
     * call notifyItemChanged for positions 1 and 3. Otherwise every row is refreshed.
     */
    public void notifyDataSetChanged(boolean stationsOnly) {
        if (stationsOnly) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).type == PageItemType.STATION) {
                    notifyItemChanged(i);
                }
            }
        }
        else {
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds visible continue-listening holders directly without a notify call. Rows that are off
     * screen get fresh data at their next bind, since setContinueListening always reads
     * ListeningManager.
     */
    public void notifyContinueListeningChanged() {
        Log.d("IMD", "notifyContinueListeningChanged()");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == PageItemType.CONTINUE_LISTENING) {
                // findViewHolderForAdapterPosition returns null for rows not laid out, and those
                // are skipped.
                ContinueListeningViewHolder vH = (ContinueListeningViewHolder)recItems.findViewHolderForAdapterPosition(i);
                if (vH != null)
                    setContinueListening(vH);
            }
        }
    }

    /**
     * Advances the first PROMO_TOP_LIST row by one page with a smooth scroll. Example: first
     * visible page 2 scrolls to 3. This scroll involves no drag, so it does not call
     * PromoListListener again.
     */
    public void notifyPromoListChanged() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == PageItemType.PROMO_TOP_LIST) {
                PromoTopListViewHolder vH = (PromoTopListViewHolder)recItems.findViewHolderForAdapterPosition(i);
                if (vH != null) {
                    LinearLayoutManager layoutManager = ((LinearLayoutManager)vH.recItems.getLayoutManager());
                    int position = layoutManager.findFirstVisibleItemPosition();
                    vH.recItems.smoothScrollToPosition(position + 1);
                }
                // Stops after the first promo top list is found, whether or not its holder is on
                // screen.
                return;
            }
        }
    }
}
