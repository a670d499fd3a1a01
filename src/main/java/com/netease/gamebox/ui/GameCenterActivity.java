/*
 * Hosts a GameCenterEventTracker fragment in R.id.fragment and passes it the launching intent's
 * "default_index" extra under the same argument name, using 0 when the extra is absent. The
 * toolbar title is set from a string resource before the fragment is added.
 */
package com.netease.gamebox.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.netease.gamebox.R;
import com.netease.gamebox.ui.discovery.GameCenterEventTracker;

public class GameCenterActivity extends BaseActivity3 {
    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_gamecenter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(getResources().getString(R.string.gamebox_gamecenter_title));
        GameCenterEventTracker fragment = new GameCenterEventTracker();
        int defaultIndex = 0;
        // getIntExtra returns defaultIndex when the extra is missing, so a plain launch passes 0.
        if (getIntent() != null) {
            defaultIndex = getIntent().getIntExtra("default_index", defaultIndex);
        }
        Bundle args = new Bundle();
        args.putInt("default_index", defaultIndex);
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment, fragment);
        fragmentTransaction.commit();
    }
}
