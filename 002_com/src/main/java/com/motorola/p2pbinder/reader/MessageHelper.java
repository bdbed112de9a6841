/*
 * Delivers Message objects to a client Messenger. Every overload builds a Message with
 * Message.obtain and passes it to sendMessage(Message, Messenger). That method drops the message
 * with a warning when the messenger is null, and it logs any send failure rather than throwing it.
 */
package com.motorola.p2pbinder.reader;

import android.os.Message;
import android.os.Messenger;

/**
 * Helper Class to send messages to binder (client, in this case).
 *
 */

public final class MessageHelper {
    private final static String TAG = "MessageHelper: ";

     protected static void sendConnectedMessage(String IP, int Speed, Messenger mClientMessenger){
         P2PLog.v(TAG,"Sending Connected message with IP/Speed");
         // what = 1: connected message
         Message msg = Message.obtain(null, 1, 0, 0);
         // The IP travels in obj as a one-element String array and the speed in arg1, so the
         // receiver must cast obj to String[].
         String[] conn = {IP};
         msg.obj = conn;
         msg.arg1 = Speed;
         sendMessage(msg, mClientMessenger);
     }

    public static void sendMessage(int messageFlag, Messenger mClientMessenger) {
        // arg1 defaults to -1 here and arg2 to 0.
        sendMessage(messageFlag, -1, mClientMessenger);
    }

    public static void sendMessage(int messageFlag, int ARG1,
            Messenger mClientMessenger) {
        Message msg = Message.obtain(null, messageFlag, ARG1, 0);
        sendMessage(msg, mClientMessenger);
    }

    public static void sendMessage(int messageFlag, int ARG1, int ARG2,
            Messenger mClientMessenger) {
        Message msg = Message.obtain(null, messageFlag, ARG1, ARG2);
        sendMessage(msg, mClientMessenger);
    }

    protected static void sendMessage(int messageFlag, boolean value,
            Messenger mClientMessenger) {
        // The boolean is boxed into obj, with arg1 and arg2 both set to -1.
        Message msg = Message.obtain(null, messageFlag, -1, -1, value);
        sendMessage(msg, mClientMessenger);
    }

    public static void sendMessage(Message msg, Messenger mClientMessenger) {
        P2PLog.v(TAG, "Sending message");
         // Send it.
        try {
            if (mClientMessenger != null) {
                mClientMessenger.send(msg);
                P2PLog.v(TAG, "Message Sent");
            } else {
                P2PLog.w(TAG, "Messenger Null");
            }
        } catch (Exception e) {
            P2PLog.e(TAG, "Exception sending message!");
            e.printStackTrace();
        }
    }
}
