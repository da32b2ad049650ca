/*
 * Shows one news article in a WebView and lets the user share it and post or browse its comments.
 * onCreate reads the article id, page URL, entry API and title from the launching intent. initView
 * then builds the views, binds a script bridge to the WebView, loads the page and calls initEntry.
 * initEntry's reply supplies the comment URIs, the article model and the share URL, and only then
 * is the bottom bar shown. The comment and share actions rely on those values. DefData is the map
 * handed to the bridge and receives the entry and comment URIs.
 */
package com.mellatra.plugin.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ScrollingTextView;
import com.ryg.dynamicload.internal.DLIntent;
import com.umeng.socialize.utils.Log;
import com.mellatra.core.helper.UrlHelper;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.share.ShareUtils;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.plugin.domain.News;

import java.util.HashMap;
import java.util.Map;

public class DetailsActivity extends BaseActivity implements View.OnClickListener,
		CommentDialog.OnCommentListener {
	private String tag = DetailsActivity.class.getSimpleName();
	private ViewHolder holder;
	private SpUtils spUtils;
	/**
	 * Primary key of the article. It is sent with the entry request and the comment post, and it
	 * forms part of the comment dialog's storage key.
	 */
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spUtils = SpUtils.getInstance(that);
		Intent intent = getIntent();
		setId(IntentUtils.getLong(intent, "id"));
		setDetailUrl(IntentUtils.getString(intent, "detailUrl"));
		setEntry(IntentUtils.getString(intent, "entry"));
		newsTitle = IntentUtils.getString(intent, "newsTitle");
		initView(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after super.onDestroy, so it is released only once the activity
		// itself is finishing.
		holder.webView1.destroy();
	}

	@SuppressLint("NewApi")
	private void initView(Bundle savedInstanceState) {
		View view = LayoutInflater.from(that).inflate(
				R.layout.activity_details, null);
		holder = new ViewHolder(view);
		that.setContentView(view);
		// This is put before the bridge is built, so the map handed to it already holds the entry.
		DefData.put("entry", getEntry());
		try {
			// Removing first keeps a single object bound under this bridge name.
			holder.webView1.removeJavascriptInterface("lbnews");
			holder.webView1.addJavascriptInterface(
					new RemoteInvokeService(that, getPackageName(),
							holder.webView1, getDetailUrl(), DefData,
							new RemoteInvokeService.OnListener() {
								@Override
								public void onStartPlugin(DLIntent intent) {
									// Plugin activities the page asks for are started here with
									// request code 0, the same code used for the comment list.
									startPluginActivityForResult(
											intent,
											0);
								}
							}), "lbnews");
		} catch (Exception e) {
			// A failure here is only printed; the page below still loads, but without the bridge.
			e.printStackTrace();
		}
		openUrl(getDetailUrl());
		initEntry();

	}

	/**
	 * Asks the entry API for this article by primarykey and userid. A 200 reply fills the comment
	 * URIs, the model and shareUrl, and reveals the bottom bar.
	 */
	private void initEntry() {
		RequestParams data = new RequestParams();
		data.put("primarykey", id);
		data.put("userid", app.getUserid());

		GoTo(new Api("get", getEntry()), data, false, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				// Any other code leaves the bar hidden, the model null and the comment URIs unset.
				if (response.getCode() == 200) {
					setCommentEntryLawyer(response.getApiUri("commentEntryLawyer"));
					setCommentEntryUser(response.getApiUri("commentEntryUser"));
					setCommentPost(response.getApiUri("commentPost"));
					DefData.put("commentEntryLawyer", getCommentEntryLawyer());
					DefData.put("commentEntryUser", getCommentEntryUser());
					setModel(JsonUtils.fromJson(response.getResult(),
							News.class));
					holder.ll_bottom.setVisibility(View.VISIBLE);
					// This defaults to empty, so a reply without shareUrl hides the icon and never
					// attaches its click listener.
					shareUrl =  response.getCustom("shareUrl","");
					if (TextUtils.isEmpty(shareUrl)) {
						holder.iv_share.setVisibility(View.GONE);
					} else {
						holder.iv_share.setVisibility(View.VISIBLE);
						holder.iv_share.setOnClickListener(DetailsActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Appends a debug=true query parameter through UrlHelper before loading, so every page opened
	 * by this method carries it.
	 */
	private void openUrl(String url) {
		UrlHelper uri = new UrlHelper(url);
		uri.AddParams("debug", true);
		holder.webView1.loadUrl(uri.toString());
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	/**
	 * Values shared with the script bridge, keyed by name: entry, commentEntryLawyer and
	 * commentEntryUser.
	 */
	Map<String, String> DefData = new HashMap<String, String>();
	private String entry;
	private String detailUrl;
	private String commentEntryUser;
	private String commentEntryLawyer;
	private String commentPost;
	private String newsTitle;
	private String shareUrl;// 分享的地址

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	@Override
	public void onClick(View v) {
		// The iv_share listener is attached only after a successful initEntry with a non-empty
		// shareUrl. The other three listeners are attached in ViewHolder.
		switch (v.getId()) {

			case R.id.tv_comment:
				// The key is built from the article id, for example news_comment_42 for id 42.
				// doComment removes the same key after a successful post.
				CommentDialog dialog = new CommentDialog(that, "news_comment_"
						+ getId(), DetailsActivity.this);
				dialog.show(that.getFragmentManager(), "commentDialog");
				break;
			case R.id.iv_comment:
				DLIntent dlIntent = new DLIntent(
						getPackageName(),
						CommentListActivity.class);
				dlIntent.putExtra("id", getId());
				// The lawyer comment URI is null until initEntry has succeeded.
				dlIntent.putExtra("entry", commentEntryLawyer);

				startPluginActivityForResult(
						dlIntent,
						0);
				break;
			case R.id.iv_share:
				// The model is set only by a successful initEntry, so before that a tap does
				// nothing.
				News item = getModel();
				if (item != null) {
					ShareUtils.getInstance(that)
							.show(holder.bottom_line, item.getTitle(),
									item.getDescription(), shareUrl,
									item.getPicurl());
				}
				break;
			case R.id.iv_back:
				this.finish();
				break;
			default:
				break;
		}

	}

	/** Sends for the comment dialog, also when the system has re-created it. */
	@Override
	public void onSend(String content) {
		doComment(content);
	}

	/**
	 * Posts the comment with the user's id and real name, the article id and title, and typeid 900
	 * to the commentPost URI taken from initEntry. The server's message is shown for both success
	 * and failure.
	 */
	private void doComment(String comment) {
		RequestParams data = new RequestParams();

		data.put("id", getId());
		data.put("userid", app.getUserid());
		data.put("realName", spUtils.getRealName());
		data.put("comment", comment);
		data.put("typeid", 900);
		data.put("title", newsTitle);

		GoTo(new Api("post", getCommentPost()), data, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String responseBody) {
				if (response.getCode() == 200) {
					showSuccess(response.getMessage());
					try {
						// The stored value is removed only on code 200, so after a failed post it
						// is kept under the same key.
						spUtils.remove("news_comment_" + getId());
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					showError(response.getMessage());
				}
			}
		});
	}

	private News model;

	public News getModel() {
		return model;
	}

	public void setModel(News model) {
		this.model = model;
	}

	/**
	 * An int overload separate from Activity's boolean version. It only toggles the action bar's
	 * own progress view.
	 */
	private void setProgressBarVisibility(int v) {
		holder.actionbar_progress.setVisibility(v);
	}

	public String getCommentPost() {
		return commentPost;
	}

	public void setCommentPost(String commentPost) {
		this.commentPost = commentPost;
	}

	public String getCommentEntryUser() {
		return commentEntryUser;
	}

	public void setCommentEntryUser(String commentEntryUser) {
		this.commentEntryUser = commentEntryUser;
	}

	public String getCommentEntryLawyer() {
		return commentEntryLawyer;
	}

	public void setCommentEntryLawyer(String commentEntryLawyer) {
		this.commentEntryLawyer = commentEntryLawyer;
	}

	/**
	 * Finds the views, wires their clicks to the activity, and configures the WebView. It must run
	 * before openUrl, which uses webView1.
	 */
	class ViewHolder {

		private View actionbar_progress;
		private ScrollingTextView actionbar_title;
		private View actionbar_home_logo;
		private ImageView iv_share;
		private ImageView iv_comment;
		private ImageView iv_back;
		private WebView webView1;
		private TextView tv_comment;
		private View ll_bottom;
		private View bottom_line;

		@SuppressLint("SetJavaScriptEnabled")
		public ViewHolder(View v) {

			actionbar_progress = v.findViewById(R.id.actionbar_progress);
			actionbar_title = ViewUtils.findViewById(v,
					R.id.actionbar_title);
			actionbar_title.setText("律伴新闻");
			actionbar_home_logo = v.findViewById(R.id.actionbar_home_logo);
			actionbar_home_logo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DetailsActivity.this.finish();
				}
			});

			ll_bottom = v.findViewById(R.id.ll_bottom);
			// The bar stays hidden until initEntry gets a 200 reply.
			ll_bottom.setVisibility(View.GONE);
			bottom_line = v.findViewById(R.id.bottom_line);
			tv_comment = ViewUtils.findViewById(v, R.id.tv_comment);
			iv_share = ViewUtils.findViewById(v, R.id.iv_share);
			iv_comment = ViewUtils.findViewById(v, R.id.iv_comment);
			iv_back = ViewUtils.findViewById(v, R.id.iv_back);

			tv_comment.setOnClickListener(DetailsActivity.this);
			iv_comment.setOnClickListener(DetailsActivity.this);
			iv_back.setOnClickListener(DetailsActivity.this);

			webView1 = ViewUtils.findViewById(v, R.id.webView1);
			WebSettings webSettings = webView1.getSettings();
			// JavaScript is needed for the page and for the bridge bound in initView.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSaveFormData(true);
			webView1.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// Shows progress and a placeholder title. onReceivedTitle later replaces the
					// title, and onPageFinished or onReceivedError hides the progress view.
					setProgressBarIndeterminateVisibility(true);

					setTitle("正在打开");
					setProgressBarVisibility(View.VISIBLE);
					Log.d(tag, url);

					super.onPageStarted(view, url, favicon);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Pages of other hosts open in the browser, away from the bridge.
					if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getDetailUrl()).getHost())) {
						view.loadUrl(url);
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					// Returning true in both branches means the WebView never continues the load
					// on its own. The same-host branch reloads the URL explicitly.
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					setProgressBarVisibility(View.GONE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					setProgressBarVisibility(View.GONE);
					super.onPageFinished(view, url);
				}

			});
			webView1.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// WebView progress runs 0 to 100 and the window bar 0 to 10000, so 45 becomes
					// 4500.
					getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
							newProgress * 100);
					super.onProgressChanged(view, newProgress);
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					// Replaces the placeholder title set when the page started.
					setTitle(title);
					super.onReceivedTitle(view, title);
				}

			});

		}

	}
}
