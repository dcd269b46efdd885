/*
 * Shows the new-goods layout; onCreate only defers to the base class.
 */
package com.oblato.zozo.activity.home;

import android.app.Activity;
import android.os.Bundle;

import com.oblato.zozo.R;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.b4_1_activity_new_goods)
public class B4_1_NewGoodsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
