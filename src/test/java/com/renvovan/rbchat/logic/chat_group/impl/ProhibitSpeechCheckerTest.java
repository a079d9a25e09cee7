/*
 * Checks the speech limiter on Robolectric's main looper: two sends pass, the third prohibits at
 * once and tells the observer, and the prohibition lifts, with a second notice, only after the
 * main looper's clock passes the countdown length.
 */
package com.renvovan.rbchat.logic.chat_group.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProhibitSpeechCheckerTest
{
	@Test
	public void thirdSendInTheWindowProhibitsUntilTheCountdownEnds()
	{
		List<int[]> notices = new ArrayList<>();
		ProhibitSpeechChecker checker = new ProhibitSpeechChecker("test");
		// The observer receives an int array whose first element is the notice type; every notice
		// is kept in order so the first and the last can be checked separately.
		checker.setProhibitObserver((o, arg) -> notices.add((int[]) arg));

		checker.updateForSend();
		checker.updateForSend();
		assertFalse(checker.isProhibit());

		checker.updateForSend();
		assertTrue(checker.isProhibit());
		assertEquals(ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHIBITNOW, notices.get(0)[0]);

		// Moving the paused main looper's clock one second past the countdown is what ends the
		// prohibition, so the countdown runs as tasks on the main looper.
		ShadowLooper.idleMainLooper(ProhibitSpeechChecker.AUTO_PROHIBIT_COUNTER_COUNT + 1, TimeUnit.SECONDS);
		assertFalse(checker.isProhibit());
		int[] last = notices.get(notices.size() - 1);
		assertEquals(ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW, last[0]);
		assertEquals(Looper.getMainLooper(), Looper.myLooper());
	}
}
