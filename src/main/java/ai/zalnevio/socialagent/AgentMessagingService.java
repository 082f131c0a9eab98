/*
 * Turns incoming push messages and token refreshes into agent work. A message's notification title
 * and body plus its data map become a payload string through PushPayloads.buildPayload, which
 * MessageJob then handles. A refreshed token goes to the current session's tokenSync, or is
 * dropped when no session exists yet.
 */
package ai.zalnevio.socialagent;

import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;

import unnamed.AgentSession;
import unnamed.CoroutineBuilders;
import unnamed.MessageJob;
import unnamed.PushPayloads;

/**
 * FCM 메시지를 받아 페이로드를 처리하고, 토큰 갱신을 현재 세션에 전달한다.
 */
public final class AgentMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        String update = PushPayloads.buildPayload(title, notification != null ? notification.getBody() : null, data);
        if (update != null) {
            // runBlocking does not return until MessageJob completes, so the work finishes within
            // this callback; a null payload skips it.
            CoroutineBuilders.runBlocking(EmptyCoroutineContext.INSTANCE, new MessageJob(this, update));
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
