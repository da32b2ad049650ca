/*
 * Shows one news item's comment screen: an entry request supplies the item, the endpoints for
 * paging, posting and voting, and an optional share link, and only then is the list filled. The
 * list's first row is built from the item itself, and the rest are comments fetched page by page.
 * Pull-down reloads page 1, and pull-up asks for the next page while currentPage is below
 * pageCount. Vote taps post to the good or bad endpoint and patch the counts on the tapped
 * Comment. The comment button opens CommentDialog with a draft key made from the item id, and this
 * activity, as its listener, posts the text and clears that draft on success.
 */
package com.mellatra.plugin.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ScrollingTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.utils.Log;
import com.mellatra.core.Config;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.share.ShareUtils;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.CircleImageView;
import com.mellatra.core.widget.MoreTextView;
import com.mellatra.plugin.domain.Comment;
import com.mellatra.plugin.domain.News;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CommentListActivity extends BaseActivity implements
		View.OnClickListener, CommentDialog.OnCommentListener {
	private String tag = CommentListActivity.class.getSimpleName();
	private Long id;
	private ViewHolder holder;
	private Adapter adapter;
	private News model;
	/**
	 * Endpoint read from the intent; the other endpoint fields stay null until initEntry's answer
	 * fills them.
	 */
	private String entry;
	private String commentPost;
	private String itemsApi;
	private String shareUrl;
	private String goodapi;
	private String badapi;
	private SpUtils spUtils;
	/**
	 * Last page that loaded and parsed; pageCount is the total the server last reported, and the
	 * two decide whether pull-up fetches more.
	 */
	private int currentPage;
	private int pageCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setEntry(IntentUtils.getString(intent, "entry"));
		setId(IntentUtils.getLong(intent, "id"));
		spUtils=SpUtils.getInstance(that);
		// Made before initView because the ViewHolder constructor hands adapter to the list view.
		adapter = new Adapter(that);

		initView(savedInstanceState);
	}

	/**
	 * Replaces each literal {userid} in the configured avatar template with the id; for example, a
	 * template a/{userid}/b and id 42 give a/42/b.
	 */
	public String getAvatarUri(Long userid) {
		return Config.getAvatarUri().replaceAll("\\{userid\\}",
				String.valueOf(userid));
	}

	private Drawable getMyDrawable(int resid) {
		Drawable d = getResources().getDrawable(resid);
		// 这边可以定义图片的大小
		d.setBounds(1, 1, 36, 36);
		return d;
	}

	private void initView(Bundle savedInstanceState) {
		View view = LayoutInflater.from(that).inflate(R.layout.comment_list,
				null);
		holder = new ViewHolder(view);
		that.setContentView(view);
		initEntry();

	}

	/**
	 * Ends the pull indicator 50 ms later through a Handler on the calling thread's looper; used
	 * after an answer or a failure and when no page is left.
	 */
	private void onRefreshComplete() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				holder.pullToRefreshListView1.onRefreshComplete();
			}
		}, 50);
	}

	/**
	 * Page 1 or below replaces the list with head plus results; higher pages append. currentPage
	 * is set once the page has come, so a failed page is asked for again.
	 */
	public void getItems(final int page) {
		RequestParams data = new RequestParams();
		data.put("id", getId());
		data.put("userid", app.getUserid());
		data.put("page", page);
		GoTo(new Api("get", getItemsApi()), data, false, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String content) {
				if (response.getCode() == 200) {
					// Taken before parsing, so the page total updates even when the result fails
					// to parse.
					pageCount = response.getPageCount();
					try {
						List<Comment> list = JsonUtils.fromJson(
								response.getResult(),
								new TypeToken<List<Comment>>() {
								}.getType());
						if (page <= 1) {
							adapter.setData(list);
						} else {
							adapter.put(list);
						}
						currentPage = page;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached for every answer, including a non-200 code, so the pull indicator also
				// stops when the server reports an error.
				onRefreshComplete();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				onRefreshComplete();
			}
		});
	}

	private void initEntry() {
		RequestParams data = new RequestParams();
		data.put("id", getId());
		data.put("userid", app.getUserid());
		// The rest of the screen waits on this answer, because the endpoints, the share link and
		// the model all come from it.
		GoTo(new Api("get", getEntry()), data, true, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String content) {
				Log.d(tag, content);
				if (response.getCode() == 200) {
					// Every later request reads these endpoints; voting shows an error instead of
					// posting until they are set.
					setCommentPost(response.getApiUri("commentPost"));
					setItemsApi(response.getApiUri("itemsapi"));
					setBadapi(response.getApiUri("badapi"));
					setGoodapi(response.getApiUri("goodapi"));
					shareUrl = response.getCustom("shareUrl", "");
					// Without a shareUrl the share button is hidden and gets no click listener;
					// with one it is shown and wired to onClick.
					if (TextUtils.isEmpty(getShareUrl())) {
						holder.iv_share.setVisibility(View.GONE);
					} else {
						holder.iv_share.setVisibility(View.VISIBLE);
						holder.iv_share.setOnClickListener(CommentListActivity.this);
					}
					setModel(JsonUtils.fromJson(response.getResult(),
							News.class));
					// Order matters: model is set first because DataBind reads its title and
					// setHead builds row 0 from it, and setHead leaves the list showing just that
					// row until page 1 arrives.
					holder.DataBind();
					adapter.setHead();
					getItems(1);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_comment:
			// The key matches the one doComment clears, so a draft survives closing the dialog
			// until a post succeeds.
			CommentDialog dialog=new CommentDialog(that, "news_comment_"+getId(), CommentListActivity.this);
			dialog.show(that.getFragmentManager(), "commentDialog");
			
			break;
		case R.id.iv_share:
			News item = getModel();
			if (item != null) {
				ShareUtils.getInstance(that).show(holder.bottom_line,
						item.getTitle(), item.getDescription(), shareUrl,
						item.getPicurl());
			}
			break;
		case R.id.tv_ding:
		case R.id.tv_cai:
			// Each vote button carries its row's Comment as its tag, set in ItemHolder.DataBind.
			Comment comment = (Comment) v.getTag();
			doDigg(comment, v.getId());
			break;
		default:
			break;
		}

	}

	private void doDigg(final Comment item, int vid) {
		Log.d(tag, JsonUtils.toJson(item));
		RequestParams data = new RequestParams();
		data.put("id", item.getId());
		data.put("aid", getId());
		data.put("userid", app.getUserid());
		// uri stays empty for any other view id, so the request is skipped with an error message,
		// as when the endpoints have not loaded yet.
		String uri = "";
		if (vid == R.id.tv_ding) {
			uri = getGoodapi();
		} else if (vid == R.id.tv_cai) {
			uri = getBadapi();
		}
		if (TextUtils.isEmpty(uri)) {
			showError("请等待网络连接");
			return;
		}
		GoTo(new Api("post", uri), data, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String content) {
				Log.d(tag, content);
				if (response.getCode() == 200) {
					try {
						if (!TextUtils.isEmpty(response.getMessage())) {
							showSuccess(response.getMessage());
						}
						// Each count falls back to its current value when the answer lacks it; a
						// non-numeric value throws, is caught and leaves later fields unchanged,
						// so good may update while bad does not.
						item.setGood(Integer.valueOf(response.getCustom("good",
								String.valueOf(item.getGood()))));
						item.setBad(Integer.valueOf(response.getCustom("bad",
								String.valueOf(item.getBad()))));
						// The changed Comment is the same object the adapter holds, so redrawing
						// shows the new counts.
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showError(response.getMessage());
				}
			}
		});
	}

	/** Sends for the comment dialog, also when the system has re-created it. */
	@Override
	public void onSend(String text) {
		doComment(text);
	}

	private void doComment(String text) {
		RequestParams data = new RequestParams();
		data.put("id", getId());
		data.put("userid", app.getUserid());
		data.put("realName", spUtils.getRealName());
		data.put("comment", text);
		data.put("typeid", 900);
		// Reads the title from model, so this depends on initEntry's answer having arrived.
		data.put("title", getModel().getTitle());
		GoTo(new Api("post", getCommentPost()), data, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String content) {
				if (response.getCode() == 200) {
					showSuccess(response.getMessage());
					try {
						// Clears the same draft key CommentDialog saves under; on a failed post
						// the draft stays for the next open.
						spUtils.remove("news_comment_"+getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showError(response.getMessage());
				}
			}
		});

	}

	/**
	 * Looks up the screen's views once and wires the buttons and the pull handlers to this
	 * activity.
	 */
	class ViewHolder {
		private View iv_back;
		private View iv_share;
		private View actionbar_home_logo;
		private TextView tv_comment;
		private PullToRefreshListView pullToRefreshListView1;
		private View bottom_line;
		private ScrollingTextView actionbar_title;
		private TextView tv_title;
		private View ll_bottom;

		public ViewHolder(View v) {
			super();
			bottom_line = v.findViewById(R.id.bottom_line);
			iv_share = v.findViewById(R.id.iv_share);
			iv_back = v.findViewById(R.id.iv_back);

			iv_back.setOnClickListener(CommentListActivity.this);
			tv_comment = ViewUtils.findViewById(v, R.id.tv_comment);
			tv_comment.setOnClickListener(CommentListActivity.this);

			tv_title = ViewUtils.findViewById(v, R.id.tv_title);
			ll_bottom = v.findViewById(R.id.ll_bottom);
			// The bottom bar stays hidden until DataBind runs with the loaded item.
			ll_bottom.setVisibility(View.GONE);

			actionbar_title = ViewUtils.findViewById(v,
					R.id.actionbar_title);
			actionbar_title.setText("精彩评论");
			actionbar_home_logo = v.findViewById(R.id.actionbar_home_logo);
			actionbar_home_logo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			pullToRefreshListView1 = ViewUtils
					.findViewById(v, R.id.pullToRefreshListView1);
			// rl_nodata shows while the adapter is empty; after setHead the list has at least the
			// head row.
			pullToRefreshListView1.setEmptyView(v
					.findViewById(R.id.rl_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			// BOTH enables pull-down and pull-up, which the listener below maps to a reload and to
			// the next page.
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView1.setShowBottomIndicator(true);
			pullToRefreshListView1
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							getItems(1);
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// For example, with currentPage 2 and pageCount 3 this asks for page
							// 3; at 3 of 3 it only stops the indicator.
							if (currentPage < pageCount) {
								getItems(currentPage + 1);
							} else {
								onRefreshComplete();
							}
						}
					});
		}

		public void DataBind() {
			ll_bottom.setVisibility(View.VISIBLE);
			tv_title.setText(model.getTitle());
		}
	}

	/**
	 * Backs the list with one Comment per row, with row 0 being the head built from model; every
	 * change to the list calls notifyDataSetChanged.
	 */
	class Adapter extends BaseAdapter {
		private List<Comment> list = new ArrayList<Comment>();
		private Context context;
		public ImageLoader imageLoader = ImageLoader.getInstance();

		public Adapter(Context context) {
			this.context = context;
		}

		/**
		 * Turns the news item into a Comment-shaped row, using its vote counts, its lawyer name
		 * and id, and its description as the body, so the same row layout can show it.
		 */
		private Comment getHead() {
			Comment item = new Comment();
			item.setBad(model.getBadpost());
			item.setGood(model.getGoodpost());
			item.setUserName(model.getLawyerName());
			item.setBody(model.getDescription());
			item.setUserid(model.getLawyerId());
			return item;
		}

		public void setHead() {
			list.clear();
			list.add(getHead());
			notifyDataSetChanged();
		}

		public void setData(List<Comment> list) {
			this.list.clear();
			this.list.add(getHead());
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		/**
		 * Appends without touching the head row, for pages after the first.
		 */
		public void put(List<Comment> list) {
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Comment getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comment item = getItem(position);

			// Rows are bound by position, not view type: row 0 needs a Primary holder and the
			// others a Subgroup, so a recycled view whose tag is the other kind is dropped and a
			// fresh one inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.comment_item1, null);
				if (position == 0) {
					new Primary(convertView).DataBind(item);
				} else {
					new Subgroup(convertView).DataBind(item);
				}
			} else {
				if (position == 0) {
					if (convertView.getTag() instanceof Primary) {
						((Primary) convertView.getTag()).DataBind(item);
					} else {
						convertView = LayoutInflater.from(context).inflate(
								R.layout.comment_item1, null);
						new Primary(convertView).DataBind(item);
					}
				} else {
					if (convertView.getTag() instanceof Subgroup) {
						((Subgroup) convertView.getTag()).DataBind(item);
					} else {
						convertView = LayoutInflater.from(context).inflate(
								R.layout.comment_item1, null);
						new Subgroup(convertView).DataBind(item);
					}
				}
			}
			return convertView;
		}

		/**
		 * Binding shared by both row kinds; the Comment is stored in the tags of the text and vote
		 * views so the click and switch handlers can find it.
		 */
		class ItemHolder {
			protected TextView tv_userName;
			protected TextView tv_time;
			protected MoreTextView tv_intro;
			protected TextView tv_ding;
			protected TextView tv_cai;
			private CircleImageView iv_head;

			public ItemHolder(View v) {
				super();
				iv_head = ViewUtils.findViewById(v,
						R.id.iv_head);
				iv_head.setDefaultBorder();
				iv_head.setOnClickListener(CommentListActivity.this);
				tv_userName = ViewUtils.findViewById(v,
						R.id.tv_userName);
				tv_time = ViewUtils.findViewById(v, R.id.tv_time);
				tv_intro = ViewUtils.findViewById(v,
						R.id.tv_intro);
				// Storing the expand state on the Comment lets a recycled row show the same state
				// again when DataBind passes getState back.
				tv_intro
						.setOnSwitchListener(new MoreTextView.OnSwitchListener() {

							@Override
							public void onSwitch(int state) {
								Comment c = (Comment) tv_intro.getTag();
								c.setState(state);
							}
						});
				tv_ding = ViewUtils.findViewById(v, R.id.tv_ding);
				tv_cai = ViewUtils.findViewById(v, R.id.tv_cai);
				tv_ding.setCompoundDrawables(
						getMyDrawable(R.drawable.lbnews_thumb_up), null, null,
						null);
				tv_cai.setCompoundDrawables(
						getMyDrawable(R.drawable.lbnews_thumb_down), null,
						null, null);
				tv_ding.setOnClickListener(CommentListActivity.this);
				tv_cai.setOnClickListener(CommentListActivity.this);
			}

			public void DataBind(Comment item) {
				tv_time.setText(TimeUtils.toString(item.getCreated(),
						"yyyy-MM-dd HH:mm"));
				tv_intro.setText(Html.fromHtml(item.getBody()), item.getState());
				tv_intro.setTag(item);
				tv_ding.setTag(item);
				tv_cai.setTag(item);
				tv_ding.setText(String.valueOf(item.getGood()));
				tv_cai.setText(String.valueOf(item.getBad()));
				iv_head.setTag(item.getUserid());

				// A failing image request is only logged, leaving the rest of the row bound.
				try {
					imageLoader.displayImage(getAvatarUri(item.getUserid()),
							iv_head, getHeadOption());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		class Primary extends ItemHolder {

			public Primary(View v) {
				super(v);
				// Tagging the row with its holder is what getView's instanceof checks rely on.
				v.setTag(this);
				// Both kinds share comment_item1, so apart from the name text, the time view's
				// visibility is what sets them apart.
				tv_time.setVisibility(View.GONE);
			}

			@Override
			public void DataBind(Comment item) {
				super.DataBind(item);
				// Only the format template differs from Subgroup's; the user name fills %1$s and
				// the result is parsed as HTML.
				tv_userName.setText(Html.fromHtml(String.format("%1$s律师的点评",
						item.getUserName())));

			}

		}

		class Subgroup extends ItemHolder {

			public Subgroup(View v) {
				super(v);
				v.setTag(this);
				tv_time.setVisibility(View.VISIBLE);
			}

			@Override
			public void DataBind(Comment item) {
				super.DataBind(item);
				tv_userName.setText(Html.fromHtml(String.format("%1$s律师的评价",
						item.getUserName())));
			}

		}

	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public String getCommentPost() {
		return commentPost;
	}

	public void setCommentPost(String commentPost) {
		this.commentPost = commentPost;
	}

	public News getModel() {
		return model;
	}

	public void setModel(News model) {
		this.model = model;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getItemsApi() {
		return itemsApi;
	}

	public void setItemsApi(String itemsApi) {
		this.itemsApi = itemsApi;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getBadapi() {
		return badapi;
	}

	public void setBadapi(String badapi) {
		this.badapi = badapi;
	}

	public String getGoodapi() {
		return goodapi;
	}

	public void setGoodapi(String goodapi) {
		this.goodapi = goodapi;
	}

}
