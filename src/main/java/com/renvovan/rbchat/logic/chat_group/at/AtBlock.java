package com.renvovan.rbchat.logic.chat_group.at;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一个被@用户在输入框中的全部@文本段（同一用户可被@多次）.
 */
public class AtBlock
{
	/** 被@用户的显示名称（含结尾的空格，不含@） */
	private final String name;
	/** 该用户的各@文本段 */
	private final List<AtSegment> segments = new ArrayList<>();

	public AtBlock(String name)
	{
		this.name = name;
	}

	/**
	 * 记下从start开始的一个"@"+名称的文本段.
	 */
	public void addSegment(int start)
	{
		segments.add(new AtSegment(start, start + 1 + name.length()));
	}

	public boolean isEmpty()
	{
		return segments.isEmpty();
	}

	/**
	 * @return 结束位置（不含）为endPos的文本段，没有时返回null
	 */
	public AtSegment findSegmentByEndPos(int endPos)
	{
		for(AtSegment s : segments)
		{
			if(s.end == endPos)
				return s;
		}
		return null;
	}

	/**
	 * 在start处插入了length个字符：其后的文本段后移，被插入到中间的文本段不再是@.
	 */
	public void onInsertText(int start, int length)
	{
		Iterator<AtSegment> it = segments.iterator();
		while(it.hasNext())
		{
			AtSegment s = it.next();
			if(start <= s.start)
			{
				s.start += length;
				s.end += length;
			}
			else if(start < s.end)
				it.remove();
		}
	}

	/**
	 * 删除了[start, start + length)的字符：其后的文本段前移，被删到的文本段不再是@.
	 */
	public void onDeleteText(int start, int length)
	{
		int deleteEnd = start + length;
		Iterator<AtSegment> it = segments.iterator();
		while(it.hasNext())
		{
			AtSegment s = it.next();
			if(deleteEnd <= s.start)
			{
				s.start -= length;
				s.end -= length;
			}
			else if(start < s.end)
				it.remove();
		}
	}

	/**
	 * 一个@文本段在输入框中的位置.
	 */
	public static class AtSegment
	{
		/** 开始位置（"@"所在处） */
		public int start;
		/** 结束位置（不含） */
		public int end;

		public AtSegment(int start, int end)
		{
			this.start = start;
			this.end = end;
		}
	}
}
