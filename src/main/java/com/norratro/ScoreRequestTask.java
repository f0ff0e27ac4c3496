/*
 * Sends one leaderboard request on a background thread: either storing the player's score or
 * fetching the player's own ranking. It then reports the outcome to a listener on the thread that
 * built the task. The constructor does the preparation synchronously: it picks the endpoint URL,
 * has LeaderboardRequest prepare the request and keeps the session key it returns. run() posts to
 * that URL with the session key and hands the response to the matching handler, which posts the
 * listener call through a Handler. Construct the task on a thread with a Looper, then call
 * start().
 */
package com.norratro;

import android.os.Handler;

import com.norratro.service.RegionManager;
import com.norratro.utils.HttpConnection;
import com.norratro.utils.LeaderboardRequest;
import com.norratro.utils.RequestSigner;
import com.norratro.utils.android.RuntimeLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* ランキングデータを非同期に行う際の制御クラス.<br>
* 利用用途製作したため、パラメータは固定.<br>
*/
public final class ScoreRequestTask extends Thread {
    
    /**
     * 通信する際のメソッド名用の文字列. 
     */
    private String url;
    
    /**
     * URL作成用の文字列.<br>
     */
    private String baseUrl;
    
    /**
     * セッション文字列を格納するための文字列.<br>
     */
    private String sessionKey;
    
    /**
     * レスポンス格納するための文字列.<br>
     */
    private String response;
    
    /**
     * 認証用文字列.</br>
     */
    private String authKey;

    /**
     * 通信する際の通信クラス.<br>
     */
    private HttpConnection connection;

    /**
     * ランキングデータで利用するユーザーNo<br>
     */
    private String userNo;
    
    /**
     * ランキングデータで利用する表示上のランキングのスコア<br>
     */
    private String displayScore;

    /**
     * 処理結果コード.
     */
    private int resultCode = 0;

    /**
     * UIを切り替える際に利用するHandler.
     */
    private Handler handler = new Handler();

    /**
     * リクエスト取得用のパラメータ.<br>
     * [サーバから取得するトータル件数]
     */
    private String totalCount = null;

    /**
     * リクエスト取得用のパラメータ.<br>
     * [取得するランキングランク]
     */
    private String rank = null;

    /**
     * 自身のスコア格納用クラス.<br>
     */
    private LeaderboardScore[] scores = null;

    /**
     * リクエストの種類.<br>
     */
    private int type;
    
    /**
     * コールバック受け取り用のリスナー.<br> 
     */
    private Object listener;

    /**
     * コンストラクタ.
     * 
     * @param args 可変長引数<br>
     *             [0] リクエスト種類(0:スコアの保存, 1:ランキングの取得)<br>
     *             [1] ガジェットキー<br>
     *             [2] ランキングID<br>
     *             [3] スコア(スコアの保存時のみ)<br>
     *             最後 リザルトを受けるためのコールバック
     */
    public ScoreRequestTask(final Object... args) {
        // args[0] must be an Integer 0 or 1. Any other value prepares nothing, and run() then
        // calls neither response handler, so no listener is ever called.
        this.type = (Integer) args[0];
        // The auth key is computed before the switch because sendRequest passes it to both prepare
        // methods.
        this.authKey = RequestSigner.createAuthKey(
                AppConfig.getInstance().getContext(), AppConfig.getInstance().getAppKey());

        switch (this.type) {
            //スコアの保存
            case 0:
                // Store layout: args[1] is the gadget key, args[2] the LeaderboardId, args[3] the
                // LeaderboardScore and args[4] the listener. The listener must be a
                // LeaderboardOnStoreListener for the cast in handleStoreResponse.
                this.requestStoreScore((String) args[1],
                                       (LeaderboardId) args[2],
                                       (LeaderboardScore) args[3],
                                       args[4]);
                break;

            //ランキングの取得
            case 1:
                // The ranking layout has no score, so the listener moves up to args[3] and must be
                // a LeaderboardOnScoreListener.
                this.requestRanking((String) args[1],
                                    (LeaderboardId) args[2],
                                    args[3]);
                break;

            default:
                break;
        }
    }

	@Override
    public void run() {
        // super.run() does nothing here because the thread was created without a Runnable target.
        super.run();

        try {
            // Uses the url and sessionKey set by the constructor; sessionKey stays null when
            // preparation did not return 0.
            this.connection = new HttpConnection(
                    AppConfig.getInstance().getContext(), this.url, null, this.sessionKey,
                    "POST");
            // This assignment replaces any -1 left by a failed preparation in the constructor. Any
            // exception while building or executing the connection becomes -1.
            this.resultCode = this.connection.execute(null);
        } catch (Exception e) {
            this.resultCode = -1;
        }

        //アクション毎に切り分け
        switch (this.type) {
            //Responseを取得してhandleStoreResponseに渡す
            case 0:
                // The response is read whether or not execute succeeded; both handlers treat a
                // null response as failure and report resultCode.
                this.handleStoreResponse(
                        this.connection.getResponse());
                break;

            //Responseを取得してhandleRankingResponseに渡す
            case 1:
                this.handleRankingResponse(
                        this.connection.getResponse());
                break;
            default:
                break;
        }

    }

    /**
     * 自分のランキングの取得に必要なパラメータをセットしてHttpConnectionに投げる. 
     * @param gadgetKey ガジェットキー
     * @param categoryId カテゴリーID
     * @param listener コールバック用リスナー
     */
    void requestRanking(String gadgetKey, LeaderboardId categoryId, Object listener) {
        // The base URL is kept in its own field because the prepare call takes both the full URL
        // and the base.
        this.baseUrl = RegionManager.getInstance().getJacket(2);
        this.url = this.baseUrl + "jacket/1.0.0/api/me/score.getRanking";

        // Passing null as the score makes sendRequest choose prepareGetRanking.
        int result = this.sendRequest(gadgetKey, categoryId, null);
        if (result != 0) {
            this.resultCode = -1;
        }
        // The listener is stored even when preparation failed, so a failure can still be reported
        // to it after run().
        this.listener = listener;
    }

    /**
     * requestRankingからコールバックされる.<br>
     * 受け取ったXMLからランキングに必要なパラメータを取り出して返す.
     * 
     * @param myResult myXMLからランキングに必要なパラメータを取り出すための文字列
     */
    void handleRankingResponse(String myResult) {
        // Kept in a field because the posted Runnable reads it later on the handler thread.
        // Setting it to null below is how failure is signalled there.
        this.response = myResult;

        if (this.response != null) {
            this.scores = new LeaderboardScore[1];
            // Each getXmlValue call reparses the whole connection response. The "all" value
            // becomes the total count passed as the first onSuccess argument.
            this.totalCount = this.getXmlValue("all");
            this.rank = this.getXmlValue("rank");
            this.displayScore = this.getXmlValue("displayScore");
            this.userNo = this.getXmlValue("userNo");
            //値の欠けた応答(エラーの応答など)は失敗として返す
            if (this.totalCount == null || this.rank == null || this.displayScore == null) {
                this.response = null;
                this.resultCode = -1;
            } else {
                // displayScore becomes both the numeric score and its display text. Example:
                // <all>120</all><rank>7</rank><displayScore>3500</displayScore> gives one score of
                // 3500 at rank 7, then onSuccess(120, 7, 1, scores).
                this.scores[0] = new LeaderboardScore(
                        Long.parseLong(this.displayScore),
                        this.displayScore,
                        "",
                        "",
                        Long.parseLong(this.rank),
                        this.userNo);
            }
        }


        // The Handler was created in the constructor, so this Runnable runs on that thread's
        // Looper rather than on this worker thread.
        this.handler.post(new Runnable() {
            /**
             * UIの切り替えが必要になるので、Handler経由でコールバックする.<br>
             */
            @Override
            public void run() {
                LeaderboardOnScoreListener myScoreBack
                      = (LeaderboardOnScoreListener) ScoreRequestTask.this.listener;
                    if (ScoreRequestTask.this.response != null) {
                        // The third argument is fixed at 1, matching the single-entry scores
                        // array.
                        myScoreBack.onSuccess(
                                Long.parseLong(ScoreRequestTask.this.totalCount),
                                Integer.parseInt(ScoreRequestTask.this.rank),
                                1,
                                ScoreRequestTask.this.scores);
                    } else {
                        myScoreBack.onFailure(ScoreRequestTask.this.resultCode);
                    }
            }
        });
    }


    /**
     * StoreScoreのコールバック.<br>
     * 必要なパラメータを取り出してコールバックメソッドに返す.<br>
     * @param result 一時的に受け取る文字列
     */
    void handleStoreResponse(String result) {
        // Success for a store depends only on a non-null response; the body is never inspected.
        this.response = result;

        this.handler.post(new Runnable() {
            /**
             * UIの切り替えが必要になるので、Handler経由でコールバックする.<br>
             */
            @Override
            public void run() {
                LeaderboardOnStoreListener myStoreBack
                    = (LeaderboardOnStoreListener) ScoreRequestTask.this.listener;
                    if (ScoreRequestTask.this.response != null) {
                        myStoreBack.onSuccess();
                    } else {
                        myStoreBack.onFailure(ScoreRequestTask.this.resultCode);
                    }
            }
        });
    }

  
    /**
     * 自分のスコアの保存に必要なパラメータをセットしてHttpConnectionに投げる.
     * 
     * @param gadgetKey ガジェットキー
     * @param categoryId カテゴリーID
     * @param storescore 渡されたスコア
     * @param listener コールバック用リスナー
     */
    void requestStoreScore(String gadgetKey, LeaderboardId categoryId,
                           LeaderboardScore storescore, Object listener) {
        // Same regional base as the ranking request; only the API path differs.
        this.baseUrl = RegionManager.getInstance().getJacket(2);
        this.url = this.baseUrl + "jacket/1.0.0/api/me/score.storeScore";

        // A non-null score makes sendRequest choose prepareStoreScore.
        int result = this.sendRequest(gadgetKey, categoryId, storescore);
        if (result != 0) {
            this.resultCode = -1;
        }
        this.listener = listener;
    }



    /**
     * リクエストを投げる（パラメータを指定で分岐をしないようにするため）.<br>
     * リクエストの処理をRequestクラスに移譲してインスタンスを生成.<br>
     * 
     * @param gkey ガジェットキー
     * @param cid カテゴリーID
     * @param storescore  渡されたスコア
     * @return 結果コード(0で成功)
     */
    private int sendRequest(String gkey, LeaderboardId cid,
                            LeaderboardScore storescore) {
        // A fresh LeaderboardRequest per call both prepares the request and supplies the session
        // key that run() sends.
        LeaderboardRequest hreq = new LeaderboardRequest();
        int result;

        //スコアを渡す
        if (storescore != null) {
             result = hreq.prepareStoreScore(this.url, this.baseUrl, cid,
                               storescore, this.authKey, gkey);
          //ランキングを渡す
        } else {
            result = hreq.prepareGetRanking(this.url, this.baseUrl, cid,
                              this.authKey, gkey);
        }
        // The session key is read only on a 0 result; otherwise sessionKey stays null.
        if (result == 0) {
            this.sessionKey = hreq.getSessionKey();
        }

        return result;
    }

    /**
     * ローカルに受け取ったXMLから必要な値を取り出す.
     * 
     * @param tagName　取り出すタグ名
     * @return　借りに受け取ったXMLからparseをして取り出したもの 
     */
    public String getXmlValue(String tagName) {
        String str = null;
        // Parses connection.getResponse() rather than the response field, so it depends on run()
        // having created the connection.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(
                    new InputSource(new StringReader(this.connection.getResponse())));
            Element element = doc.getDocumentElement();
            // getElementsByTagName searches the whole tree below the root in document order, so
            // the first match at any depth wins.
            NodeList nlist = element.getElementsByTagName(tagName);
            if (nlist.getLength() > 0) {
                // Takes the value of the element's first child node, which is its text when the
                // element holds plain text.
                str = nlist.item(0).getFirstChild().getNodeValue();
            }
        //例外を吐いたらログを取る
        } catch (SAXException e) {
            // Parse and read failures are logged and yield null, which handleRankingResponse
            // treats as a missing value.
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (IOException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (ParserConfigurationException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        return str;
    }

}
