/*
 * onStop() arms a ten-second repeating Timer and resets a countdown; each tick decrements it while
 * isTimer() holds and kills the process at zero. A tick that finds isTimer() false cancels the
 * timer, and a later onStop arms a new one. onStart() clears the startActivityForResult flag, so
 * after returning from a launched activity the next stop is watched again.
 */
package com.norratro.game.utils;

import android.content.Intent;

import com.norratro.utils.ActivityTrackSimpleBase;
import com.norratro.utils.android.RuntimeLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief
 * アプリ状態監視のベースとなるクラス。<p>
 * onStop後、フォーカスのない状態がおよそ10分間続くとアプリを終了させます。<p>
 */
public class GameFinishTimerActivity extends ActivityTrackSimpleBase {
    // アプリ終了までのカウント数（10秒ごとに1減る）
    private static final int FINISH_COUNT = 60;
    // 残りカウント
    private int mCnt = 0;
    // Activityから遷移してきたフラグ
    private boolean mIsActivityForResultStarted = false;
    // アプリ終了タイミングを検出するTimerオブジェクト
    private Timer mTimer = null;


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Set before launching, so the onStop caused by the launched activity does not arm the
        // timer.
        mIsActivityForResultStarted = true;
        super.startActivityForResult(intent, requestCode);
        RuntimeLog.d("startActivityForResult");
    }


    @Override
    public void onStart() {
        super.onStart();
        RuntimeLog.d("onStart");
        mIsActivityForResultStarted = false;
    }


    @Override
    public void onStop() {
        super.onStop();
        RuntimeLog.d("onStop");
        // Each qualifying onStop resets the count to the full 60, even when a timer is already
        // running.
        if (true == isTimer()) {
            startTimer();
        }
    }


    /**
     * アプリキルが必要な場合にタイマーの動作を開始させる。<p>
     */
    private synchronized void startTimer() {
        try {
            set(FINISH_COUNT);

            // Only one Timer exists at a time; if one is running, only the count is reset above.
            if ( null == mTimer) {
                // The false argument makes the timer thread non-daemon.
                mTimer = new Timer(false);
                // First tick after 10 s, then every 10 s, so 60 ticks take about 600 s.
                mTimer.schedule( new TimerTask() {
                    public void run() {
                        // Checked and cleared under the same lock as startTimer, so an onStop
                        // meanwhile either sees no timer and starts one, or keeps this one running.
                        synchronized (GameFinishTimerActivity.this) {
                            try {
                                if ( false == isTimer() ) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                                else {
                                    set(-1);
                                    // Example: after set(60), the 60th tick brings the count to 0
                                    // and kills the process about 600 s after onStop.
                                    if (mCnt <= 0) { //カウントが尽きたら強制終了
                                        finishApp();
                                    }
                                }
                            }
                            catch (Exception e){
                            }
                        }
                    } //run()
                }, 10000, 10000);
            } // if
        }
        catch (Exception e) {
        }

    }


    /**
     * Timerのカウントを設定する。<p>
     * Timerからアプリ終了を判定するカウンターとして使用します。<p>
     * カウントが0以下になった場合にアプリを終了させます。<p>
     *
     * @param value - 正の値ならカウントに設定し、それ以外なら加算する。<p>
     *
     */
    private void set(int value) {

        // This is the same lock that startTimer and the timer task hold, so they simply take it
        // again when they call in.
        synchronized(this) {
            if (0 < value) {
                mCnt = value;
            }
            else {
                mCnt += value;
            }
        }

    }


    /**
     * 現在状態でアプリ終了を判定する機能で動かす必要があるか確認する。<p>
     * 終了処理中でなく、startActivityForResultでの遷移中でもなく、<p>
     * ウィンドウフォーカスがない場合 true 判定となります。<p>
     *
     * @return アプリ終了判定を動作させる必要あるなら true<p>
     */
    private boolean isTimer() {
        return !isFinishing() && !mIsActivityForResultStarted && !hasWindowFocus();
    }


    /**
     * アプリを終了させる機能。<p>
     * ベースとなるActivityは終了せず、アプリのプロセスを強制的にkillさせます。<p>
     */
    private void finishApp() {
        // アプリのプロセスをkillさせる処理です。
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
