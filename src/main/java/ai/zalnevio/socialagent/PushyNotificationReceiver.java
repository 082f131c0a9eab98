package ai.zalnevio.socialagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.Checks;
import unnamed.CoroutineBuilders;
import unnamed.DispatcherRegistry;
import unnamed.ReceiverJob;
import unnamed.ScopeHandle;
import unnamed.Scopes;

public final class PushyNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent ri) {
        context.getClass();
        ri.getClass();

        if (!Checks.equal(ri.getAction(), "pushy.me")) return;
        String extraPayload = ri.getStringExtra("payload");
        if (extraPayload == null) return;
        // 64KB 를 넘는 페이로드는 무시
        String payload = extraPayload.length() > 65536 ? null : extraPayload;
        if (payload == null) return;

        Context receiveContext = context.getApplicationContext();

        AgentApplication application = null;
        if (receiveContext instanceof AgentApplication app) application = app;
        if (application == null) return;

        PendingResult pendingResult = goAsync();
        ScopeHandle applicationScope = Scopes.create(DispatcherRegistry.background);

        CoroutineBuilders.launch(
                applicationScope,
                null,
                null,
                new ReceiverJob(pendingResult, application, payload, null, 4),
                3
        );
    }
}
