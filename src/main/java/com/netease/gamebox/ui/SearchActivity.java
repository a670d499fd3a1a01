/*
 * Searches one game's cached questions as the user types, lists them in pages and highlights the
 * keyword. onCreate requires a gameId extra. Each non-empty text change queries LocalCacheManager
 * on an io thread, then on the main thread keeps the full result in questions and shows the first
 * pageSize items through QuestionAdapter. onLoadMore appends the next slice of questions, and the
 * loading flag together with appendItems keeps only one load running at a time. Results whose
 * keyword no longer matches the input are dropped.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.database.LocalCacheManager;
import com.netease.gamebox.db.data.Question;
import com.netease.gamebox.view.XListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 搜索问题列表页面
 */
public class SearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, XListView.OnXListViewListener {

    /** 搜索内容 */
    private EditText searchInput;
    /** 显示结果列表 */
    private XListView resultList;
    /** 列表适配器 */
    private QuestionAdapter resultAdapter;
    /** 游戏ID */
    private String gameId;
    /** 分页起始位置 */
    private int pageOffset = 0;
    /** 每页显示数据量 */
    private int pageSize = 20;
    /** 标记加载过程，避免多次加载 */
    private boolean loading = false;
    /** 搜索到的问题结果 */
    private ArrayList<Question> questions = new ArrayList<>();

    /**
     * Shown only when a search returns no questions; hidden whenever the list is cleared.
     */
    private LinearLayout emptyView;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) { // 获取游戏ID
            gameId = getIntent().getStringExtra("gameId");
        }
        // Returning here attaches no listeners and leaves resultAdapter null, so the screen stays
        // inert; the null checks on resultAdapter elsewhere depend on this.
        if (TextUtils.isEmpty(gameId)) { // 错误游戏ID拒绝加载
            return;
        }
        findViewById(R.id.txt_cancel).setOnClickListener(this); // 取消搜索
        findViewById(R.id.img_clear).setOnClickListener(this); // 清除搜索内容
        emptyView = (LinearLayout) findViewById(R.id.lin_empty);
        searchInput = (EditText) findViewById(R.id.edt_search); // 搜索内容框
        searchInput.addTextChangedListener(this); // 搜索内容变化监听
        resultList = (XListView) findViewById(R.id.list); // 搜索结果列表
        resultList.setXListViewListener(this); // 搜索结果列表加载事件监听
        resultList.setPullRefreshEnable(false); // 禁用刷新功能
        resultList.setPullLoadEnable(false); // 禁用加载
        resultAdapter = new QuestionAdapter(); // 初始化搜索结果列表
        resultList.setAdapter(resultAdapter);
    }

    @Override
    public void onRefresh() {
        // Nothing to do
    }

    @Override
    public void onLoadMore() {
        // pageOffset advances first, then the next slice is appended. With 45 results and pageSize
        // 20, offsets 20 and 40 append items 20–39 and 40–44. The next call reaches offset 60,
        // past the end, so the footer stops and shows no more data. In the append branches,
        // appendItems clears loading.
        if (!loading) { // 避免多次加载
            loading = true;
            pageOffset += pageSize;
            if (questions != null && pageOffset < questions.size()) {
                if (pageOffset + pageSize < questions.size()) { // 未达到末尾
                    resultAdapter.appendItems(new ArrayList<>(questions.subList(pageOffset, pageOffset + pageSize)));
                } else { // 到达列表末尾
                    resultAdapter.appendItems(new ArrayList<>(questions.subList(pageOffset, questions.size())));
                }
            } else { // 结束加载状态
                loading = false;
                resultList.stopLoadMore();
                resultList.showNoMoreData();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final String keyword = s.toString().trim();
        // Clearing the input empties the list and disables load-more; questions keeps the old
        // results until the next search replaces them.
        if (TextUtils.isEmpty(keyword)) {
            if (resultAdapter != null) {
                resultList.setPullLoadEnable(false); // 禁用加载功能
                resultAdapter.setItems(new ArrayList<Question>()); // 清除列表
                emptyView.setVisibility(View.GONE);
            }
        } else {
            // Reset as soon as the keyword changes; onNext resets it again, since onLoadMore can
            // advance it while the query is still running.
            pageOffset = 0; // 重置分页计数
            Observable.create(new Observable.OnSubscribe<ArrayList<Question>>() {
                        @Override
                        public void call(Subscriber<? super ArrayList<Question>> subscriber) {
                            // The query runs on the io thread; a null result becomes an empty
                            // list, so onNext always receives a list.
                            ArrayList<Question> results = LocalCacheManager.getInstance().searchQuestions(gameId, keyword);
                            subscriber.onNext(results == null ? new ArrayList<Question>() : results);
                            subscriber.onCompleted();
                        }
                    })
                    .compose(this.<ArrayList<Question>>bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<ArrayList<Question>>() {
                        @Override
                        public void onCompleted() {
                            // Nothing to do
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Errors only show a toast; the list keeps its previous content.
                            ToastUtils.showMessage("搜索出错");
                        }

                        // Results are applied only if their keyword still equals the trimmed
                        // input, so a slower, older search cannot overwrite a newer one.
                        @Override
                        public void onNext(ArrayList<Question> results) {
                            // 检查搜索文本是否已变化
                            if (!keyword.equals(searchInput.getText().toString().trim())) {
                                return; // 文本已改变，拒绝后面加载工作
                            }
                            pageOffset = 0; // 新结果从第一页开始
                            // More than one page shows only the first pageSize items and enables
                            // load-more; exactly pageSize or fewer are shown at once with
                            // load-more off. For example, 20 results with pageSize 20 are all
                            // shown and nothing more is loaded.
                            if (results.size() > pageSize) { // 结果超过分页大小
                                resultList.setPullLoadEnable(true); // 启用列表加载功能
                                resultAdapter.setItemsWithKeyword(new ArrayList<>(results.subList(pageOffset, pageOffset + pageSize)), keyword);
                            } else {
                                resultList.setPullLoadEnable(false); // 不加载
                                resultAdapter.setItemsWithKeyword(results, keyword);
                            }
                            // The full result is kept so that onLoadMore can slice later pages
                            // from it.
                            questions = results;
                            if (results.size() <= 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade transition is applied after super.onBackPressed has started finishing the
        // activity.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_cancel: { // 取消搜索
                onBackPressed();
                break;
            }
            case R.id.img_clear: { // 清除搜索内容
                // Setting empty text also triggers onTextChanged, which clears the list and
                // disables load-more as well.
                if (resultAdapter != null) {
                    searchInput.setText(""); // 清除文本
                    resultAdapter.setItems(new ArrayList<Question>()); // 清空列表
                    emptyView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * 搜索结果列表适配器
     */
    private class QuestionAdapter extends BaseAdapter {

        /** 关键词文本内容 */
        private String keyword;
        /** 列表数据集 */
        private ArrayList<Question> items = new ArrayList<>();

        @Override
        public Object getItem(int position) {
            return getQuestion(position);
        }

        /**
         * 设置列表数据集
         *
         * @param items 列表数据集
         */
        public void setItems(ArrayList<Question> items) {
            // A null list is ignored; otherwise its contents are copied into items and the stored
            // keyword is left unchanged.
            if (items != null) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * 设置带关键字的列表数据集
         *
         * @param items 列表数据集
         * @param keyword 高亮关键字
         */
        public void setItemsWithKeyword(ArrayList<Question> items, String keyword) {
            // Copies the list and stores the keyword that getView highlights; a null list changes
            // nothing, the keyword included.
            if (items != null) {
                this.keyword = keyword;
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * 追加列表数据集
         *
         * @param items 追加数据集
         */
        public void appendItems(ArrayList<Question> items) {
            // Besides appending, this ends the load started by onLoadMore by clearing the loading
            // flag and stopping the list footer.
            if (items != null) {
                this.items.addAll(items);
                notifyDataSetChanged();
                loading = false;
                resultList.stopLoadMore();
            }
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public Question getQuestion(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuestionHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                holder = new QuestionHolder();
                convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.gamebox_answer_item, null, false);
                holder.container = (LinearLayout) convertView.findViewById(R.id.lin); // 容器
                holder.title = (TextView) convertView.findViewById(R.id.title); // 问题
                holder.answer = (TextView) convertView.findViewById(R.id.answer); // 答案
            } else {
                holder = (QuestionHolder) convertView.getTag();
            }
            final Question question = getQuestion(position);

            // 根据索引设置不同的背景色
            holder.container.setBackgroundColor(position % 2 == 0 ? getResources().getColor(R.color.gamebox_color_white) : getResources().getColor(R.color.gamebox_color_background));

            // Without a keyword the title is plain text; otherwise every literal occurrence in the
            // formatted title, including its prefix, is colored red.
            if (TextUtils.isEmpty(keyword)) {
                holder.title.setText(String.format("题目： %s", question.q)); // 标题
            } else {
                String title = String.format("题目： %s", question.q);
                SpannableString str = new SpannableString(title);
                // 关键字按字面匹配，避免输入的特殊字符被当作正则表达式
                Pattern p = Pattern.compile(Pattern.quote(keyword));
                // Pattern.quote makes a keyword such as "a+b" match only those three characters.
                // find resumes after each match, so occurrences never overlap: the keyword "aa" in
                // "aaa" colors only the first two characters.
                Matcher m = p.matcher(title);
                while (m.find()) {
                    int start = m.start();
                    int end = m.end();
                    str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gamebox_color_red)), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.title.setText(str); // 标题
            }
            // The answer text is never highlighted.
            holder.answer.setText(String.format("答案： %s", question.a)); // 答案
            return convertView;
        }

        /**
         * 列表项目容器
         */
        public class QuestionHolder {

            public LinearLayout container;
            public TextView title;
            public TextView answer;
        }
    }
}
