package com.netease.gamebox.ui;

/**
 * 带 Toolbar 的普通界面基类，所有功能都在 BaseActivity 中。
 */
public class BaseActivity3 extends BaseActivity {
}
