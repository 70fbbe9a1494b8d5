/*
 * Each call pairs a new broadcast action with a receiver registered on the activity, then returns
 * a PendingIntent that broadcasts that action. Sending it runs the receiver, which unregisters
 * itself and calls the activity's onActivityResult with the request code and data captured at
 * creation.
 */
package net.norvotra.android.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of Activity.createPendingResult, which returns null under Robolectric: a
 * PendingIntent whose send delivers onActivityResult to the activity, as a device does. The result
 * code is RESULT_OK, the only one the app sends.
 */
@Implements(Activity.class)
public class PendingResultShadow extends ShadowActivity {

    /**
     * Numbers the actions so that each pending result gets its own. The first call gets suffix 1.
     * It is atomic because it is shared by all activities and threads.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    @RealObject
    private Activity activity;

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, final Intent data, int flags) {
        final Activity target = activity;
        String action = "net.norvotra.android.host.RESULT." + NEXT.incrementAndGet();
        target.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver run once; a later send of the same action
                // finds no receiver here.
                target.unregisterReceiver(this);
                // Reflection is needed because onActivityResult is protected on Activity. The data
                // passed is the Intent given at creation, not the one that was sent.
                ReflectionHelpers.callInstanceMethod(target, "onActivityResult",
                        ClassParameter.from(int.class, requestCode),
                        ClassParameter.from(int.class, Activity.RESULT_OK),
                        ClassParameter.from(Intent.class, data));
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // setPackage limits the broadcast to the app's own package.
        return PendingIntent.getBroadcast(target, requestCode,
                new Intent(action).setPackage(target.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }
}
