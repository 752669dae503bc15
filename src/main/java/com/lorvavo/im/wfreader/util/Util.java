package com.lorvavo.im.wfreader.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelia.forum.forummiatanetvb.R;

import java.util.Random;

/**
 * This class consists exclusively of static utility methods.
 */
public class Util {
	
	/**
	 * returns same url if it already starts with http://, https:// or www. <br>
	 * otherwise forum_url_http_full is prepended.
	 * @param link
	 */
	public static String addForumFullUrlStartIfNeeded(String link, Activity activity){
		if(!link.startsWith("http://")
				&& !link.startsWith("https://")
				&& !link.startsWith("www."))	// some websites use https
			link = activity.getString(R.string.forum_url_http_full)+link;
		return link;
	}

	/**
	 * Return true if the stored security token is a guest token
	 * (shorter than 10 characters).
	 */
	public static Boolean isSecurityTokenGuest(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences("topicPostProperties", Activity.MODE_PRIVATE);
		String securitytoken = preferences.getString("securitytoken","");
		Log.d("MY", "isSecurityTokenGuest: " + securitytoken);
		
		// A missing preference gives "", and so counts as a guest token.
		if(securitytoken.length() < 10){
			return true;
		} else return false;
	}
	
	/**
	 * Return true if we have connection
	 * @param context
	 */
	public static boolean internetConnectionExists(Context context)
	{
	     boolean connected = false;

	     ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     if (cm != null) {	// just to be safe
		     NetworkInfo netInfo = cm.getActiveNetworkInfo();
		     // A connection still being set up also counts as connected.
		     if (netInfo != null && netInfo.isConnectedOrConnecting())
		          connected = true;
	     }
	     return connected;
	}
	
	/**
	 * Builds the promo signature from promo_start, name and promo_end,
	 * randomly inserting an extra space after words.
	 * @param activity
	 */
	public static String getObfuscatedPromoSignature(Activity activity) {
		String signature = activity.getString(R.string.promo_start) +" " + activity.getString(R.string.name) + " " +activity.getString(R.string.promo_end);
		// Each word is followed by one or two spaces at random, so the result always ends with a
		// space. "A B" may give "A  B ".
		String[]  signatureWords = signature.split(" ");
		Random r = new Random();
		String newSignature = "";
		for(int i=0; i< signatureWords.length;i++){
			if(r.nextBoolean()){
				newSignature += signatureWords[i] +" "; 
			} else
				newSignature += signatureWords[i] +"  ";
		}
		return newSignature;
	}
	
	public static void addTitleToListview(Activity activity, ListView lv, String title){
		// The header is added only once. Later calls keep the first title.
		if(lv.getHeaderViewsCount() == 0){
			LinearLayout llHeader = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.listview_header_title, null);
			TextView mainTitle = (TextView) llHeader.findViewById(R.id.mainTitle);
			if(mainTitle != null){
				mainTitle.setText(title);
			}
			lv.addHeaderView(llHeader);
		}
	}

	/**
	 * Return true if googlePlay actually is in this phone.<br>
	 * 
	 * @param activity
	 */
	public static Boolean isMarketInstalled(Activity activity) {
		boolean installed = true;
		try {
			// NameNotFoundException means the Play Store package is absent.
			activity.getPackageManager().getApplicationInfo("com.android.vending", 0);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
}
