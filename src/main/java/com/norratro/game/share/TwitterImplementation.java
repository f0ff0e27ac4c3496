/*
 * Connects the game to Twitter through twitter4j. requestOAuthToken starts sign-in by opening the
 * authorization page in a browser, and onVerifier turns the browser's callback into an access
 * token and secret. tweet and checkAccessToken use a stored token pair to post or to test it. The
 * consumer key and secret come from string resources given to the inherited set method at
 * construction, and are read back through getConsumerKey and getConsumerSecret. onVerifier needs
 * requestOAuthToken to have run first in the same process, because the request token lives in the
 * static mOauth.
 */
package com.norratro.game.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.TwitterInterface;

import java.net.URL;
import java.net.UnknownHostException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterImplementation extends TwitterInterface {
	private static final String CALLBACK_URL = "ggeetw://oauth/";
	public static final String CONSUMER_KEY = "tw_consumer_key";
	public static final String CONSUMER_SECRET = "tw_consumer_secret";
	
	 private Twitter mTwitter;
	 private Configuration mConf;
	 // Shared by every instance: the game screen may be made again (a new instance) before the
	 // browser returns to onVerifier.
	 private static OAuthAuthorization mOauth;
	
    public TwitterImplementation(Context context) {
    	try {
        	int consumer_key_id = context.getResources().getIdentifier("ggee_twitter_c", "string", context.getPackageName());
        	int consumer_secret_id = context.getResources().getIdentifier("ggee_twitter_cs", "string", context.getPackageName());
        	// When either resource is missing, getIdentifier returns 0 and set is not called; any
        	// exception here is swallowed, so construction never fails.
        	if (consumer_key_id == 0 || consumer_secret_id == 0) {
        	}
        	else {
        		set(context, consumer_key_id, consumer_secret_id);
        	}
    	}
    	catch (Exception e) {
    	}
    }
    
    public boolean tweet(Context context, String token, String secret, String msg, String imageurl) throws Exception {	    	
    	// Builds a fresh configuration and client on every call and keeps them in mConf and
    	// mTwitter. Failures, such as an unreadable image URL or a rejected status, are thrown to
    	// the caller, and true is returned only after the post.
    	AccessToken accessToken = new AccessToken(token, secret);
        ConfigurationBuilder cbuilder = new ConfigurationBuilder();
        cbuilder.setOAuthConsumerKey(getConsumerKey());
        cbuilder.setOAuthConsumerSecret(getConsumerSecret());
        mConf = cbuilder.build();
       
        // アクセストークンセット
       	TwitterFactory twitterFactory = new TwitterFactory(mConf);
        mTwitter = twitterFactory.getInstance(accessToken);
        StatusUpdate status = new StatusUpdate(msg);
        
        // A null or empty imageurl posts text only; otherwise the image is streamed from the URL
        // and attached under the fixed name image.jpg.
        if (imageurl != null && imageurl.length() != 0) {
        	status.media("image.jpg", new URL(imageurl).openStream());
        }
        
        TrackingUtil.trackPageView("twitter/tweet");
        mTwitter.updateStatus(status);
    	return true;
    }

    public int requestOAuthToken(Context context, String id) throws Exception {
    	// -9 stays the result for any failure below; 0 means the authorization page was handed to
    	// a browser.
    	int result = -9;
    	
    	try {
    		// コンフィグ設定
	        ConfigurationBuilder cbuilder = new ConfigurationBuilder();
	        cbuilder.setOAuthConsumerKey(getConsumerKey());
	        cbuilder.setOAuthConsumerSecret(getConsumerSecret());
	        Configuration conf = cbuilder.build();
	        
	        // OAuth認証
	        mOauth = new OAuthAuthorization(conf);
	        mOauth.setOAuthAccessToken(null);
	        // The callback is the fixed prefix plus the id and a slash, so id "abc" gives the
	        // prefix followed by "abc/"; onVerifier checks only the prefix.
	        String url = CALLBACK_URL + id + "/"; 
	        String authorizationUrl = mOauth.getOAuthRequestToken(url).getAuthorizationURL();
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl));
	        TrackingUtil.trackPageView("twitter/oauth");
	        
	        // 認証サイトの表示
	        try {
	        	// getApplicationInfo throws when that package is not installed, which skips
	        	// setPackage and leaves the intent open to any browser.
	        	context.getPackageManager().getApplicationInfo("com.google.android.browser", PackageManager.GET_META_DATA);
				intent.setPackage("com.google.android.browser");
	        }
	        catch (Exception e) {
	        }
			context.startActivity(intent);
	        
			result = 0;
    	}
    	catch (Exception e) {
    	}
		return result;
	}
    
    public String[] onVerifier(Context context, Intent intent) throws Exception {
    	AccessToken accessToken;
        String[] result;
        
        Uri uri = intent.getData();
        // Data that does not start with the callback prefix returns null without touching mOauth.
        if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
        	String verifier = uri.getQueryParameter("oauth_verifier");
            accessToken = mOauth.getOAuthAccessToken(verifier);
            result = new String[2];
            // Index 0 is the token and index 1 is its secret.
            result[0] = accessToken.getToken();
            result[1] = accessToken.getTokenSecret();
            TrackingUtil.trackPageView("twitter/verified");
        }
        else {
        	result = null;
        }
        
    	return result;
	}

    public boolean checkAccessToken(Context context, String token, String secret) throws Exception {
    	try {
        	// アクセストークン生成
        	AccessToken accessToken = new AccessToken(token, secret);
        	
            // コンフィグ設定
            ConfigurationBuilder cbuilder = new ConfigurationBuilder();
            cbuilder.setOAuthConsumerKey(getConsumerKey());
            cbuilder.setOAuthConsumerSecret(getConsumerSecret());
            mConf = cbuilder.build();
            
            // twitterセッション継続 有効性チェック
            TwitterFactory twitterFactory = new TwitterFactory(mConf);
            mTwitter = twitterFactory.getInstance(accessToken);
            // getId makes a network call, so an invalid token shows up here as a TwitterException.
            mTwitter.getId();
        }
        catch (TwitterException e) {
        	// A TwitterException caused by a host that could not be resolved, as when offline, is
        	// ignored and true is returned; any other TwitterException is rethrown.
        	if (!(e.getCause() instanceof UnknownHostException)) {
        		throw e;
        	}
        }
    	return true;
    }
}
