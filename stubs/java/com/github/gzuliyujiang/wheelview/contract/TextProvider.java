/*
 * Stand-in for AndroidPicker's WheelView (com.github.gzuliyujiang.wheelview), which no registry
 * here serves: the interface of an option that gives the text it is shown with.
 */
package com.github.gzuliyujiang.wheelview.contract;

public interface TextProvider
{
	String provideText();
}
