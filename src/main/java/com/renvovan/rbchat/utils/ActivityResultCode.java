/*
 * Result codes returned by pages started with startActivityForResult, telling the caller which
 * group action ended them.
 */
package com.renvovan.rbchat.utils;

/**
 * 用于startActivityForResult()方式启动页面后被启动页面的结果返回码.
 *
 */
public interface ActivityResultCode {
	int RESULT_CODE_FOR_DISMISS_GROUP = 2001;
	int RESULT_CODE_FOR_QUIT_GROUP = RESULT_CODE_FOR_DISMISS_GROUP + 1;

	// 创建群
	int RESULT_CODE_FOR_CREATE_GROUP_SUCESS = 2002;
}
