package com.lorvavo.im.wfreader.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * One of Widgets in BaseActivity that stands
 * at the bottom of the listview and helps to navigate between
 * different pages of forum.
 * 
 * @see BaseActivity
 *
 */
public class PrevNextBtnHelper {
	/**
	 * init previous next navigation at the end of the topic/subforum<br>
	 * 
	 * @param activity
	 * @param isTopic - true for a topic, false for a subforum
	 * @param pageCount
	 * @param selectedPageNumber
	 */
	public static void bindFooter(final Activity activity, Boolean isTopic, int pageCount, int selectedPageNumber){
		// -1 is what getPageCount returns when the page has no navigation, and then no bar is
		// bound.
		if(pageCount != -1){ // this topic or subforum has more than one page
			ListView listView = (ListView) activity.findViewById(R.id.listView1);

			LinearLayout llHeaderFooter;
			
			// No footer means this is the first bind for this list. Later binds reuse the existing
			// view, so footers never stack.
			if(listView.getFooterViewsCount() == 0){
				// footer of ListView1 does not exist yet, so we inflate a new one
				llHeaderFooter = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.listview_footer_prevnext_ver2, null);
			} else{
				// footer already exists, we only need to change its properties.
				llHeaderFooter = (LinearLayout) listView.findViewById(R.id.llHeaderFooter2);
			}
			
			initHeaderFooterView(activity, isTopic,llHeaderFooter, pageCount, selectedPageNumber);
			
			// The header is added only for topics, and only while exactly one header is present.
			if(listView.getHeaderViewsCount() == 1 && isTopic)
				listView.addHeaderView(llHeaderFooter);
			// if listView does not have the footer yet, we add it.
			if(listView.getFooterViewsCount() == 0)
				listView.addFooterView(llHeaderFooter);
		}
	}
		
	/**
	 * Set properties for page navigation top and bottom header - which contains
	 * | first | previous | page spinner | next | last | buttons.<br>
	 * 
	 * @param activity
	 * @param isTopic
	 * @param ll
	 * @param pageCount
	 * @param selectedPage
	 */
	public static void initHeaderFooterView(final Activity activity, final Boolean isTopic, LinearLayout ll, int pageCount, int selectedPage) {
		
		if(ll != null){
			final String forumUrl;
			
			Button button1 = (Button) ll.findViewById(R.id.button1);
			Button button2 = (Button) ll.findViewById(R.id.button2);
			Button button3 = (Button) ll.findViewById(R.id.button3);
			Button button4 = (Button) ll.findViewById(R.id.button4);
			button1.setText("<<");
			button2.setText("<");
			button3.setText(">");
			button4.setText(">>");
			
			if(isTopic){
				SharedPreferences preferences = activity.getSharedPreferences("topicPostProperties", Activity.MODE_PRIVATE);
				String topicId = preferences.getString("t","");
				// loadPage appends the page number. With t "42" and page 3 the URL ends
				// "showthread.php?t=42&page=3". A missing preference leaves the id empty.
				forumUrl = activity.getString(R.string.forum_url_http_full) + "showthread.php?t=" + topicId + "&page=";
			} else{
				SharedPreferences preferences = activity.getSharedPreferences("subforumPostProperties", Activity.MODE_PRIVATE);
				String subforumId = preferences.getString("id","");
				forumUrl = activity.getString(R.string.forum_url_http_full) + "forumdisplay.php?f=" + subforumId + "&page=";
			}
			
			initFirstPrev(activity, ll, selectedPage, forumUrl);
			initSpinner(activity, ll, pageCount, selectedPage, forumUrl);
			initNextLast(activity, ll, pageCount, selectedPage, forumUrl);
		}
	}
	
	private static void initNextLast(final Activity activity,
										LinearLayout ll, final int pageCount, final int selectedPage,
										final String forumUrl) {
		// Pages are 1-based, so on the last page next and last are disabled.
		if(selectedPage != pageCount){
			((Button)ll.findViewById(R.id.button3)).setEnabled(true);
			((Button)ll.findViewById(R.id.button4)).setEnabled(true);
			((Button)ll.findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					loadPage(activity, forumUrl, selectedPage + 1);
				}
			});
			((Button)ll.findViewById(R.id.button4)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					loadPage(activity,forumUrl ,pageCount);
				}
			});
		} else {
			((Button)ll.findViewById(R.id.button3)).setEnabled(false);
			((Button)ll.findViewById(R.id.button4)).setEnabled(false);
		}
		
	}

	private static void initFirstPrev(final Activity activity,
										LinearLayout ll,
										final int selectedPage, final String forumUrl) {
		// init first and prev button
		if(selectedPage != 1){
			((Button)ll.findViewById(R.id.button1)).setEnabled(true);
			((Button)ll.findViewById(R.id.button2)).setEnabled(true);
			((Button)ll.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					loadPage(activity,forumUrl, 1);
				}
			});
			((Button)ll.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					loadPage(activity,forumUrl ,selectedPage -1);
				}
			});
		} else {
			((Button)ll.findViewById(R.id.button1)).setEnabled(false);
			((Button)ll.findViewById(R.id.button2)).setEnabled(false);
		}
	}

	private static void initSpinner(final Activity activity,
										LinearLayout ll, final int pageCount, 
										final int selectedPage, final String forumUrl) {
		// init selection spinner
		List<Integer> pageNumbers = new ArrayList<Integer>();
		Spinner spinner = (Spinner) ll.findViewById(R.id.spinner1);
		
		// Items run from 1 to pageCount, so a spinner position is always the page number minus 1.
		for(int i=1; i <= pageCount;i++){
			pageNumbers.add(i);
		}
		
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(activity, R.layout.spinner_item, pageNumbers);
		
		spinner.setAdapter(adapter);
		spinner.setSelection(selectedPage - 1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
										int pos, long arg3) {
				// The selection event for the current page is ignored, so showing the spinner does
				// not reload the same page.
				if(pos != selectedPage - 1)
					loadPage(activity,forumUrl ,pos + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Get page count from the first div.pagenav element of the page:
	 * the second number found in its text is taken as the page count.<br>
	 * Returns -1 if the page has no div.pagenav element.
	 *  
	 * @param doc
	 */
	public static int getPageCount(Document doc) {
		Elements pages = doc.select("div.pagenav");		
		String tulemus = "-1";
		
		if(pages != null && pages.first() != null){
			String text = pages.first().text();
			Pattern pattern = Pattern.compile("\\d+");
			Matcher matcher = pattern.matcher(text);
	
			// The first number is skipped and the second is taken: "Page 2 of 7" gives 7. With
			// fewer than two numbers the result stays -1.
			if(matcher.find()){
				matcher.group();
				if(matcher.find()){
					tulemus = matcher.group();
				}
			}
			
			Log.i("MY", "topic page count: " + tulemus);
			return Integer.parseInt(tulemus);
		} else {
			return -1;
		}
		
	}
	
	/**
	 * call this private method if previous, next or spinner controls
	 * are used on bottom of listView1 listing so that this listing can be updated with proper data
	 * @param pageNumber
	 */
	private static void loadPage(Activity activity, String forumUrl, int pageNumber){
		String prevNextUrl = forumUrl + pageNumber;
		Log.d("MY", "prevNextUrl" + prevNextUrl);
		((BaseActivity) activity).pageNumber = pageNumber;
		BaseActivity.pageUrl = prevNextUrl;
		((BaseActivity) activity).download();
	}
}
