package com.norratro.game.web;

import android.view.View;

/** Webビューのイベントを吸い上げるクラスのインターフェース */
public interface WebCustomViewInterface {

    /**
     * View追加
     * @param pAddView 追加するView
     * @return 追加したView
     */
    public View show(View pAddView);

    /**
     * Viewを消す
     * @param pAddView 消すView
     */
    public void hide(View pAddView);
}
