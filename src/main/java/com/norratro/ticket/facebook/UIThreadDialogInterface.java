package com.norratro.ticket.facebook;

/***
 * UI Threadのダイアログインターフェース
 */
public interface UIThreadDialogInterface {
    /***
     * ダイアログ表示
     * @param listener リスナー
     */
    public void show(UIThreadDialogListener listener);

    /***
     * ダイアログ解除
     */
    public void dismiss();
}
