/*
 * Shows one web page inside the activity and loads it with an HTTP POST built from the intent
 * extras url, postData, homeUrl, title and timeout. The WebView clients keep the title in step
 * with loading. On a load error they replace the page with a note that links back to the home
 * page. The POST body kept in lastPostData is sent again by gotoHome, and the options menu offers
 * going home or reloading. An optional timer closes the activity after the given number of
 * milliseconds, and onDestroy cancels it.
 */
package ru.ellavia.mxmessenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.tools.MyWebViewClient;

public class MyWeb extends Activity{
	private String homePage, lastPostData;
	private Timer timer;
	private WebView webView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		MyUtils.updateActionBar(this);
		setContentView(R.layout.web_screen);

		webView = (WebView)findViewById(R.id.webView);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100, so a progress of 40 puts "40%" in the title; %%
				// prints a literal percent sign.
				setTitle(String.format("Работаем... %d%%", progress));
			}
		});

		webView.setWebViewClient(new MyWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setTitle("Работаем...");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setTitle("Сервисы");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The failed page is replaced with inline HTML whose link points at homePage, so
				// the user can retry from the start.
				String text = "При загрузке данных произошла ошибка, проверьте подключение к Интернет и <a href='" +homePage +"'>перезагрузите страницу</a>. ";
					webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
				setTitle("Сервисы");
			}
		});

		setHomePage(getIntent().getStringExtra("homeUrl"));

		String postData = getIntent().getStringExtra("postData");

		// An absent body becomes an empty string, so getBytes here and in gotoHome always has a
		// string to encode.
		if(postData == null) postData = "";

		String url = getIntent().getStringExtra("url");

		if(url != null && url.length() > 0) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true);

			lastPostData = postData;
			// The request is always a POST, and getBytes without a charset encodes the body with
			// the platform default.
			webView.postUrl(url, lastPostData.getBytes());

			// Only a positive timeout schedules finish, after that many milliseconds.
			if(getIntent().getLongExtra("timeout", 0) > 0){
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						finish();
					}
				}, getIntent().getLongExtra("timeout",1000));
			}
		}else {
			// Without a url there is nothing to show, so the activity closes at once.
			finish();
		}
	}

	public void setHomePage(String homePage){
		// Null or empty values are ignored, so any earlier home page is kept.
		if(homePage != null && homePage.length() > 0) this.homePage = homePage;
	}


	public void reload(){
		webView.reload();
	}

	public void gotoHome(){
		webView.postUrl(homePage, lastPostData.getBytes());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.service, menu);
		// The home item is removed when no home page was set.
		if(homePage == null || homePage.length() <= 0) menu.removeItem(R.id.service_list_goto_index);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
		case R.id.service_list_goto_index:
			gotoHome();
			break;
		case R.id.service_list_reload:
			reload();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a pending timeout from calling finish after the activity is gone.
		if (timer != null) timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_BACK:
				// Back steps through the page history and is consumed even when no history is
				// left, so this key never closes the activity here.
				if(webView.canGoBack()) webView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
