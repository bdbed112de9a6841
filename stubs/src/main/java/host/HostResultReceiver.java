/*
 * Part of the host (Robolectric plays the phone's Android): Android delivers a ResultReceiver's
 * results on the Handler it was made with (on the sender's thread only when it has none);
 * Robolectric calls onReceiveResult at once on the sender's thread. This shadow does what Android
 * does. Use it with @Config(shadows = HostResultReceiver.class).
 */
package host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ResultReceiver.class)
public class HostResultReceiver {
    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler == null) {
            deliver.run();
        } else {
            handler.post(deliver);
        }
    }
}
