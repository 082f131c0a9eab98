/*
 * Handles payload broadcasts whose action is "pushy.me". It reads the "payload" string extra and
 * drops it when absent or longer than 65,536 characters. The payload is then handed, together with
 * the application and a goAsync PendingResult, to ReceiverJob on a Default-dispatcher scope.
 * goAsync lets the job keep running after onReceive returns.
 */
package ai.zalnevio.socialagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import unnamed.CoroutineBuilders;
import unnamed.ReceiverJob;

public final class PushyNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "pushy.me")) return;
        String extraPayload = intent.getStringExtra("payload");
        if (extraPayload == null) return;
        // 64KB 를 넘는 페이로드는 무시
        String payload = extraPayload.length() > 65536 ? null : extraPayload;
        if (payload == null) return;

        Context receiveContext = context.getApplicationContext();

        AgentApplication application = null;
        // Stops when the application context is not an AgentApplication, since the job needs it.
        if (receiveContext instanceof AgentApplication app) application = app;
        if (application == null) return;

        PendingResult pendingResult = goAsync();
        // A new scope is made per broadcast on the Default dispatcher, so the job runs off the
        // main thread and outside appScope.
        CoroutineScope applicationScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());

        CoroutineBuilders.launch(
                applicationScope,
                null,
                null,
                new ReceiverJob(pendingResult, application, payload),
                3
        );
    }
}
