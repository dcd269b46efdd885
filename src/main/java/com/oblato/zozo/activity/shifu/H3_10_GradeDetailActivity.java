/*
 * Shows the current user's avatar, grade name and progress toward the next grade, all derived from
 * a score passed as the "jifen" intent extra. `onCreate` binds the views in `initView` and then
 * fills them in `updateView`. The avatar comes from a local file when one exists, otherwise from
 * the composed web path. The grade changes at 1000, 5000, 10000 and 15000, and the score and the
 * remaining points are drawn in red.
 */
package com.oblato.zozo.activity.shifu;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.ShifuMe;
import com.oblato.zozo.model.ShifuUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class H3_10_GradeDetailActivity extends BaseActivity {
	private ImageView avatarView;
	private TextView currentGardeView; // 显示当前的等级
	private TextView tvProgressView; // 进度条说明
	private ProgressBar progressBar; // 进度条
	private int currentJiFen = 0; // 当前的积分
	private String nextGrade = ""; // 下一个等级
	private int chaGradeJiFen = 0; // 获取差的等级积分

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h3_10_activity_garde);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// `initView` must run first because `updateView` writes to the fields it fills.
		initView();
		updateView();
	}

	private void initView() {
		avatarView = (ImageView) findViewById(R.id.avatarView);
		currentGardeView = (TextView) findViewById(R.id.tv_currentgarde);
		tvProgressView = (TextView) findViewById(R.id.tv_progress);
		progressBar = (ProgressBar) findViewById(R.id.bar);
	}

	private void updateView() {
		ShifuUser me = ShifuMe.instance().getUserMe();

		// 设置头像
		String filepath = MsgMgr.instance(this).getLocalAvatarPath(me.globalkey);
		File mFile = new File(filepath);
		// A cached local avatar takes precedence over the remote one; either way the displayed uri
		// is also stored on the view as a `ClickImageParam` tag.
		if (mFile.exists() && mFile.isFile()) {
			String avataruri = "file://" + filepath;
			ImageLoader.getInstance().displayImage(avataruri, avatarView, ImageLoadTool.circleAvatar);

			ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(avataruri);
			avatarView.setTag(param);
		} else {
			String uri = WebMgr.composeAvatarPath(me.avatar);
			ImageLoader.getInstance().displayImage(uri, avatarView, ImageLoadTool.circleAvatar);

			ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(uri);
			avatarView.setTag(param);
		}

		// 获得当前积分
		currentJiFen = getIntent().getIntExtra("jifen", 0);
		// 判断进入的是什么等级
		if (currentJiFen >= 0 && currentJiFen < 1000) {
			currentGardeView.setText(getString(R.string.grade_chuji));
			chaGradeJiFen = 1000 - currentJiFen; // 差的积分值
			nextGrade = "距离" + "铜牌还需" + chaGradeJiFen + "积分";
		} else if (currentJiFen >= 1000 && currentJiFen < 5000) {
			currentGardeView.setText(getString(R.string.grade_tongpai));
			chaGradeJiFen = 5000 - currentJiFen;
			nextGrade = "距离" + "银牌还需" + chaGradeJiFen + "积分";

		} else if (currentJiFen >= 5000 && currentJiFen < 10000) {
			currentGardeView.setText(getString(R.string.grade_yinpai));
			chaGradeJiFen = 10000 - currentJiFen;
			nextGrade = "距离" + "金牌还需" + chaGradeJiFen + "积分";

		} else if (currentJiFen >= 10000 && currentJiFen < 15000) {
			currentGardeView.setText(getString(R.string.grade_jinpai));
			chaGradeJiFen = 15000 - currentJiFen;
			nextGrade = "距离" + "钻石还需" + chaGradeJiFen + "积分";
		} else if (currentJiFen >= 15000) {
			currentGardeView.setText("钻石");
			nextGrade = "大师您好！";
		}

		// At 15000 or more there is no remaining value, so only the score is coloured.
		if (currentJiFen >= 15000) {
			String jifenString = "已累计" + currentJiFen + "积分，" + nextGrade;
			// The fixed prefix holds no digits, so the first match of the score's digits is the
			// score itself.
			int cJFStart = jifenString.indexOf("" + currentJiFen);
			int cJFEnd = cJFStart + ("" + currentJiFen).length();
			SpannableString styledText = new SpannableString(jifenString);
			// 标红当前的积分值
			styledText.setSpan(new ForegroundColorSpan(Color.RED), cJFStart, cJFEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvProgressView.setText(styledText);
		} else {
			String jifenString = "已累计" + currentJiFen + "积分，" + nextGrade;
			int cJFStart = jifenString.indexOf("" + currentJiFen);
			int cJFEnd = cJFStart + ("" + currentJiFen).length();
			// The search starts after the score so that equal numbers still land on the second
			// one; a score of 500 gives "已累计500积分，距离铜牌还需500积分", and the second "500" is the one
			// found.
			int chaJFStart = jifenString.indexOf("" + chaGradeJiFen, cJFEnd);
			int chaJFEnd = chaJFStart + ("" + chaGradeJiFen).length();
			SpannableString styledText = new SpannableString(jifenString);
			// 标红当前的积分值
			styledText.setSpan(new ForegroundColorSpan(Color.RED), cJFStart, cJFEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// 标红相差的积分值
			styledText.setSpan(new ForegroundColorSpan(Color.RED), chaJFStart, chaJFEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			tvProgressView.setText(styledText);
		}

		// 根据积分的档次换算进度:[0,1000],[1001,5000],[5001,10000],[10001,15000]
		int avValue;
		// Maps the score onto the progress scale band by band, 3000 a grade. Examples: 500 gives
		// 1500; 3000 gives (2000*3/4)+3000 = 4500; 7000 gives (2000*3/5)+6000 = 7200; 12000 gives
		// 10200. Above 15000 it is pinned at 15000. These band edges include the upper bound, so 1000
		// takes the ×3 branch, unlike the grade text.
		if (currentJiFen > 15000) {
			avValue = 15000;
		} else if (currentJiFen > 10000 && currentJiFen <= 15000) {
			avValue = ((currentJiFen - 10000) * 3 / 5) + 9000;
		} else if (currentJiFen > 5000 && currentJiFen <= 10000) {
			avValue = ((currentJiFen - 5000) * 3 / 5) + 6000;
		} else if (currentJiFen > 1000 && currentJiFen <= 5000) {
			avValue = ((currentJiFen - 1000) * 3 / 4) + 3000;
		} else {
			avValue = currentJiFen * 3;
		}
		progressBar.setProgress(avValue);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the screen; other items go to the base class.
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

}
