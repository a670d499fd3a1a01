/*
 * Tells the user the account named in the "displayname" extra has no game login record, and offers
 * either opening the game center or closing this screen to switch account.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.gamebox.R;

public class NoGameRecordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamebox_no_game_record);
        Intent intent = getIntent();
        String name = intent.getStringExtra("displayname");

        TextView tips = (TextView) findViewById(R.id.tips);
        // The name is quoted and the message split over two lines.
        tips.setText("当前帐号\" " + name +"\"" + "\n" + "没有登录过网易移动游戏");

        View tryGameView = findViewById(R.id.try_game);
        tryGameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NoGameRecordActivity.this, GameCenterActivity.class);

                NoGameRecordActivity.this.startActivity(intent);
            }
        });

        View switchAccount = findViewById(R.id.switch_account);
        switchAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching account just finishes this screen, returning to whatever started it.
                finish();
            }
        });
    }
}
