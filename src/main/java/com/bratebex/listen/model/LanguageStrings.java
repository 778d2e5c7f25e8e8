/*
 * Holds one language's user-facing texts as public String fields, one per key, grouped by screen
 * or feature under divider comments. The class has no behaviour: every field starts null and stays
 * null unless assigned, so a key missing from the source leaves its field null and every reader
 * must allow for that. No field carries a serialized-name annotation, so a reflective mapper such
 * as Gson matches each key exactly as the field is spelled, and renaming a field changes the key
 * it reads. The unused-warning suppression covers fields that nothing in the code references by
 * name.
 */
package com.bratebex.listen.model;

/**
 * Data model for each string in the language obtained
 */

@SuppressWarnings("unused")
public class LanguageStrings {

    // ALERT DIALOGS
    public String ok;
    /**
     * Group dividers are only comments, and all fields share one flat namespace, so ok here and
     * ok_got_it under MISC are unrelated keys that each need their own value.
     */
    public String cancel;
    public String stream_error;
    public String no_email_app_text;

    // BROWSER
    public String browser_menu_open_in_browser;
    /**
     * Declaration order has no effect on reflective mapping, so a new key can go into any group
     * without moving the others.
     */
    public String browser_menu_copy_link;
    public String browser_menu_share_via;
    public String browser_link_copied;

    // RC
    public String rc_restore_completed;
    public String rc_restore_error;
    public String rc_purchase_completed;
    public String rc_purchase_cancelled;
    public String rc_purchase_error;

    // ALEXA
    public String alexa_user_login_reason_message;
    public String alexa_account_linking_success;
    public String alexa_account_linking_failed;

    // MAIN
    public String main_navbar_home;
    /**
     * Every field is public and mutable, so any code holding this object can overwrite a text, and
     * later readers of the same object see the change.
     */
    public String main_navbar_stations;
    public String main_navbar_shows;
    public String main_navbar_podcasts;
    public String main_navbar_my_list;
    public String main_navbar_later;
    public String main_navbar_settings;
    public String main_playbar_no_station;
    public String main_cast_intro_info;

    // MORE
    public String by;
    /**
     * The headers MORE, SHOWS and SHARE each appear twice in this class; Java allows only one
     * field per name in a class, so a key added under either copy must not repeat a name from the
     * other.
     */
    public String more_message;
    public String invalid_postcode;
    public String enter_postcode;
    public String feedback_email_subject;
    public String feedback_email_message;

    // NOW PLAYING
    public String now_playing_playlist;
    /**
     * Paired keys such as show_more and show_less are separate fields; nothing here links them, so
     * the caller picks one according to its own state.
     */
    public String now_playing_podcast_show_more;
    public String now_playing_podcast_show_less;
    public String now_playing_podcast_season;
    public String now_playing_podcast_episode;
    public String now_playing_loading_related;
    public String now_playing_tracklist_empty;
    public String now_playing_tracklist_title;
    public String now_playing_recent_title;
    public String skip_limit_error;
    public String now_playing_skip_unavailable;
    public String now_playing_skip_unavailable_chromecast;
    public String now_playing_view_all;
    public String now_playing_live;
    public String instream_close_message;

    // HOME
    public String home_all_stations_button;
    public String home_header;
    public String home_more_stations_button;
    public String home_shows_button;
    public String home_playlist_button;
    public String home_message_station_button;
    public String home_recommends_header;
    public String home_continue_listening_header;
    public String home_continue_listening_view_all;
    public String home_featured_stations_header;
    public String home_featured_aod_header;

    // MY LIST
    public String my_list_continue_listening;
    public String my_list_bookmarks;
    /**
     * Numbered suffixes such as info1 and info2 are independent fields, not an array; a third line
     * would need a new field and a reader that asks for it by name.
     */
    public String my_list_continue_empty_info1;
    public String my_list_continue_empty_info2;
    public String my_list_bookmarks_empty_info1;
    public String my_list_bookmarks_empty_info2;
    public String my_list_undo_info;
    public String my_list_undo_button;
    public String bookmarks_login;
    public String bookmarks_login_button;

    // LATER
    public String later_header;
    public String later_expires_in;
    public String later_expired;
    public String later_play_all;
    public String later_remove_selected;
    public String later_empty_info1;
    public String later_empty_info2;
    public String later_empty_dummy1;
    public String later_empty_dummy2;
    public String later_added;
    public String later_already_added;

    // SHOWS
    public String shows_header;
    public String shows_highlighted_header;

    // PODCASTS
    public String podcasts_all_podcasts_header;

    // SETTINGS
    public String settings_title;
    /**
     * Near-duplicate names such as settings_account_privacy and settings_legal_privacy are still
     * distinct keys, each filled or left null on its own.
     */
    public String settings_account_title;
    public String settings_account_preferences;
    public String settings_account_privacy_preferences;
    public String settings_account_privacy;
    public String settings_account_terms;
    public String settings_account;
    public String settings_account_login;
    public String settings_account_logout;
    public String settings_audio_title;
    public String settings_audio_auto_play;
    public String settings_audio_hq_on_mobile;
    public String settings_playlist_title;
    public String settings_playlist;
    public String settings_sleep_timer;
    public String settings_car_mode;
    public String settings_legal_title;
    public String settings_legal_preferences;
    public String settings_legal_privacy;
    public String settings_legal_terms;
    public String settings_email_title;
    public String settings_weekly_newsletter_title;
    public String settings_spam_title;
    public String settings_version_title;
    public String settings_button_account_alexa_link;
    public String settings_button_account_alexa_is_linked;
    public String settings_region_title;
    public String settings_region_info;
    public String settings_startup_station_favourite;
    public String settings_startup_station_last_played;
    public String settings_startup_station_silent;
    public String settings_logout_dialog_title;
    public String settings_logout_dialog_message;
    public String settings_brand_button;
    public String settings_startup_station_dialog_title;
    public String settings_startup_station_button;
    public String settings_autoplay_button;
    public String settings_hq_on_mobile_data_button;
    public String settings_logging_out;
    public String settings_general_feedback;
    public String settings_premium_subscription;
    public String settings_premium_subscription_other;
    public String settings_premium_support;
    public String settings_logout_button;
    public String settings_general_nielsen;
    public String settings_group_button;
    public String settings_favourite_station_dialog_title;
    public String settings_favourite_station_button;
    public String settings_subscriptions_title;
    public String settings_station_info_title;
    public String settings_login_button;
    public String settings_premium_info1;
    public String settings_premium_info2;
    public String settings_general_version;
    public String settings_last_played_station;
    public String settings_settings_title;
    public String settings_general_rate;
    public String settings_device_options_title;
    public String settings_header;
    public String settings_save_button;
    public String settings_saving;
    public String settings_saved;
    public String settings_privacy;
    public String settings_message;
    public String settings_support_guide;
    public String settings_thirdparty_button;

    // STATIONS
    public String tab_near_you;
    public String tab_all_stations;
    public String tab_search;
    public String more_stations_all_stations_header;
    public String more_stations_something_else_header;
    public String more_stations_retry;
    public String more_stations_retry_button;
    public String more_stations_header;
    public String no_internet_exit_button;
    public String no_internet_info;
    public String no_data_exit_button;
    public String no_data_info;

    // SLEEP
    public String sleep_header;
    public String sleep_cancel_button;
    public String sleep_set_button;
    public String sleep_edit_button;

    // PASSWORD
    public String password_dialog_title_text;
    public String network_error;

    // REGION
    public String region_message;
    public String location_permission;
    public String grant_access;

    // SHARE
    public String share_subject;
    public String studio_email_subject;
    public String share_station;
    public String share_station_episode;
    public String share_station_track;
    public String share_station_track_episode;
    public String share_podcast_episode;

    // MISC
    public String first_run_title;
    public String first_run_message;
    public String first_run_ok_got_it;
    public String gdpr_consent_info;
    public String gdpr_consent_dismiss;
    public String ok_got_it;
    public String share_dialog_title;
    public String time_left;
    /**
     * Singular and plural forms such as time_hour and time_hours are stored as separate fields;
     * choosing between them by count is left to the caller.
     */
    public String time_hour;
    public String time_hours;
    public String time_minute;
    public String time_minutes;

    // REC
    public String location_permission_information;
    public String location_permission_dialog_title;
    public String location_permission_dialog_message;
    public String location_permission_dialog_ok;
    public String location_permission_dialog_cancel;

    // SHOWS
    public String show_search_error;
    public String show_subscriptions_none_button;
    public String show_subscriptions_none;
    public String show_subscriptions_all;
    public String show_subscriptions;
    public String show_subscriptions_login;
    public String show_subscriptions_login_button;
    public String show_subscribed;
    public String show_subscribe;
    public String episodes_plural;
    public String episode_singular;
    public String series;

    // AUDIBLES
    public String audibles_all_episodes;
    public String audibles_teaser_episodes;
    public String audibles_load_more_button;
    public String audibles_retry_button;
    public String audibles_retry;
    public String audibles_sign_in_button;

    // EPISODES
    public String share_listen_again_show;
    public String share_box_set_episode;
    public String share_listen_again_show_no_handle;

    // EPISODE PREVIEW
    public String episode_preview_bookmark;
    /**
     * The bookmark, download and downloading variants are separate keys as well; which one applies
     * depends on state held outside this class.
     */
    public String episode_preview_bookmarked;
    public String episode_preview_download;
    public String episode_preview_downloaded;
    public String episode_preview_downloading;
    public String episode_preview_episode_description;
    public String episode_preview_expires_in;
    public String episode_preview_share;
    public String episode_preview_show_notes;

    // SHARE
    public String share_email_subject;
    public String share_station_email_subject;
    public String share_station_no_show;

    // SEARCH
    public String episode_search_error;

    // MORE
    public String more_playlist;
    public String more_playlist_download;
    public String more_playlist_downloaded;
    public String more_share;
    public String more_favourite;
    public String more_favourited;
    public String more_subscribe;
    public String more_subscribed;
    public String more_car_mode;
    public String more_schedule;
    public String more_sleep_timer;

    // SORT
    public String sort_activity;
    public String sort_added;
    public String sort_az;
    public String sort_expiry;
    public String sort_published;
    public String sort_title;

    // PREMIUM
    public String login_premium_account;
    public String login_premium_premium;
    public String premium_dialog_header_stations;
    public String premium_dialog_header_shows;
    public String premium_dialog_header_skip;
    public String premium_dialog_terms_info;
    public String premium_dialog_already_subscribed;
    public String premium_dialog_restore_purchases;
    public String login_premium_info;

    // ACCESS
    public String access_home_page;
    /**
     * The access_ keys follow the same rules as every other group: plain strings, null until set,
     * each read by its own name.
     */
    public String access_home_tab;
    public String access_audibles_play_button;
    public String access_audibles_pause_button;
    public String access_audibles_audible_button;
    public String access_home_promo_button;
    public String access_home_station_button;
    public String access_home_station_with_track_button;
    public String access_home_more_stations_button;
    public String access_browse_shows_button;
    public String access_later_page;
    public String access_later_tab;
    public String access_now_playing_page;
    public String access_playbar_button;
    public String access_instream_page;
    public String access_show_page;
    public String access_shows_page;
    public String access_podcasts_page;
    public String access_my_list_page;
    public String access_shows_tab;
    public String access_shows_show_button;
    public String access_podcasts_tab;
    public String access_more_on_demand_page;
    public String access_more_station_page;
    public String access_stations_tab;
    public String access_all_stations_page;
    public String access_settings_page;
    public String access_settings_tab;
    public String access_car_mode_page;
    public String access_no_internet_page;
    public String access_no_internet;
    public String access_no_data_page;
    public String access_sleep_page;
    public String access_region_page;
    public String access_age_gate_page;
    public String access_share;
    public String access_misc_close_button;
    public String access_misc_back_button;
    public String access_tracklist_open_button;
    public String access_subscribe_button;
    public String access_unsubscribe_button;
    public String access_subscriptions_all_button;
    public String access_subscriptions_delete_button;
    public String access_subscriptions_filter_off_button;
    public String access_subscriptions_filter_on_button;
    public String access_volume_down_button;
    public String access_volume_up_button;
    public String access_episode_preview_share_button;
    public String access_episode_preview_add_to_later_button;
    public String access_episode_preview_remove_from_to_later_button;
    public String access_web_page;
    public String access_suffix_page;
    public String access_suffix_tab;
    public String access_suffix_button;
    public String access_settings_premium_button;
    public String access_premium_subscribe_button;
    public String access_premium_trial_button;
    public String access_premium_generic_info;
    public String access_premium_stations_info;
    public String access_premium_shows_info;
    public String access_premium_conversion_info;
    public String access_login_page;
    public String access_login_email_edit;
    public String access_login_next_button;
    public String access_login_password_page;
    public String access_login_password_edit;
    public String access_account_setup_age_edit;
    public String access_login_show_password_button;
    public String access_login_hide_password_button;
    public String access_account_setup_page;
    public String access_account_setup_terms_page;
    public String access_account_setup_name_edit;
    public String access_account_setup_password_edit;
    public String access_account_setup_next_button;
    public String access_login_no_skip_page;
    public String access_reset_password_page;
    public String access_account_setup_success_page;
    public String access_account_setup_create_account_button;
    public String access_login_password_forgot_password_button;
    public String access_login_password_sign_in_button;
    public String access_reset_password_email_edit;
    public String access_reset_password_reset_password_button;

    /**
     * Blank lines inside the ACCESS block only separate sub-groups; these fields belong to the
     * same flat set as the rest.
     */
    public String access_my_list_tab;
    public String access_later_empty_panel;
    public String access_later_audible_button;
    public String access_later_audible_drag_control;
    public String access_later_audible_delete_button;
    public String access_later_audible_delete_checkbox_selected;
    public String access_later_audible_delete_checkbox_unselected;
    public String access_later_play_all_button;
    public String access_later_remove_all_button;

    public String access_now_playing_show_less_button;
    public String access_now_playing_skip_button;
    public String access_now_playing_show_more_button;
    public String access_now_playing_play_button;
    public String access_now_playing_pause_button;
    public String access_now_playing_stop_button;
    public String access_now_playing_live_button;
    public String access_now_playing_audible_button;
    public String access_now_playing_next_station_button;
    public String access_now_playing_previous_station_button;
    public String access_now_playing_sleep_button;
    public String access_now_playing_rewind_button;
    public String access_now_playing_forward_30s_button;
    public String access_now_playing_restart_button;
    public String access_now_playing_more_button;
    public String access_now_playing_share_button;
    public String access_now_playing_dismiss_button;
    public String access_now_playing_forward_5m_button;

    // TALKBACK
    public String talkback_play_button;
    public String talkback_pause_button;
    public String talkback_stop_button;
    public String talkback_buffering_button;

    /*
        CREATE ACCOUNT
     */

    public String create_account_title;
    /**
     * Block-comment headers from here on mark groups exactly as the line comments above do; the
     * comment style has no effect on the fields.
     */
    public String create_account_name_label;
    public String create_account_age_label;
    public String create_account_gender_label;
    public String create_account_gender_man;
    public String create_account_gender_woman;
    public String create_account_gender_non_binary;
    public String create_account_gender_custom;
    public String create_account_gender_specify_label;
    public String create_account_gender_custom_label;
    public String create_account_password_label;
    public String create_account_button;

    public String account_setup_header;
    public String account_setup_terms_header;
    public String account_setup_terms_warning;
    public String account_setup_terms_info;
    public String account_setup_terms_agree_button;
    public String account_setup_terms_register_button;
    public String account_setup_terms_create_account_button;
    public String account_setup_terms_info_new;
    public String account_setup_name_info;
    public String account_setup_name_hint;
    public String account_setup_name_warning;
    public String account_setup_age_hint;
    public String account_setup_age_info;
    /**
     * The age warnings are declared in the order 3, 2, 1; this order does not matter for mapping,
     * since each is matched by its own name.
     */
    public String account_setup_age_warning3;
    public String account_setup_age_warning2;
    public String account_setup_age_warning1;
    public String account_setup_age_why_ask_info;
    public String account_setup_gender_info;
    public String account_setup_gender_warning;
    public String account_setup_gender_male;
    public String account_setup_gender_female;
    public String account_setup_gender_nonbinary;
    public String account_setup_gender_custom;
    public String account_setup_gender_custom_specify;
    public String account_setup_gender_special_characters_warning;
    public String account_setup_gender_why_ask_info;
    public String account_setup_gender_why_ask_button;
    public String account_setup_password_warning;
    public String account_setup_create_password_info;
    public String account_setup_create_password_minimum;
    /**
     * Five password-strength keys run from none to best; this class holds only their texts and
     * defines no ordering or threshold between them.
     */
    public String account_setup_password_strength_none;
    public String account_setup_password_strength_poor;
    public String account_setup_password_strength_ok;
    public String account_setup_password_strength_good;
    public String account_setup_password_strength_best;

    /*
        AGE GATE
     */

    public String age_gate_instructions;
    public String age_gate_day;
    public String age_gate_month;
    public String age_gate_year;
    public String age_gate_under_18;
    public String age_gate_go_back;
    public String age_gate_enter;

    /*
        APP INCENTIVE
     */

    public String app_incentive_text;

    /*
        LOGIN
    */

    public String api_login_error;

    public String login_email_hint;
    public String login_password_info;
    public String login_email_label;
    public String login_password_label;
    public String login_info1;
    public String login_info2;
    public String login_enter_email_empty_warning;
    public String login_enter_email_valid_warning;
    public String login_password_warning;
    public String login_password_forgot_password_button;
    public String login_password_sign_in_button;

    public String login_title;
    public String login_password_hint;
    public String login_password_header;
    public String login_skip_button;
    public String login_next_button;
    public String login_password_error;
    public String success_account_created_info;
    public String login_continue_button;

    public String success_start_listening_button;

    /*
        RESET PASSWORD
     */

    public String reset_password_header;
    public String reset_password_button;
    public String reset_password_hint;
    public String reset_password_info;

    public String success_reset_password_info;

    /*
        DIALOGS
     */

    public String dialog_snooze_title;
    public String dialog_snooze_message;
    public String dialog_snooze_continue_button;
    public String dialog_snooze_stop_button;
    public String dialog_snooze_snooze_button;
}
