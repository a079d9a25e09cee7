package com.renvovan.rbchat;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's toast, taking a null text as Android does: the app's ToastMessage makes its toasts
 * with {@code Toast.makeText(context, null, duration)} and sets the text afterwards, which the
 * stock shadow turns into a NullPointerException (swallowed there, so no toast was recorded).
 */
@Implements(Toast.class)
public class NullTextToastShadow extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
