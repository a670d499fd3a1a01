package com.netease.gamebox.ui;

/**
 * 加载网页等内容时用 showLoading 显示进度的界面基类，所有功能都在 BaseActivity 中。
 */
public class LoadingActivity extends BaseActivity {
}
