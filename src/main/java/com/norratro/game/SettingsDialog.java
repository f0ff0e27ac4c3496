/*
 * Builds the main and sub settings menus once, in the constructor, from GameConstants flags and
 * the display-fit setting, and shows either list in an icon-and-title dialog. show records which
 * list it displayed, and getCommandId maps a clicked position back to a command id through that
 * same list. So getCommandId must follow the show call for the dialog whose click is being
 * handled.
 */
package com.norratro.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.game.utils.GameLog;
import com.norratro.game.utils.GameUtils;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.DispUtil;

import java.util.ArrayList;

/**
 * ゲーム内のメニューをカスタマイズして表示する。
 */
public class SettingsDialog{

    /**
     * Command ids returned by getCommandId.
     */
    public static final int SETTING_MORE = 0;

    public static final int SETTING_FINISH = 1;

    public static final int SETTING_RELOAD = 2;

    public static final int SETTING_MYPAGE = 3;

    public static final int SETTING_NOTIFICATION = 4;

    public static final int SETTING_CACHE_CLEAR = 5;

    public static final int SETTING_LICENSE = 6;

    public static final int SETTING_OPENING = 7;

    public static final int SETTING_SCALE_OFF = 8;

    public static final int SETTING_SCALE_ON = 9;

    public static final int SETTING_VOLUME = 10;

    public static final int SETTING_KAKAO_USER = 11;

    public static final int SETTING_GGEE_USER = 12;

    public static final int SETTING_PUBLISH_MIGRATION_TOKEN = 13;

    public static final int SETTING_ACCEPT_MIGRATION_TOKEN = 14;

    /**
     * Written by show and read by getCommandId, so positions are always resolved against the most
     * recently shown list.
     */
    private boolean mIsSub;

    /**
     * メインメニューのリスト
     */
    private ArrayList<Object> mList;

    /**
     * サブメニューのリスト
     */
    private ArrayList<Object> mSubList;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public SettingsDialog(final Context context) {
        // Double-brace initialisation adds entries in display order. Finish and reload always come
        // first and "more" always comes last, with the SNS, user-id, volume and Kakao entries in
        // between depending on flags.
        mList = new ArrayList<Object>(){
            {
                add(new SettingDialogData(SETTING_FINISH, GameUtils.getResourcesDrawableId(context, "ggee_menu_finish"),
                        GameUtils.getResourcesStringId(context, "game_finish")));
                add(new SettingDialogData(SETTING_RELOAD, GameUtils.getResourcesDrawableId(context, "ggee_menu_refresh"),
                        GameUtils.getResourcesStringId(context, "ggee_jacket_webview_refresh")));
                if (GameConstants.getInstance().isSnsMenu()) {
                    add(new SettingDialogData(SETTING_MYPAGE, GameUtils.getResourcesDrawableId(context, "ggee_menu_social"),
                            GameUtils.getResourcesStringId(context, "mypage_from_game")));
                }
                if (GameConstants.getInstance().isMenuGgeeUser()) {
                    add(new SettingDialogData(SETTING_GGEE_USER, GameUtils.getResourcesDrawableId(context, "ggee_menu_user"),
                            GameUtils.getResourcesStringId(context, "ggee_user_id")));
                }
                if (GameConstants.getInstance().isMedia()) {
                    add(new SettingDialogData(SETTING_VOLUME, GameUtils.getResourcesDrawableId(context, "ggee_menu_volume"),
                            GameUtils.getResourcesStringId(context, "sub_menu_sound_settings")));
                }
                if (GameConstants.getInstance().isKakao()) {
                    add(new SettingDialogData(SETTING_KAKAO_USER, GameUtils.getResourcesDrawableId(context, "ggee_menu_user"),
                            GameUtils.getResourcesStringId(context, "kakao_member_id")));
                }
                add(new SettingDialogData(SETTING_MORE, GameUtils.getResourcesDrawableId(context, "ggee_menu_more"),
                        GameUtils.getResourcesStringId(context, "ggee_Main_more_menu")));
            }
        };

        // With the SNS menu, notifications lead the submenu; cache clear and license always
        // follow, and the entries added below are appended after them.
        mSubList = new ArrayList<Object>(){
            {
                if (GameConstants.getInstance().isSnsMenu()) {
                    add(new SettingDialogData(SETTING_NOTIFICATION, GameUtils.getResourcesDrawableId(context, "ggee_menu_notifications"),
                            GameUtils.getResourcesStringId(context, "notifications_settings")));
                }
                add(new SettingDialogData(SETTING_CACHE_CLEAR, GameUtils.getResourcesDrawableId(context, "ggee_menu_clear_cache"),
                        GameUtils.getResourcesStringId(context, "ggee_jacket_webview_clean")));
                add(new SettingDialogData(SETTING_LICENSE, GameUtils.getResourcesDrawableId(context, "ggee_menu_info_details"),
                        GameUtils.getResourcesStringId(context, "ggee_Main_about_licenses")));
            }
        };

        if (GameConstants.getInstance().isOpeningMovie()) {
            mSubList.add(new SettingDialogData(SETTING_OPENING, android.R.drawable.ic_menu_slideshow, GameUtils.getResourcesStringId(context, "opening_movie_settings")));
        }
        if (GameConstants.getInstance().isMenuPublishMigrationToken()) {
            mSubList.add(new SettingDialogData(SETTING_PUBLISH_MIGRATION_TOKEN, android.R.drawable.ic_menu_set_as, GameUtils.getResourcesStringId(context, "publish_migration_token")));
        }
        if (GameConstants.getInstance().isMenuAcceptMigrationToken()) {
            mSubList.add(new SettingDialogData(SETTING_ACCEPT_MIGRATION_TOKEN, android.R.drawable.ic_menu_edit, GameUtils.getResourcesStringId(context, "accept_migration_token")));
        }
        // With the SNS menu the notification entry is already at the top of the submenu.
        if (GameConstants.getInstance().isMenuNotification() && !GameConstants.getInstance().isSnsMenu()) {
            mSubList.add(new SettingDialogData(SETTING_NOTIFICATION, GameUtils.getResourcesDrawableId(context, "ggee_menu_notifications"),
                    GameUtils.getResourcesStringId(context, "notifications_settings")));
        }
        // The scale entry offers the opposite of the current user setting: if scaling is on it
        // shows "scale off" with SETTING_SCALE_OFF. It is fixed at construction, so a toggle shows
        // up only in a newly built dialog.
        if (DispUtil.isAppDispFit(context.getResources())) {
            int id;
            int title;
            if (DispUtil.getUserSetting(context)) {
                id = SETTING_SCALE_OFF;
                title = GameUtils.getResourcesStringId(context, "ggee_jacket_webview_game_scale_off");
            } else {
                id = SETTING_SCALE_ON;
                title = GameUtils.getResourcesStringId(context, "ggee_jacket_webview_game_scale_on");
            }
            mSubList.add(new SettingDialogData(id, android.R.drawable.ic_menu_zoom, title));
        }
    }

    /**
     * 設定メニューの表示。
     * @param c
     * @param ocl
     * @param sub
     */
    public void show(Context c, DialogInterface.OnClickListener ocl, boolean sub) {
        try {
            mIsSub = sub;
            AlertDialog.Builder builder = new AlertDialog.Builder(c);

            // Disables the search key for the menu dialog, like the key listener in
            // MediaGameActivity's volume dialog.
            DialogUtil.setInvalidSearchButton(builder);

            if (sub) {
                builder.setAdapter(new OriginalArrayAdapter(c, mSubList), ocl);
            } else {
                builder.setAdapter(new OriginalArrayAdapter(c, mList), ocl);
            }
            builder.show();
        } catch (Exception e) {
            GameLog.e("show error", e);
        }
    }

    /**
     * On any failure, such as an index outside the list, it logs and returns 0, which is the same
     * value as SETTING_MORE.
     */
    public int getCommandId(int index) {
        try {
            SettingDialogData d;
            if (mIsSub) {
                d = (SettingDialogData)mSubList.get(index);
            } else {
                d = (SettingDialogData)mList.get(index);
            }
            return d.getId();
        } catch (Exception e) {
            GameLog.e("getCommandId error", e);
        }

        return 0;
    }

    /**
     * リスト用のAdapter
     */
    private class OriginalArrayAdapter extends ArrayAdapter<Object> {

        private ArrayList<Object> items;

        public OriginalArrayAdapter(Context context, ArrayList<Object> list) {
            // The layout is also given to the superclass, but getView below inflates and fills
            // rows itself.
            super(context, GameUtils.getResourcesLayoutId(context, "ggee_list_dialog_title_icon"), list);
            this.items = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused, and a layout is inflated only when the list passes no
            // convertView.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(GameUtils.getResourcesLayoutId(getContext(), "ggee_list_dialog_title_icon"), null);
            }

            // Child views are found by resource name on each call; any failure is logged and the
            // row is returned unfilled.
            try {
                TextView title = (TextView)v.findViewById(GameUtils.getResourcesId(getContext(), "ggee_id_list_dialog_title"));
                ImageView icon = (ImageView)v.findViewById(GameUtils.getResourcesId(getContext(), "ggee_id_list_dialog_icon"));

                SettingDialogData d = (SettingDialogData)items.get(position);

                title.setText(d.getTitle());
                icon.setImageResource(d.getIcon());
            } catch (Exception e) {
                GameLog.e("getView error", e);
            }

            return v;
        }
    }

    /**
     * Holds a command id plus drawable and string resource ids; the title is resolved by
     * TextView.setText(int) at display time.
     */
    public class SettingDialogData {

        private int mId;
        private int mIcon;
        private int mTitle;

        public SettingDialogData(int id, int icon, int title) {
            mId = id;
            mIcon = icon;
            mTitle = title;
        }

        public int getId() {
            return mId;
        }

        public int getIcon() {
            return mIcon;
        }

        public int getTitle() {
            return mTitle;
        }
    }

}
