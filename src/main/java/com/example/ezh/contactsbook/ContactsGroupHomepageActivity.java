/*
 * Group homepage that keeps the group id from its launching intent and forwards it to the member
 * list as a string extra and to the apply-record screen wrapped in a CgGroupTemp.
 */
package com.example.ezh.contactsbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.entity.CgGroupTemp;

/**
 * 群组主页："id" 为群组id
 */
public class ContactsGroupHomepageActivity extends MyActivity {
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_contacts_group_homepage);
		id = getIntent().getStringExtra("id");
	}

	public void gotoMember(View view) {
		startActivity(new Intent(this, GroupTempMemberActivity.class).putExtra("id", id));
	}

	public void gotoApplyRecord(View view) {
		// Only the id is set on the wrapper; its other fields stay null.
		startActivity(new Intent(this, GroupApplyRecordActivity.class).putExtra("groupTemp", new CgGroupTemp(id)));
	}
}
