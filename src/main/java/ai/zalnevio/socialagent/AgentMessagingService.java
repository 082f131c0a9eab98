package ai.zalnevio.socialagent;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;

import unnamed.AgentSession;
import unnamed.CoroutineBuilders;
import unnamed.MessageJob;
import unnamed.NoContext;
import unnamed.PushMessage;
import unnamed.PushNotification;
import unnamed.PushParams;
import unnamed.PushPayloads;

/**
 * FCM 메시지를 받아 페이로드를 처리하고, 토큰 갱신을 현재 세션에 전달한다.
 */
public final class AgentMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(PushMessage ms) {
        HashMap data = ms.dataMap();
        Bundle bundle = ms.bundle;
        if (ms.notification == null && PushParams.hasNotification(bundle)) {
            ms.notification = new PushNotification(new PushParams(bundle));
        }
        PushNotification notification = ms.notification;
        String title = notification != null ? (String) notification.title : null;
        if (notification == null && PushParams.hasNotification(bundle)) {
            ms.notification = new PushNotification(new PushParams(bundle));
        }
        PushNotification refreshed = ms.notification;
        String update = PushPayloads.buildPayload(title, refreshed != null ? (String) refreshed.body : null, data);
        if (update != null) {
            CoroutineBuilders.runBlocking(NoContext.INSTANCE, new MessageJob(this, update, null, 1));
        }
    }

    @Override
    public void onNewToken(String token) {
        AgentSession holder = (AgentSession) ((AgentApplication) getApplication()).agentState.getValue();
        if (holder != null) {
            holder.tokenSync.updateToken(token);
        }
    }
}
