/*
 * Tracks @mentions in a group chat input box. It watches edits as a TextWatcher, opens the member
 * chooser when "@" is typed, inserts the chosen names, and removes a whole mention when a
 * single-character delete reaches its end. The three watcher callbacks run in order:
 * beforeTextChanged sets the delete flag, onTextChanged records start and counts, and
 * afterTextChanged combines them and updates AtModel's text positions. Edits made through the
 * listener are wrapped in ignoreTextChange so the watcher does not process them a second time.
 */
package com.renvovan.rbchat.logic.chat_group.at;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.AbstractChattingListAdapter;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetEntity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.renvovan.rbchat.utils.ActivityRequestCode;
import com.renvovan.rbchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类的实例代表了一个完整的AT代码块转换操作流程。
 * 主要包括：进入AT UI界面选择用户，返回并更新聊天输入框中的业务数据信息。
 */
public class AtWrapper implements TextWatcher {
	private static final String TAG = "AtWrapper";

	/** 业务逻辑对象。 */
	private AtModel atModel;
	private AtTextChangeListener listener;
	private int editTextStart;//输入的开始位置
	//在删改之前光标所占内容长度
	private int editTextBefore;
	private int editTextCount;
	private boolean delete;//删除标志值
	/**
	 * True only while this class edits the text through the listener, so those edits are not
	 * treated as user input.
	 */
	private boolean ignoreTextChange = false;
	private Context context;
	/**
	 * Cursor position after the latest edit; the chooser result is inserted here.
	 */
	private int curPos;
	/**
	 * An empty gid disables opening the chooser when "@" is typed.
	 */
	private String gid;

	/**
	 * 构造方法。
	 */
	public AtWrapper(Context context, String gid) {
		this.context = context;
		this.gid = gid;
		atModel = new AtModel();
	}

	public interface AtTextChangeListener{
		void onTextAdd(String text, int start, int length);
		void onTextDelete(int start, int length);
	}

	public void setTextChangeListener(AtTextChangeListener listener) {
		this.listener = listener;
	}

	/** 获取@的用户列表。 */
	public List<String> getAtUsers() {
		return atModel.getAtUsers();
	}

	/** 重置数据 */
	public void reset() {
		atModel.reset();
		ignoreTextChange = false;
		curPos = 0;
	}

	/** 从TargetChooseActivity返回后的处理逻辑 */
	public void onActivityResult_atTargetSelectedComplete(BaseActivity activity, AbstractChattingListAdapter chattingListAdapter, String aStaffLibPlotTASK_TAG, Intent data) {
		if(data != null) {
			ArrayList<TargetEntity> selectedUsers = (ArrayList<TargetEntity>) data.getSerializableExtra("selected_users");
			//是否是发送框中AT动作：true简写形式，否则是列表直接点选
			Boolean tag = (Boolean) data.getSerializableExtra("extra_obj");

			// Only the first selected user follows the tag flag; every later one is written with
			// its own "@". If the first entry has id "0", a single all-members label is inserted
			// and the remaining selections are ignored.
			if (selectedUsers.isEmpty()) {
				WidgetUtils.showWithDialog(activity,
						activity.$$(R.string.general_prompt),
						activity.$$(R.string.general_invalid_data));
				return;
			} else {
				for (int i = 0; i < selectedUsers.size(); i++) {
					final TargetEntity targetEntity = selectedUsers.get(i);
					final String targetId = targetEntity.getTargetId();
					final String targetName = targetEntity.getTargetName();

					if (i == 0) {
						// @所有人
						if ("0".equals(targetId)) {
							this.insertAtUserInner(targetId, context.getString(R.string.target_choose_activity_at_all), curPos, tag != null ? tag : false);
							return;
						} else {
							// 因为是多选，所以只有第一条允许输入@
							this.insertAtUserInner(targetId, targetName, curPos, tag != null ? tag : false);
						}
					} else {
						this.insertAtUserInner(targetId, targetName, curPos, true);
					}
				}
			}
		}
	}

	/**
	 * @param userId 被@用户的id
	 * @param userName 被@用户的显示名称
	 * @param pos 列表点击添加时代表real pos，否则代表start pos
	 * @param append 是否需要在名称前补上@
	 */
	private void insertAtUserInner(String userId, String userName,int pos,boolean append) {
		// Example: name "Tom" with append true inserts "@Tom " (5 chars) at pos, and the mention
		// starts at pos. With append false, the user has already typed the "@" just before pos, so
		// the recorded start is pos - 1, which includes it: pos 6 gives start 5.
		String originalStr = userName +" ";
		String insertStr = append ? ("@" + originalStr) : originalStr;

		if (listener != null) {
			// afterTextChanged updates curPos before it checks this flag, so an edit made by the
			// listener still moves the insert point past the inserted text.
			ignoreTextChange = true;
			listener.onTextAdd(insertStr, pos, insertStr.length());
			ignoreTextChange = false;
		}

		// 更新当前字符变化情况
		atModel.onInsertText(pos, insertStr);

		int startPos = append ? pos : (pos - 1);

		// 更新@人的状态信息
		atModel.addAtUser(userId, originalStr, startPos);
	}

	/**
	 * Only a single-character delete can remove a whole mention, and only when the cursor sits at
	 * a mention's end. Example: a segment starting at 5 with cursorPos 10 removes 5 chars from
	 * position 5.
	 */
	private boolean deleteSegment(int cursorPos, int deleteCount) {
		if (deleteCount != 1) {
			return false;
		}
		AtBlock.AtSegment segment = atModel.findAtSegmentByEndPos(cursorPos);
		if (segment != null) {
			int length = cursorPos - segment.start;
			if(listener !=null){
				ignoreTextChange = true;
				listener.onTextDelete(segment.start, length);
				ignoreTextChange = false;
			}
			atModel.onDeleteText(cursorPos,length);
			return true;
		}
		return false;
	}

	/***
	 * @param editable
	 * @param start 光标位置
	 * @param count 插入时代表插入的字符长度，删除时代表删除的字符长度
	 * @param delete 是否是删除动作
	 *
	 **/
	private void afterTextChanged(Editable editable, int start, int count, boolean delete) {
		// After a delete the cursor is at start; after an insert it is at start + count.
		curPos = (delete ? start : (start + count));
		if (ignoreTextChange) {
			return;
		}

		// 删除
		if (delete) {
			// This is the cursor position before the delete, the end of the removed range, which
			// is where a mention's end is matched.
			int cursorPos = start + count;
			if(deleteSegment(cursorPos, count)){
				return;
			}
			atModel.onDeleteText(cursorPos, count);
		}
		// 插入
		else {
			// Guards the subSequence bounds, so an empty or out-of-range change is ignored.
			if (count > 0 && editable.length() >= (start +count)) {
				// 取出本次插入的内容
				CharSequence stxt = editable.subSequence(start, start +count);
				if (stxt == null) {
					return;
				}
				// A typed "@" stays in the text and is recorded below, which is why a chooser
				// result later uses append false and pos - 1.
				if (stxt.toString().equals("@") && !TextUtils.isEmpty(gid)) {
					showAtUserActivity(false);
				}
				atModel.onInsertText(start, stxt.toString());
			}
		}
	}

	public void showAtUserActivity(boolean isDeleteWhenCancel) {
		// The result comes back under REQUEST_CODE_FOR_AT_TARGET_CHOOSE and is handled by
		// onActivityResult_atTargetSelectedComplete.
		Intent atUserIntent = IntentFactory.createTargetChooseActivityIntent((Activity) context
				, 8
				, null, null, null
				, TargetSourceFilterFactory.createTargetSourceFilterGroupMember4At(context)
				, isDeleteWhenCancel, gid);
		ActivityCompat.startActivityForResult( (Activity) context, atUserIntent,
				ActivityRequestCode.REQUEST_CODE_FOR_AT_TARGET_CHOOSE, null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// 被替换的字符数多于新字符数即为删除
		delete = (count > after);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//在删改之前光标所占内容长度
		//准备刷新的内容长度
		editTextStart = start;
		editTextCount = count;
		editTextBefore = before;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// For a delete, before is the number of removed chars; for an insert, count is the number
		// of added chars.
		afterTextChanged(s, editTextStart, delete?editTextBefore:editTextCount, delete);
	}
}
