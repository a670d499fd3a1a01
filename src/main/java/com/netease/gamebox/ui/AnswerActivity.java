/*
 * Shows the quiz questions and answers of one game, given by the "gameId" extra, in a list that
 * grows by pages. onCreate builds the list with a header that opens SearchActivity and a title
 * header. It then loads the whole question list on an io thread, from the local store when that
 * copy is recent and from the server otherwise, and hands it to the main thread. The full list
 * stays in questions while the adapter holds only the part shown, and onLoadMore moves offset by
 * pageSize to append the next slice. A list fetched from the server is then written to the local
 * store in the background.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.database.LocalCacheManager;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.data.Question;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.XListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Of the two XListView callbacks, only load-more does any work: pull-to-refresh is turned off in
 * onCreate and onRefresh is empty.
 */
public class AnswerActivity extends BaseActivity3 implements XListView.OnXListViewListener {
    private XListView listView;
    private AnswerAdapter adapter;
    private DownloadRecord userInfo;
    private String gameId;
    /**
     * Set on the io thread when the list came from the local store, and read in onNext to decide
     * whether to write the list back.
     */
    private boolean fromCache = false;
    /**
     * Whole question list as loaded; the adapter shows the entries from 0 up to offset + pageSize
     * of it.
     */
    private ArrayList<Question> questions = new ArrayList();
    /**
     * Index of the first entry of the last page appended; starts at 0 and is only ever increased,
     * by onLoadMore.
     */
    private int offset = 0;
    private int pageSize = 100;
    /**
     * Blocks a second onLoadMore until appendItems or the no-more branch clears it.
     */
    private boolean loading = false;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_answer;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getIntent() != null) {
            this.gameId = getIntent().getStringExtra("gameId");
        }
        // Without a game id nothing is set up, so the screen stays empty.
        if (!TextUtils.isEmpty(this.gameId)) {
            this.listView = (XListView) findViewById(R.id.list);
            this.listView.setXListViewListener(this);
            this.listView.setPullRefreshEnable(false);
            // Load-more stays off until the first page is shown; onNext turns it on.
            this.listView.setPullLoadEnable(false);
            this.userInfo = CacheStore.getInstance().getCurrentLogin();
            this.adapter = new AnswerAdapter();
            this.listView.setAdapter(this.adapter);
            LayoutInflater from = LayoutInflater.from(this);
            View inflate = from.inflate(R.layout.gamebox_activity_answer_search_header, this.listView, false);
            inflate.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View view) {
                    Intent intent = new Intent(AnswerActivity.this, SearchActivity.class);
                    intent.putExtra("gameId", TextUtils.isEmpty(AnswerActivity.this.gameId) ? "" : AnswerActivity.this.gameId);
                    AnswerActivity.this.startActivity(intent);
                    AnswerActivity.this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                }
            });
            this.listView.addHeaderView(inflate);
            this.listView.addHeaderView(from.inflate(R.layout.gamebox_activity_answer_title_header, this.listView, false));
            Observable.create(new Observable.OnSubscribe<ArrayList<Question>>() {
                @Override
                public void call(Subscriber<? super ArrayList<Question>> subscriber) {
                    try {
                        // A quizTime of -1 is treated as having no stored copy, so the server is
                        // used.
                        long quizTime = CacheStore.getInstance().getQuizTime(AnswerActivity.this.gameId);
                        long time = new Date().getTime();
                        ArrayList arrayList = new ArrayList();
                        // Use the local copy when it was saved within the last seven days
                        if (quizTime != -1 && 604800000 >= time - quizTime) {
                            arrayList = LocalCacheManager.getInstance().getQuestions(AnswerActivity.this.gameId);
                            AnswerActivity.this.fromCache = true;
                        } else {
                            // The server is asked with the config tag, the current login's url and
                            // gameId, and Gson parses the reply into a question list.
                            arrayList = (ArrayList) new Gson().fromJson(new ApiClient(AnswerActivity.this).getQuizData(new ConfigLoader(GameBoxApplication.getInstance()).loadConfig().tag, AnswerActivity.this.userInfo.url, AnswerActivity.this.gameId), new TypeToken<ArrayList<Question>>() {
                            }.getType());
                        }
                        Subscriber subscriber2 = subscriber;
                        // A null result, as Gson gives for an empty reply, becomes an empty list,
                        // so onNext never receives null.
                        if (arrayList == null) {
                            arrayList = new ArrayList();
                        }
                        subscriber2.onNext(arrayList);
                        subscriber.onCompleted();
                    } catch (ApiClient.ApiException e) {
                        subscriber.onError(e);
                    }
                }
            }).compose(this.<ArrayList<Question>>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<ArrayList<Question>>() {
                @Override
                public void onStart() {
                    AnswerActivity.this.showLoading(true);
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable th) {
                    AnswerActivity.this.showLoading(false);
                    ToastUtils.showMessage("加载失败，请稍后重试");
                }

                @Override
                public void onNext(ArrayList<Question> arrayList) {
                    AnswerActivity.this.showLoading(false);
                    AnswerActivity.this.listView.setPullLoadEnable(true);
                    AnswerActivity.this.questions = arrayList;
                    // First page: with offset 0 and pageSize 100, a list of 250 shows entries 0 to
                    // 99; an empty list gives subList(0, 0) and so an empty page.
                    ArrayList arrayList2 = new ArrayList(arrayList.subList(AnswerActivity.this.offset, Math.min(AnswerActivity.this.offset + AnswerActivity.this.pageSize, arrayList.size())));
                    AnswerActivity.this.adapter.setItems(arrayList2);
                    // Only a list fetched from the server is written back to the local store.
                    if (!AnswerActivity.this.fromCache) {
                        Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                // Saving runs on an io thread; a false result or an error shows
                                // the same failure toast.
                                subscriber.onNext(LocalCacheManager.getInstance().saveQuestions(AnswerActivity.this.gameId, arrayList));
                            }
                        }).compose(AnswerActivity.this.<Boolean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable th) {
                                ToastUtils.showMessage("存入数据库失败");
                            }

                            @Override
                            public void onNext(Boolean bool) {
                                if (!bool.booleanValue()) {
                                    ToastUtils.showMessage("存入数据库失败");
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // Example with 250 questions: the first call sets offset 100 and, as 200 < 250, appends
        // entries 100 to 199; the next sets 200 and appends 200 to 249 through the last branch;
        // the next sets 300, which is at least 250, and shows no more data.
        if (!this.loading) {
            this.loading = true;
            this.offset += this.pageSize;
            if (this.questions == null || this.offset >= this.questions.size()) {
                this.loading = false;
                this.listView.stopLoadMore();
                this.listView.showNoMoreData();
            } else if (this.offset + this.pageSize < this.questions.size()) {
                this.adapter.appendItems(new ArrayList(this.questions.subList(this.offset, this.offset + this.pageSize)));
            } else {
                this.adapter.appendItems(new ArrayList(this.questions.subList(this.offset, this.questions.size())));
            }
        }
    }

    /**
     * Keeps its own list of the rows shown; setItems replaces it and appendItems adds to it, and
     * both ignore null.
     */
    private class AnswerAdapter extends BaseAdapter {
        private ArrayList<Question> items = new ArrayList();

        @Override
        public Object getItem(int i) {
            return getQuestion(i);
        }

        public void setItems(ArrayList<Question> arrayList) {
            if (arrayList != null) {
                this.items.clear();
                this.items.addAll(arrayList);
                notifyDataSetChanged();
            }
        }

        public void appendItems(ArrayList<Question> arrayList) {
            if (arrayList != null) {
                this.items.addAll(arrayList);
                notifyDataSetChanged();
                // Clearing the activity's loading flag here is what lets the next onLoadMore run.
                AnswerActivity.this.loading = false;
                AnswerActivity.this.listView.stopLoadMore();
            }
        }

        @Override
        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        public Question getQuestion(int i) {
            return this.items == null ? null : (Question) this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null || view.getTag() == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(AnswerActivity.this).inflate(R.layout.gamebox_answer_item, null, false);
                viewHolder.layout = (LinearLayout) view.findViewById(R.id.lin);
                viewHolder.titleView = (TextView) view.findViewById(R.id.title);
                viewHolder.answerView = (TextView) view.findViewById(R.id.answer);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Question question = getQuestion(i);
            // Rows alternate between white and the quiz color by even and odd position.
            viewHolder.layout.setBackgroundColor(i % 2 == 0 ? AnswerActivity.this.getResources().getColor(R.color.gamebox_white) : AnswerActivity.this.getResources().getColor(R.color.gamebox_quiz_color));
            // Each row shows the question and its answer after fixed labels.
            viewHolder.titleView.setText(String.format("题目： %s", new Object[]{question.q}));
            viewHolder.answerView.setText(String.format("答案： %s", new Object[]{question.a}));
            return view;
        }

        public class ViewHolder {
            public LinearLayout layout;
            public TextView titleView;
            public TextView answerView;
        }
    }
}
