package com.renvovan.rbchat.logic.chat_group.at;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 输入框中的@数据：每个被@用户的@文本段，随输入框文字的增删而更新.
 */
public class AtModel
{
	/** key为被@用户的uid（"0"为所有人），按@的先后排列 */
	private final LinkedHashMap<String, AtBlock> atBlocks = new LinkedHashMap<>();

	/**
	 * @return 仍在输入框中的被@用户的uid
	 */
	public List<String> getAtUsers()
	{
		return new ArrayList<>(atBlocks.keySet());
	}

	public void reset()
	{
		atBlocks.clear();
	}

	/**
	 * 记下一个@：从startPos开始的"@"+name.
	 */
	public void addAtUser(String uid, String name, int startPos)
	{
		AtBlock block = atBlocks.get(uid);
		if(block == null)
		{
			block = new AtBlock(name);
			atBlocks.put(uid, block);
		}
		block.addSegment(startPos);
	}

	/**
	 * @return 结束位置为endPos的@文本段，没有时返回null
	 */
	public AtBlock.AtSegment findAtSegmentByEndPos(int endPos)
	{
		for(AtBlock block : atBlocks.values())
		{
			AtBlock.AtSegment s = block.findSegmentByEndPos(endPos);
			if(s != null)
				return s;
		}
		return null;
	}

	/**
	 * 在start处插入了text.
	 */
	public void onInsertText(int start, String text)
	{
		for(AtBlock block : atBlocks.values())
			block.onInsertText(start, text.length());
		removeEmptyBlocks();
	}

	/**
	 * 删除了光标位置cursorPos之前的length个字符.
	 */
	public void onDeleteText(int cursorPos, int length)
	{
		for(AtBlock block : atBlocks.values())
			block.onDeleteText(cursorPos - length, length);
		removeEmptyBlocks();
	}

	private void removeEmptyBlocks()
	{
		Iterator<Map.Entry<String, AtBlock>> it = atBlocks.entrySet().iterator();
		while(it.hasNext())
		{
			if(it.next().getValue().isEmpty())
				it.remove();
		}
	}
}
