/*
 * Shows one share in detail, read from a ShareRole passed as JSON in the "detail" extra; the
 * screen closes when the extra is missing or empty. The owner role and the target role each get an
 * avatar, nickname, description and grade, and one text block lists the expiry time followed by
 * one "name：value" line per limit.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.netease.gamebox.R;
import com.netease.gamebox.db.data.ShareRole;
import com.netease.gamebox.db.data.ShareRoleLimit;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RoleShareDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if(i == null){
			finish();
			return;
		}
		String json = i.getStringExtra("detail");
		if(TextUtils.isEmpty(json)){
			finish();
			return;
		}
		// The extra is the Gson JSON that RoleShareByMeActivity writes, parsed back into a
		// ShareRole before the layout is set.
		ShareRole share = new Gson().fromJson(json, ShareRole.class);
		setContentView(R.layout.gamebox_role_share_detail);
		
		ImageView owner_avatar = (ImageView) findViewById(R.id.owner_avatar);
		TextView owner_nickname = (TextView) findViewById(R.id.owner_nickname);
		TextView owner_des = (TextView) findViewById(R.id.owner_des);
		TextView owner_grade = (TextView) findViewById(R.id.owner_grade);
		owner_avatar.setImageResource(getAvatarResId(share.owner_info.role_info.type_id));
		owner_nickname.setText(share.owner_info.role_info.nickname);
		owner_des.setText(share.owner_info.role_info.description);
		owner_grade.setText(share.owner_info.role_info.grade);
		
		ImageView renter_avatar = (ImageView) findViewById(R.id.renter_avatar);
		TextView renter_nickname = (TextView) findViewById(R.id.renter_nickname);
		TextView renter_des = (TextView) findViewById(R.id.renter_des);
		TextView renter_grade = (TextView) findViewById(R.id.renter_grade);
		renter_avatar.setImageResource(getAvatarResId(share.config.share_target.role.role_info.type_id));
		renter_nickname.setText(share.config.share_target.role.role_info.nickname);
		renter_des.setText(share.config.share_target.role.role_info.description);
		renter_grade.setText(share.config.share_target.role.role_info.grade);
		
		TextView limit = (TextView) findViewById(R.id.limit);	
		// expire_time is in seconds; each limit then adds its own line below the expiry line.
		String limits = "截止时间：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date(share.config.expire_time*1000L));
		for(ShareRoleLimit s : share.config.limit){
			limits += "\n" + s.name + "：" + s.value;
		}
		limit.setText(limits);
	}
	
	/**
	 * Builds a drawable name from the type id padded to two digits, e.g. "5" gives g18_avatar_05
	 * and "12" gives g18_avatar_12. getIdentifier returns 0 when no such drawable exists, and
	 * Integer.valueOf throws when typeId is not a number.
	 */
	private int getAvatarResId(String typeId){
		DecimalFormat format = new DecimalFormat("00");
		String name = "g18_avatar_" + format.format(Integer.valueOf(typeId));
		int resid = getResources().getIdentifier(name, "drawable", getPackageName());
		return resid;
	}

}
