package unnamed;

import ai.zalnevio.socialagent.AgentApplication;
import ai.zalnevio.socialagent.MainActivity;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/** MainActivity's Compose content: the main screen for the session's core (null without one). */
public final class MainScreen implements Function2<Composer, Integer, Unit> {
    private final AgentApplication app;
    private final Ref.ObjectRef coreRef;
    private final MainActivity activity;

    public MainScreen(AgentApplication app, Ref.ObjectRef coreRef, MainActivity activity) {
        this.app = app;
        this.coreRef = coreRef;
        this.activity = activity;
    }

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        MainContentKt.MainContent(app, (AgentCore) coreRef.element, activity, composer, 0);
        return Unit.INSTANCE;
    }
}
