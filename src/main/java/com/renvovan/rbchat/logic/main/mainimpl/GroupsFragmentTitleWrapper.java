package com.renvovan.rbchat.logic.main.mainimpl;

import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.sns_group.GroupsFragment;

public class GroupsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private GroupsFragment fragment = null;

	private Button btnCreateGoup = null;

	public GroupsFragmentTitleWrapper(ActivityRoot parentActivity, GroupsFragment fragment)
	{
		super(parentActivity);

		this.fragment = fragment;
	}

	public void loadTitle()
	{
		resetTitle();

		// 创建群按钮初始化
		btnCreateGoup = getTitleBar().getRightGeneralButton(R.drawable.groupchat_groups_list_creategroup_btn);
		// 创建群按钮被点击处理
		btnCreateGoup.setOnClickListener( view -> {
			// The fragment must be attached when this is clicked, because getActivity() returns
			// null once it is detached.
			GroupsFragment.gotoCreateGroup(fragment.getActivity(), null);
		});
	}
}
