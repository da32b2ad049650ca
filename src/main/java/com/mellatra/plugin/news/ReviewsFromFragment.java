/*
 * Shows a paged, pull-to-refresh list of comments loaded from the entry URL of a PageItem, and
 * lets the user vote each comment up or down. onCreate builds the adapter, the HTTP helper and a
 * cache key hashed from the entry. onActivityCreated first binds the cached first page and then
 * fetches page 1. getItems requests a page, and DataBind parses the response, replaces or appends
 * rows, and records the page count and the entry and vote URLs the response carries. Vote buttons
 * in each row send their clicks back to the fragment, which posts to the matching vote URL and
 * updates the counts in place, while tapping a row opens the detail activity through the plugin
 * manager.
 */
package com.mellatra.plugin.news;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.mellatra.core.Config;
import com.mellatra.core.activity.BaseFragment;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.MD5Utils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.CircleImageView;
import com.mellatra.core.widget.MoreTextView;
import com.mellatra.plugin.domain.Comment;
import com.mellatra.plugin.domain.PageItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * The fragment itself handles both row taps from the list and vote-button clicks from every row,
 * so row views need no listeners of their own.
 */
public class ReviewsFromFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * setPageinfo overwrites this with the page id appended, so log lines from several instances
     * of this fragment can be told apart.
     */
    private String tag = ReviewsFromFragment.class.getSimpleName();
    private ViewHolder holder;
    private Adapter adapter;
    private HttpUtils httpUtils;
    private Context context;
    private Type listType;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that
     * constructs it.
     */
    private Handler handler = new Handler();
    private PageItem pageinfo;
    private SpUtils spUtils;
    private CacheService cache;
    /**
     * currentPage is the last page bound from a successful response and pageCount comes from the
     * last response. Both start at 1, so pull-up loads nothing until a response reports more
     * pages.
     */
    private int currentPage = 1;
    private int pageCount = 1;
    /**
     * Cache key for the first page, the MD5 of the configured entry, set in onCreate.
     */
    private String hash;
    /**
     * Entry URI reported by the latest bound response; onItemClick passes it on to the detail
     * screen.
     */
    private String entry;
    /**
     * Set by onPause and cleared by onResume; getItems drops requests while it is true.
     */
    private boolean pause;
    private String pluginPackageName;
    /**
     * Vote URLs from the latest bound response. While they are empty, doDigg shows an error
     * instead of posting.
     */
    private String badapi;
    private String goodapi;

    /**
     * The page item and package name are set on fields, not in arguments, so onSaveInstanceState
     * must store them for onCreate to restore after recreation.
     */
    public static ReviewsFromFragment newInstance(String pluginPackageName,
                                          PageItem item) {
        ReviewsFromFragment fragment = new ReviewsFromFragment();
        fragment.setPageinfo(item);
        fragment.setPluginPackageName(pluginPackageName);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        // When Android recreates the fragment it does not go through newInstance, so the fields
        // are rebuilt from the saved Bundle here.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PageItem")) {
                setPageinfo((PageItem) savedInstanceState
                        .getSerializable("PageItem"));
            }
            if (savedInstanceState.containsKey("pluginPackageName")) {
                setPluginPackageName(savedInstanceState
                        .getString("pluginPackageName"));
            }
        }
        context = getActivity();
        spUtils = SpUtils.getInstance(context);
        cache = CacheServiceImpl.getInstance(context);
        adapter = new Adapter(context);
        httpUtils = HttpUtils.getInstance(context);
        // The anonymous TypeToken subclass captures the full generic type List<Comment>, which
        // JsonUtils needs to build typed rows.
        listType = new TypeToken<List<Comment>>() {
        }.getType();
        // getEntry reads pageinfo, so pageinfo must already be set by newInstance or restored
        // above, or this line throws.
        hash = MD5Utils.MD5String(getEntry());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        // ViewHolder attaches the adapter to the list, which works because onCreate has already
        // created the adapter.
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        holder = new ViewHolder(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        // The cached body is read only while no later page has been bound. A missing cache entry
        // or unreadable JSON throws and is caught, leaving the list as it was.
        if (currentPage == 1) {
            try {
                DataBind(new Response(cache.getData(hash)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fetch is posted 100 ms later rather than run inline, so the cached page is bound
        // first. It asks for page 1, which replaces what the kept adapter holds when the view is
        // rebuilt.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getItems(1);
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
        setPause(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
        setPause(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");
    }

    /**
     * Every way a fetch can end calls this, so the pull indicator stops whether the request
     * succeeded, failed or found no more pages; the 200 ms delay runs it after the current pass.
     */
    private void onRefreshComplete() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.pullToRefreshListView1.onRefreshComplete();
            }
        }, 200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(tag, "onSaveInstanceState");
        // PageItem is stored as a Serializable, which onCreate casts back when restoring.
        outState.putSerializable("PageItem", getPageinfo());
        outState.putString("pluginPackageName", getPluginPackageName());
    }

    public PageItem getPageinfo() {
        return pageinfo;
    }

    public void setPageinfo(PageItem pageinfo) {
        this.pageinfo = pageinfo;
        // pageinfo.getId is called here, so a null page item cannot be set.
        tag = ReviewsFromFragment.class.getSimpleName() + "_" + pageinfo.getId();
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * Returns the configured entry, not the entry field that DataBind updates, so requests and the
     * cache key always use the configured URL.
     */
    public String getEntry() {
        return pageinfo.getEntry();
    }

    public void getItems(final int page) {
        Log.d(tag, "getItems=" + page);
        // While paused, the request is dropped, not queued; nothing reissues it on resume.
        if (isPause()) {
            Log.d(tag, "isPause");
        } else {
            RequestParams data = new RequestParams();
            data.put("page", page);
            // The user id comes from shared preferences, whereas doDigg takes it from app.
            data.put("userid", spUtils.getUserid());
            httpUtils.get(new Api("GET", getEntry()), data,
                    new ResponseHandler() {
                        public void onStart() {
                            Log.d(tag, "onStart");
                        }

                        public void onNext(Next next) {

                        }

                        @Override
                        public void onSuccess(Response response,
                                              String responseBody) {
                            try {
                                // Only code 200 changes the list; any other code just ends the
                                // refresh indicator.
                                if (response.getCode() == 200) {
                                    DataBind(response);
                                    // currentPage moves to the page once it is bound, so pull-up
                                    // paging counts from here and a failed page is asked again.
                                    currentPage = page;
                                    // Only page 1 is cached, and the raw body is stored so
                                    // onActivityCreated can rebuild a Response from it.
                                    if (page == 1) {
                                        cache.insert(hash, responseBody);
                                    }
                                } else {
                                    onRefreshComplete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                onRefreshComplete();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Log.d(tag, "onFailure");
                            onRefreshComplete();
                        }
                    });
        }
    }

    /**
     * Whether rows are replaced or appended depends on the page number in the response, not the
     * one requested. For example, with 40 rows shown, a page-1 response of 20 rows leaves 20, and
     * a page-2 response of 20 makes 60.
     */
    private void DataBind(Response response) {
        entry = response.getApiUri("entry");
        setBadapi(response.getApiUri("badapi"));
        setGoodapi(response.getApiUri("goodapi"));
        List<Comment> list = JsonUtils.fromJson(response.getResult(), listType);
        if (response.getPage() == 1) {
            adapter.setData(list);
        } else {
            adapter.put(list);
        }
        // pageCount is overwritten by each response, so the limit for pull-up follows the latest
        // server answer.
        pageCount = response.getPageCount();
        onRefreshComplete();
    }

    /**
     * The adapter owns its own list: setData and put copy the given rows into it, an empty list
     * clears or adds nothing, and a null list makes addAll throw into the callers' catch blocks.
     */
    class Adapter extends BaseAdapter {
        private List<Comment> list = new ArrayList<Comment>();
        private Context context;
        public ImageLoader imageLoader = ImageLoader.getInstance();

        public Adapter(Context context) {
            this.context = context;
        }

        public void setData(List<Comment> list) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }

        public void put(List<Comment> list) {
            this.list.addAll(list);
            notifyDataSetChanged();
        }

        public void put(Comment item) {
            this.list.add(item);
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
            // Every row reports id 0, so onItemClick finds the comment by position instead of by
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Comment item = getItem(position);
            // A new row's ItemHolder stores itself as the view's tag, so recycled rows fetch that
            // holder instead of looking up their views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.reviews_item3, null);
                new ItemHolder(convertView).DataBind(item);
            } else {
                ((ItemHolder) convertView.getTag()).DataBind(item);
            }
            return convertView;
        }

        /**
         * Caches the views of one row. The intro and vote views carry the bound Comment as their
         * tag, so handlers act on the current item even after the row is recycled.
         */
        class ItemHolder {
            private MoreTextView tv_intro;
            private TextView tv_title;
            private TextView tv_time;
            private CircleImageView iv_head;
            private TextView tv_ding;
            private TextView tv_cai;
            private TextView tv_subject;

            public ItemHolder(View convertView) {
                convertView.setTag(this);
                tv_time = ViewUtils.findViewById(convertView,
                        R.id.tv_time);
                tv_title = ViewUtils.findViewById(convertView,
                        R.id.tv_title);
                tv_intro = ViewUtils.findViewById(convertView,
                        R.id.tv_intro);
                // Writes the expanded or collapsed state back into the Comment, so a recycled row
                // shows that comment's state again through setText.
                tv_intro.setOnSwitchListener(new MoreTextView.OnSwitchListener() {
                    @Override
                    public void onSwitch(int state) {
                        Comment item = (Comment) tv_intro.getTag();
                        item.setState(state);
                    }
                });
                iv_head = ViewUtils.findViewById(convertView,
                        R.id.iv_head);
                tv_subject = ViewUtils.findViewById(convertView,
                        R.id.tv_subject);
                tv_ding = ViewUtils.findViewById(convertView,
                        R.id.tv_ding);
                tv_cai = ViewUtils.findViewById(convertView,
                        R.id.tv_cai);

                // setCompoundDrawables draws using each drawable's own bounds, which is why
                // getMyDrawable sets them first.
                tv_ding.setCompoundDrawables(
                        getMyDrawable(R.drawable.lbnews_thumb_up), null,
                        null, null);
                tv_cai.setCompoundDrawables(
                        getMyDrawable(R.drawable.lbnews_thumb_down), null,
                        null, null);
                tv_ding.setOnClickListener(ReviewsFromFragment.this);
                tv_cai.setOnClickListener(ReviewsFromFragment.this);
            }

            public void DataBind(Comment item) {

                tv_time.setText(TimeUtils.toString(item.getCreated(),
                        "yyyy-MM-dd HH:mm"));

                // Html.fromHtml renders markup in the text, and null or empty fields are set to an
                // empty string so a recycled row does not keep the previous comment's text.
                if (!TextUtils.isEmpty(item.getSubject())) {
                    tv_subject.setText(Html.fromHtml(item.getSubject()));
                } else {
                    tv_subject.setText("");
                }
                if (!TextUtils.isEmpty(item.getBody())) {
                    tv_intro.setText(Html.fromHtml(item.getBody()),
                            item.getState());
                } else {
                    tv_intro.setText("", item.getState());
                }
                tv_intro.setTag(item);
                if (!TextUtils.isEmpty(item.getTitle())) {
                    tv_title.setText(Html.fromHtml(item.getTitle()));
                } else {
                    tv_title.setText("");
                }
                iv_head.setTag(item.getUserid());
                // An avatar failure is caught so the vote tags and counts below are still bound.
                try {
                    imageLoader.displayImage(getAvatarUri(item.getUserid()),
                            iv_head, HeadOption);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The tags are reset on every bind, so a click on a recycled row goes to the
                // comment it now shows.
                tv_ding.setTag(item);
                tv_cai.setTag(item);

                tv_ding.setText(String.valueOf(item.getGood()));
                tv_cai.setText(String.valueOf(item.getBad()));
            }
        }
    }

    class Items {
        private int pagecount;
        private List<Comment> rows;
    }

    /**
     * Wires the pull-to-refresh list: pulling down reloads page 1, pulling up loads the next page,
     * and taps go to the fragment.
     */
    class ViewHolder {
        private PullToRefreshListView pullToRefreshListView1;

        public ViewHolder(View view) {
            pullToRefreshListView1 = ViewUtils
                    .findViewById(view, R.id.pullToRefreshListView1);
            // The no-data view is shown while the adapter is empty.
            pullToRefreshListView1.setEmptyView(view
                    .findViewById(R.id.rl_nodata));
            pullToRefreshListView1.setAdapter(adapter);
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
                            // For example, currentPage 2 with pageCount 3 requests page 3; at 3 of
                            // 3 there is no request and the indicator is just stopped.
                            if (currentPage < pageCount) {
                                getItems(currentPage + 1);
                            } else {
                                onRefreshComplete();
                            }
                        }
                    });
            pullToRefreshListView1.setOnItemClickListener(ReviewsFromFragment.this);
        }

    }

    private Drawable getMyDrawable(int id) {
        Drawable drawable = getResources().getDrawable(id);
        // The bounds give each thumb icon a 35 by 35 pixel box starting one pixel in.
        drawable.setBounds(1, 1, 36, 36);
        return drawable;
    }

    /**
     * Fills the configured avatar URI template with the given user id.
     */
    public String getAvatarUri(Long userid) {
        // The pattern is a regex, so the braces are escaped, and every "{userid}" in the template
        // is replaced. For example, "avatar/{userid}" with userid 42 gives "avatar/42". A null
        // userid gives "null".
        return Config.getAvatarUri().replaceAll("\\{userid\\}",
                String.valueOf(userid));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The item is looked up through parent, so any header rows the list adds are allowed for
        // in the position.
        Comment item = (Comment) parent.getItemAtPosition(position);
        DLIntent intent = new DLIntent(getPluginPackageName(),
                DetailsActivity.class);
        intent.putExtra("id", item.getItemId());
        intent.putExtra("detailUrl", item.getDetailUrl());
        intent.putExtra("newsTitle", item.getTitle());
        intent.putExtra("entry", entry);
        // Opens DetailsActivity inside the plugin package, passing the comment's item id, detail
        // URL, title and the entry from the latest response.
        DLPluginManager.getInstance(context).startPluginActivity(context,
                intent);
    }

    public String getPluginPackageName() {
        return pluginPackageName;
    }

    public void setPluginPackageName(String pluginPackageName) {
        this.pluginPackageName = pluginPackageName;
    }

    /**
     * Only the two vote views are handled; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ding:
            case R.id.tv_cai:
                Comment item = (Comment) v.getTag();
                doDigg(item, v.getId());
                break;
        }
    }

    /**
     * Posts a vote for one comment. The comment id and its item id go in the request, and the view
     * id chooses the up or down vote URL.
     */
    private void doDigg(final Comment item, int vid) {
        Log.d(tag, JsonUtils.toJson(item));
        RequestParams data = new RequestParams();
        data.put("id", item.getId());
        data.put("aid", item.getItemId());
        data.put("userid", app.getUserid());
        String uri = "";
        if (vid == R.id.tv_ding) {
            uri = getGoodapi();
        } else if (vid == R.id.tv_cai) {
            uri = getBadapi();
        }
        // TextUtils.isEmpty also treats null as empty, which covers the case where no response has
        // been bound yet.
        if (TextUtils.isEmpty(uri)) {
            showError("请等待网络连接");
        } else {
            GoTo(new Api("post", uri), data,
                    new ResponseHandler() {
                        @Override
                        public void onSuccess(Response response,
                                              String responseBody) {
                            Log.d(tag, responseBody);
                            if (response.getCode() == 200) {
                                try {
                                    if (!TextUtils.isEmpty(response.getMessage()))
                                        showSuccess(response.getMessage());
                                    // The current count is the default, so a response without
                                    // "good" or "bad" leaves that count unchanged. For example, a
                                    // count of 5 and a reply of "6" gives 6. A non-numeric value
                                    // throws, skipping the later updates and the redraw.
                                    item.setGood(Integer.valueOf(response
                                            .getCustom("good",
                                                    String.valueOf(item
                                                            .getGood()))));
                                    item.setBad(Integer.valueOf(response
                                            .getCustom("bad",
                                                    String.valueOf(item
                                                            .getBad()))));
                                    // The Comment objects are shared with the adapter's list, so
                                    // redrawing the rows is enough to show the new counts.
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any code other than 200 shows the server's message as an error.
                                showError(response.getMessage());
                            }
                        }
                    });
        }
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
