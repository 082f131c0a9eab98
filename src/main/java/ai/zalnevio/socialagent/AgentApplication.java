/*
 * Keeps the agent's process-wide state. onCreate gets a monitoring instance shared across the
 * process, then initRuntime builds the agent runtime once and publishes an AgentSession into
 * agentState. Other components read agentState and treat null as "no runtime yet". isForeground is
 * driven by a count of started activities through updateForeground. appScope is handed to
 * SessionManager and also runs the startup job.
 */
package ai.zalnevio.socialagent;

import android.app.Application;
import android.content.Context;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import unnamed.AgentCore;
import unnamed.AgentRuntime;
import unnamed.AgentSession;
import unnamed.AppSyncFactory;
import unnamed.CoroutineBuilders;
import unnamed.Monitoring;
import unnamed.MonitoringConfig;
import unnamed.MonitoringFactory;
import unnamed.MonitoringHolder;
import unnamed.MonitoringSetup;
import unnamed.PushTokenSync;
import unnamed.RuntimeConfigs;
import unnamed.RuntimeErrorReporter;
import unnamed.RuntimeState;
import unnamed.SessionManager;
import unnamed.StartupJob;

/**
 * 프로세스 전역 런타임, 세션 상태, 포그라운드 여부를 보관하는 Application.
 */
public final class AgentApplication extends Application {
    public static final int STABILITY = 0;

    /** 시작된 Activity 수. 0 보다 크면 포그라운드. */
    public int activeCount;

    public SessionManager sessionManager;

    public AgentRuntime runtime;

    public Monitoring monitoring;

    /** 처음 사용할 때 생성되는 동기화 객체. */
    public final Lazy sessionState;

    /** 포그라운드 여부. MainActivity 의 onStart / onStop 에서 갱신. */
    public final MutableStateFlow isForeground;

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings. The main
     * immediate dispatcher runs work right away when the caller is already on the main thread.
     */
    public final CoroutineScope appScope;

    /** 현재 에이전트 세션. 런타임 생성 전에는 null. */
    public final MutableStateFlow agentState;

    public final StateFlow readOnlyState;

    public AgentApplication() {
        // Nothing is built until the first getValue, which MainActivity.onStart makes on every
        // start.
        sessionState = LazyKt.lazy(new AppSyncFactory(this));
        isForeground = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        CompletableJob supervisor = SupervisorKt.SupervisorJob(null);
        appScope = CoroutineScopeKt.CoroutineScope(supervisor.plus(Dispatchers.getMain().getImmediate()));
        agentState = StateFlowKt.MutableStateFlow(null);
        readOnlyState = FlowKt.asStateFlow(StateFlowKt.MutableStateFlow(null));
    }

    /**
     * A counter rather than a flag, so overlapping activity transitions stay in the foreground:
     * start A gives 1, start B gives 2, stop A gives 1, and the flow is still true.
     */
    public void updateForeground(boolean started) {
        activeCount += started ? 1 : -1;
        isForeground.setValue(activeCount > 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 모니터링 백엔드는 프로세스당 한 번만 생성
        MonitoringFactory lock = MonitoringHolder.lock;
        MonitoringConfig config = new MonitoringConfig();
        Monitoring instance;
        // Check-and-create under the holder's lock, so concurrent callers end up with a single
        // instance and any later call reuses the stored one.
        synchronized (lock) {
            instance = MonitoringHolder.instance;
            if (instance == null) {
                instance = MonitoringFactory.create(config, new MonitoringSetup(15));
                MonitoringHolder.instance = instance;
            }
        }
        monitoring = instance;

        // Must run after monitoring is assigned. Otherwise the null check inside the try throws,
        // the catch swallows it, and no runtime is created.
        initRuntime();
    }

    /**
     * 에이전트 런타임을 한 번 생성해 {@link #agentState} 에 등록한다. 생성에 실패하면 아무것도 하지 않는다.
     */
    public void initRuntime() {
        // Once a session is published, repeat calls do nothing.
        if (agentState.getValue() != null) return;
        AgentRuntime agent;
        try {
            Monitoring monitoring = this.monitoring;
            if (monitoring == null) {
                Intrinsics.throwUninitializedPropertyAccessException("monitoring");
                throw null;
            }
            Context context = getApplicationContext();
            AgentRuntime base = new AgentRuntime(context);
            // The base runtime is wrapped with the default configs and an error reporter built
            // from this application and the monitoring instance.
            agent = new AgentRuntime(base, RuntimeConfigs.defaults(), new RuntimeErrorReporter(this, monitoring));
        } catch (Exception e) {
            // 런타임을 만들 수 없으면 agentState 는 null 로 남는다.
            return;
        }

        // runtime is assigned only after construction succeeds, so a failure leaves it and
        // agentState unset.
        this.runtime = agent;
        RuntimeState src = agent.state.getValue();

        AgentCore core = runtime.state.getValue().core;
        // The session pairs the runtime's current state with a token sync bound to its core. The
        // messaging service and MainActivity later reach tokenSync through agentState.
        AgentSession holder = new AgentSession(src, new PushTokenSync(this, core));
        agentState.setValue(holder);

        sessionManager = new SessionManager(
                this, runtime.state.getValue().core, appScope);

        // Launched last, after runtime, agentState and sessionManager are all set.
        CoroutineBuilders.launch(appScope, null, null, new StartupJob(this), 3);
    }
}
