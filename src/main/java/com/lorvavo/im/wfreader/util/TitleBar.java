/*
 * Sets up the title bar of a BaseActivity. btn1 always calls download() to reload the current
 * page. The username label and btn2 depend on whether Session finds a stored session. When logged
 * in, page chooses btn2's role: 0 logs out, 1 opens topic creation, 2 opens the reply screen, and
 * any other value leaves btn2 as it was. When logged out, the label shows "guest" and btn2 opens
 * the login screen.
 */
package com.lorvavo.im.wfreader.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.im.wfreader.InsertTopicActivity;
import com.lorvavo.im.wfreader.LoginActivity;
import com.lorvavo.im.wfreader.ReplayActivity;
import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

/**
 * <b>Title Bar</b><br>
 * Controls title bar functionalities like displays logged in
 * user name, provides logout button,  using touch of "pen"
 * you can switch to write thread action.<br>
 * Could be considered as a static class.
 * 
 */
public class TitleBar {
	public static void init(final BaseActivity activity, final int page) {

			Boolean isAuthenticated = Session.getSessionFromPreference(activity) != null;
			TextView uName 		= (TextView) activity.findViewById(R.id.titleBarUsername);
			ImageView btn1		= (ImageView) activity.findViewById(R.id.titleBarBtn1);
			ImageView btn2		= (ImageView) activity.findViewById(R.id.titleBarBtn2);
			
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					activity.download();
				}
			});
			
			if (isAuthenticated) {
				SharedPreferences sessionPref = activity.getSharedPreferences("Session", Context.MODE_PRIVATE);
				// The fallback text is shown as the name when the stored username is missing.
				String username = sessionPref.getString("loggedInUsername", "getUsernameFromPrefFailed");
				uName.setText(username);
				if(page == 0){
					btn2.setBackgroundResource(R.drawable.ic_menu_blocked_user2);
					btn2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// After the session is cleared, init is run again with the same page,
							// so the label and btn2 are rebuilt for the new session state.
							Session.clearSession(activity);
							Toast.makeText(activity, "You logged out", Toast.LENGTH_SHORT).show();
							init(activity, page);
						}
					});
				}
				else if(page == 1){// if topic is selected
					btn2.setBackgroundResource(R.drawable.ic_menu_add2);
					btn2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// isSecurityTokenGuest returns true when the stored token is shorter
							// than 10 characters. An unset token falls back to "", which counts as
							// a guest token, so the user is asked to refresh instead of opening
							// the form.
							if(Util.isSecurityTokenGuest(activity) == true){
								Toast.makeText(activity, "Please refresh the page in order to create a thread",
												Toast.LENGTH_LONG).show();
							} else{
								// The URL is whatever text the hidden view holds when the button
								// is clicked. An empty value is passed to InsertTopicActivity
								// unchanged.
								TextView hiddenfield = (TextView) activity.findViewById(R.id.hiddenFiled); 
								String createTopicUrl = hiddenfield.getText().toString();
								Intent i = new Intent(activity, InsertTopicActivity.class);
								i.putExtra(InsertTopicActivity.I_CREATE_TOPIC_URL, createTopicUrl);
								activity.startActivity(i);
							}
						}
					});
				}
				else if(page == 2){// if compose small post is selected
					btn2.setBackgroundResource(R.drawable.ic_menu_add2);
					btn2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(Util.isSecurityTokenGuest(activity) == true){
								Toast.makeText(activity, "Please refresh the page in order to replay",
												Toast.LENGTH_LONG).show();
							} else {
								activity.startActivity(new Intent(activity, ReplayActivity.class));								
							}
								
						}
					});			
				}
			} else{// if not logged in - we display login button
				uName.setText("guest");
				btn2.setBackgroundResource(R.drawable.ic_menu_login2);
				btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						activity.startActivity(new Intent(activity, LoginActivity.class));
					}
				});
			}
	}
	
}
