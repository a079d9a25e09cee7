/*
 * Forwarding is a resend of the message to toUID through PrivateMessageReSendHelper.reSend, with
 * its flag set to true and the same observer passed along.
 */
package com.renvovan.rbchat.logic.chat_friend.utils;

import android.app.Activity;

import com.renvovan.rbchat.logic.chat_root.model.Message;

import java.util.Observer;

public class PrivateMessageForwardHelper {
    public static void forward(Activity context, Message msg, String toUID, Observer fsucessObs){
        PrivateMessageReSendHelper.reSend(context, true, msg, toUID, fsucessObs);
    }
}
