/*
 * Runs a foreground service that drives one listening recording at a time. onStartCommand either
 * builds a session from the signed-in app state or routes notification actions for mute, chunk
 * retry, input retry and finishing. Starting reuses the session's recording id or makes a new one,
 * posts the notification, and launches input, processing and session tasks on mainScope. Those
 * tasks and the public methods share the volatile flags, elapsedSeconds and the two signal
 * channels. Once stopped is set, the stop, mute and retry calls do nothing, and onDestroy runs
 * release work on ioScope because it has already cancelled mainScope.
 */
package ai.zalnevio.socialagent.listening;

import ai.zalnevio.socialagent.AgentApplication;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import unnamed.AppState;
import unnamed.ApplicationCallback;
import unnamed.ChannelFactory;
import unnamed.ChannelFailure;
import unnamed.ChunkFiles;
import unnamed.ChunkRetry;
import unnamed.CoroutineBuilders;
import unnamed.FinishListeningTask;
import unnamed.ForegroundCallback;
import unnamed.Gate;
import unnamed.GateDefaults;
import unnamed.InputState;
import unnamed.InputStateHolder;
import unnamed.ListeningInputTask;
import unnamed.ListeningNotification;
import unnamed.ListeningProcessingTask;
import unnamed.ListeningSession;
import unnamed.ListeningSessionTask;
import unnamed.NotificationState;
import unnamed.RecordingState;
import unnamed.ReleaseTask;
import unnamed.ServiceContainer;
import unnamed.ServiceListener;
import unnamed.SessionMuteAction;
import unnamed.SessionObserverTask;
import unnamed.SessionRecordingAction;
import unnamed.Signal;
import unnamed.SignalChannel;
import unnamed.SignedInState;

public final class ListeningService extends Service {
    public static final int DEFAULT_MODE;
    public boolean finishing;
    public volatile boolean muted;
    /**
     * Only toggleMute changes muted, under lock; muteCount goes up only on entering the muted
     * state, so mute, unmute, mute gives 2.
     */
    public volatile int muteCount;
    public ListeningNotification notificationController;
    public Job inputJob;
    public Job processingJob;
    /**
     * Only ever set to true in this class; stopRecording, toggleMute, retryInput and the start
     * paths all check it before acting.
     */
    public volatile boolean stopped;
    public volatile boolean interrupted;
    public ListeningSession session;
    /**
     * Seconds of audio so far: seeded in onStartCommand from the stored duration or the chunk
     * files, written through setElapsedSeconds, and saved by onTaskRemoved.
     */
    public volatile double elapsedSeconds;
    public final SignalChannel updateChannel;
    public final AtomicBoolean retryRequested;
    public final SignalChannel retryChannel;
    /**
     * Source ids with a ChunkRetry already queued, which lets onStartCommand drop a repeated retry
     * for the same id.
     */
    public final LinkedHashSet<String> retryingSourceIds;
    public final CoroutineScope mainScope;
    public final CoroutineScope ioScope;
    public final Gate gate;
    /**
     * Id of the recording this instance drives; the recording-id extra of each incoming intent is
     * compared with it so actions for another recording are ignored.
     */
    public String recordingId;
    public final Object lock;

    static {
        DEFAULT_MODE = 0;
    }

    public ListeningService() {
        super();
        CompletableJob rootJob = JobKt.Job(null);
        // The two scopes get separate root jobs, so cancelling mainScope in onDestroy leaves
        // ioScope free to run the ReleaseTask.
        this.mainScope = CoroutineScopeKt.CoroutineScope(rootJob.plus(Dispatchers.getMain().getImmediate()));
        this.ioScope = CoroutineScopeKt.CoroutineScope(JobKt.Job(null).plus(Dispatchers.getIO()));
        this.lock = new Object();
        this.recordingId = "";
        this.updateChannel = ChannelFactory.create(-1, 6, null);
        this.retryRequested = new AtomicBoolean(false);
        this.retryChannel = ChannelFactory.create(Integer.MAX_VALUE, 6, null);
        this.gate = new Gate(GateDefaults.value);
        this.retryingSourceIds = new LinkedHashSet<>();
    }

    /**
     * Static getters that read the fields directly, with no locking.
     */
    public static final CoroutineScope getIoScope(ListeningService service) {
        return service.ioScope;
    }

    public static final SignalChannel getRetryChannel(ListeningService service) {
        return service.retryChannel;
    }

    public static final SignalChannel getUpdateChannel(ListeningService service) {
        return service.updateChannel;
    }

    public static final boolean isMuted(ListeningService service) {
        return service.muted;
    }

    public static final void setElapsedSeconds(ListeningService service, double seconds) {
        service.elapsedSeconds = seconds;
    }

    /**
     * Ends capture and hands finishing to FinishListeningTask on mainScope, passing
     * presentRecovery through; the early return makes a repeat call do nothing.
     */
    public final void stopRecording(boolean presentRecovery) {
        if(this.stopped) {
            return;
        }
        this.finishing = true;
        // Written under the same lock that toggleMute holds while flipping muted.
        synchronized(this.lock) {
            this.stopped = true;
        }
        // Wakes whatever waits on updateChannel so the new stopped value is seen without delay.
        this.updateChannel.trySend(Signal.INSTANCE);
        ListeningNotification controller = this.notificationController;
        if(controller != null) {
            controller.finishAction = null;
            controller.markFinishing();
        }
        CoroutineBuilders.launch(this.mainScope, null, null, new FinishListeningTask(this, presentRecovery), 3);
    }

    /**
     * Asks for a new input attempt only when the session's input state belongs to this recording
     * and is not already retrying, and capture is neither muted nor stopped; otherwise the call
     * does nothing. The request is the retryRequested flag plus a signal on updateChannel.
     */
    public final void retryInput() {
        ListeningSession session = this.session;
        if(session != null) {
            InputStateHolder holder = session.inputState;
            if(holder != null) {
                InputState value = (InputState) holder.state.getValue();
                if(value != null && Intrinsics.areEqual(value.id, this.recordingId) && !value.retrying && !this.muted && !this.stopped) {
                    this.retryRequested.set(true);
                    this.updateChannel.trySend(Signal.INSTANCE);
                }
            }
        }
    }

    /**
     * Acts only while processingJob exists and capture has not stopped. After flipping muted it
     * signals updateChannel, mirrors the new state into the session with a SessionMuteAction, and
     * sets the session level to 0.
     */
    public final void toggleMute() {
        if(this.processingJob != null && !this.stopped) {
            synchronized(this.lock) {
                this.muted = !this.muted;
                if(this.muted) {
                    ++this.muteCount;
                }
            }
            this.updateChannel.trySend(Signal.INSTANCE);
            ListeningSession session = this.session;
            if(session != null) {
                boolean muted = this.muted;
                session.update(new SessionMuteAction(muted));
            }
            ListeningSession session1 = this.session;
            if(session1 != null) {
                session1.setLevel(0.0f);
                return;
            }
        }
    }

    /**
     * Returning null means the service cannot be bound and is driven only through start intents.
     */
    @Override  // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * If the service is destroyed without a prior stop while the session still shows this
     * recording as active, it reports SessionRecordingAction code 4 first; onTaskRemoved sets
     * stopped beforehand, so this report is skipped after it.
     */
    @Override  // android.app.Service
    public final void onDestroy() {
        ListeningSession session = this.session;
        if(!this.stopped) {
            String id;
            RecordingState recording;
            if(session != null && (recording = session.currentRecording()) != null) {
                id = recording.id;
            }
            else {
                id = null;
            }
            if(Intrinsics.areEqual(id, this.recordingId) && session.currentRecording().recording) {
                String currentId = this.recordingId;
                session.update(new SessionRecordingAction(currentId, 4));
            }
        }
        synchronized(this.lock) {
            this.stopped = true;
        }
        // Cancels the tasks launched on mainScope; processingJob was read before this and is
        // handed to ReleaseTask on ioScope, which this cancel leaves running.
        CoroutineScopeKt.cancel(this.mainScope, null);
        if(session != null) {
            session.setLevel(0.0f);
        }
        Job job = this.processingJob;
        CoroutineBuilders.launch(this.ioScope, null, null, new ReleaseTask(job, this), 3);
        ListeningNotification controller = this.notificationController;
        if(controller != null) {
            controller.close();
        }
        // 1 is STOP_FOREGROUND_REMOVE, which also takes the notification down.
        this.stopForeground(1);
        super.onDestroy();
    }

    /**
     * Every path returns 2, START_NOT_STICKY, so the system does not recreate the service with a
     * null intent after killing it.
     */
    @Override  // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String sourceId = null;
        String stringExtra = intent == null ? null : intent.getStringExtra("recording-id");
        boolean presentRecovery = intent != null && intent.getBooleanExtra("present-recovery", false);
        String action;
        if(intent == null) {
            action = null;
        }
        else {
            action = intent.getAction();
        }
        if(action != null) {
            switch(action) {
                // Sent by the notification intent built below; recording stops only when the extra
                // names this recording, the session still records it, and the notification is
                // shown.
                case "finish-listening-from-system": {
                    if(Intrinsics.areEqual(stringExtra, this.recordingId)) {
                        ListeningSession session = this.session;
                        if(session != null) {
                            RecordingState recording = session.currentRecording();
                            if(recording != null && !this.stopped && Intrinsics.areEqual(recording.id, this.recordingId) && recording.recording) {
                                ListeningNotification controller = this.notificationController;
                                if(controller != null && controller.isShown()) {
                                    this.stopRecording(false);
                                }
                            }
                        }
                    }
                    // When this action arrives with no capture running, the service ends at once
                    // with stopSelf(startId); the other actions below do the same.
                    if(this.processingJob == null) {
                        this.stopSelf(startId);
                    }
                    return 2;
                }
                case "mute-listening": {
                    if(this.processingJob != null) {
                        this.toggleMute();
                        return 2;
                    }
                    this.stopSelf(startId);
                    return 2;
                }
                case "retry-listening-chunk": {
                    if(intent != null) {
                        sourceId = intent.getStringExtra("source-id");
                    }
                    // A source id is queued only once, since add returns false for an id already
                    // pending; if trySend returns a ChannelFailure, the id is removed again so a
                    // later intent can retry it.
                    if(this.processingJob != null && Intrinsics.areEqual(stringExtra, this.recordingId) && !this.stopped && sourceId != null && this.retryingSourceIds.add(sourceId)
                            && this.retryChannel.trySend(new ChunkRetry(sourceId)) instanceof ChannelFailure) {
                        this.retryingSourceIds.remove(sourceId);
                    }
                    if(this.processingJob == null) {
                        this.stopSelf(startId);
                    }
                    return 2;
                }
                case "retry-listening-input": {
                    ListeningSession session = this.session;
                    InputStateHolder holder;
                    InputState value;
                    if(session != null && (holder = session.inputState) != null) {
                        value = (InputState) holder.state.getValue();
                    }
                    else {
                        value = null;
                    }
                    // Retries only when the input state for this recording reports failed;
                    // retryInput then applies its own checks.
                    if(session != null && Intrinsics.areEqual(stringExtra, this.recordingId) && Intrinsics.areEqual(value != null ? value.id : null, this.recordingId)
                            && value.failed) {
                        this.retryInput();
                    }
                    if(this.processingJob == null) {
                        this.stopSelf(startId);
                    }
                    return 2;
                }
                default: {
                    break;
                }
            }
        }
        // Only a start with neither job running builds a session; any later start goes to the
        // finish check at the end.
        if(this.processingJob == null && this.inputJob == null) {
            Application application = this.getApplication();
            AgentApplication agentApplication = (AgentApplication) application;
            AppState state = (AppState) agentApplication.agentState.getValue();
            SignedInState signedIn;
            ServiceContainer container;
            ListeningSession session;
            if(state != null && (signedIn = state.signedIn) != null && (container = signedIn.services) != null) {
                session = container.listeningSession;
            }
            else {
                session = null;
            }
            // A finish-listening start drains the existing chunks of a recording instead of
            // capturing audio.
            boolean finish = Intrinsics.areEqual(intent == null ? null : intent.getAction(), "finish-listening");
            Long revision;
            if(session != null) {
                revision = session.accountRevision();
            }
            else {
                revision = null;
            }
            RecordingState recording;
            String currentId;
            if(session != null && (recording = session.currentRecording()) != null) {
                currentId = recording.id;
            }
            else {
                currentId = null;
            }
            if(currentId == null) {
                currentId = "";
            }
            // A session starts only if all of these hold: the recording has no storage_error; any
            // recording-id extra names the current recording; a capture start carries a
            // capture-account-revision equal to the session's accountRevision, and a missing extra
            // reads -1; recovery is asked for only on a recoverable recording; a finish has a
            // recording that is unfinished or failed transcription; and a capture start has
            // RECORD_AUDIO granted (0 is PERMISSION_GRANTED).
            if(session != null && (!Intrinsics.areEqual(session.currentRecording().errorCode, "storage_error") && (stringExtra == null || stringExtra.equals(currentId)))
                    && (finish || Intrinsics.areEqual(intent != null ? Long.valueOf(intent.getLongExtra("capture-account-revision", -1L)) : null, revision))
                    && (!presentRecovery || session.currentRecording().isRecoverable())
                    && (!finish || session.currentRecording().hasRecording() && (!session.currentRecording().finished || Intrinsics.areEqual(session.currentRecording().errorCode, "transcription_failed")))
                    && (finish || this.checkSelfPermission("android.permission.RECORD_AUDIO") == 0)) {
                this.session = session;
                String id;
                // Resumes the session's existing recording id, or makes a fresh UUID for a new
                // recording.
                if(session.currentRecording().hasRecording()) {
                    id = session.currentRecording().id;
                }
                else {
                    id = UUID.randomUUID().toString();
                }
                this.recordingId = id;
                // The data URI carries the id, so under Intent.filterEquals this intent differs
                // from those built for other recordings.
                Intent finishIntent = new Intent(this, ListeningService.class).setAction("finish-listening-from-system")
                        .setData(Uri.fromParts("northwind-listening", id, null)).putExtra("recording-id", id);
                ListeningNotification controller = new ListeningNotification(this, id, new ApplicationCallback(agentApplication), finishIntent, new ServiceListener(this), new ForegroundCallback(this));
                this.notificationController = controller;
                // Data sync type while finishing, microphone type while recording.
                int foregroundType = finish && Build.VERSION.SDK_INT >= 29 ? 1 : !finish && Build.VERSION.SDK_INT >= 30 ? 128 : 0;
                // Example: finishing on API 29 passes 1, while recording on API 29 passes 0, since
                // the microphone type is used only from API 30.
                ServiceCompat.startForeground(this, ListeningNotification.ID, controller.build(new NotificationState(false, false, false), 0.0, !finish), foregroundType);
                CoroutineBuilders.launch(this.mainScope, null, null, new SessionObserverTask(session, agentApplication, this, id, controller), 3);
                double startSeconds;
                // Elapsed time starts from the stored duration when resuming, else 0; the
                // processing task gets startSeconds even when the chunk scan below raises
                // elapsedSeconds.
                if(session.currentRecording().hasRecording()) {
                    startSeconds = session.currentRecording().durationSeconds;
                }
                else {
                    startSeconds = 0.0;
                }
                this.elapsedSeconds = startSeconds;
                // Chunks for this recording live in filesDir/listening/<id>, and mkdirs leaves an
                // existing folder as it is.
                File file = new File(this.getFilesDir(), "listening/".concat(id));
                file.mkdirs();
                if(finish) {
                    // Chunks are 16-bit mono PCM at 16 kHz, i.e. 32000 bytes per second.
                    Iterator iterator = ChunkFiles.list(file).iterator();
                    Double latestEnd;
                    if(!iterator.hasNext()) {
                        latestEnd = null;
                    }
                    else {
                        File first = (File) iterator.next();
                        double firstStart = ChunkFiles.startSeconds(first, 0.0);
                        // A chunk ends at its start plus bytes / 32000; for example, a chunk
                        // starting at 10.0 s with 64000 bytes ends at 12.0 s, and the latest end
                        // over all chunks is kept.
                        double end = first.length() / 32000.0 + firstStart;
                        while(iterator.hasNext()) {
                            File chunk = (File) iterator.next();
                            double chunkStart = ChunkFiles.startSeconds(chunk, 0.0);
                            end = Math.max(end, chunk.length() / 32000.0 + chunkStart);
                        }
                        latestEnd = end;
                    }
                    // An empty folder gives null, so the stored duration stands; otherwise the
                    // larger wins, so a stored 11.5 s and a latest chunk end of 12.0 s give 12.0.
                    this.elapsedSeconds = Math.max(startSeconds, latestEnd != null ? latestEnd.doubleValue() : 0.0);
                }
                this.inputJob = CoroutineBuilders.launch(this.mainScope, null, null, new ListeningInputTask(session, id, file, this, finish), 3);
                // Runs on the IO dispatcher but is launched from mainScope; it gets the previous
                // recording id currentId, the account revision and the folder.
                this.processingJob = CoroutineBuilders.launch(this.mainScope, Dispatchers.getIO(), null, new ListeningProcessingTask(this, finish, session, id, file, startSeconds), 2);
                // Session task mode 0 runs for every start, and mode 1 only for a capture start,
                // because a finish start stops recording right away.
                CoroutineBuilders.launch(this.mainScope, null, null, new ListeningSessionTask(session, this, id, 0), 3);
                if(finish) {
                    // A finish start stops at once after its tasks launch, passing presentRecovery
                    // so the finish task can act on it.
                    this.stopRecording(presentRecovery);
                    return 2;
                }
                CoroutineBuilders.launch(this.mainScope, null, null, new ListeningSessionTask(session, this, id, 1), 3);
                return 2;
            }
            // Any failed start condition ends the service without posting a notification.
            this.stopSelf();
            return 2;
        }
        // While capture is already running, only finish-listening acts here, and only without
        // presentRecovery and with no id or this recording's id; any other start does nothing.
        if(Intrinsics.areEqual(intent == null ? null : intent.getAction(), "finish-listening") && !presentRecovery
                && (stringExtra == null || Intrinsics.areEqual(this.recordingId, stringExtra))) {
            this.stopRecording(false);
        }
        return 2;
    }

    @Override  // android.app.Service
    public final void onTaskRemoved(Intent intent) {
        ListeningSession session = this.session;
        if(!this.stopped) {
            String id;
            RecordingState recording;
            if(session != null && (recording = session.currentRecording()) != null) {
                id = recording.id;
            }
            else {
                id = null;
            }
            if(Intrinsics.areEqual(id, this.recordingId) && session.currentRecording().recording) {
                synchronized(this.lock) {
                    this.stopped = true;
                }
                session.saveProgress(this.recordingId, this.elapsedSeconds);
                String currentId = this.recordingId;
                session.update(new SessionRecordingAction(currentId, 6));
                Job job = this.processingJob;
                if(job != null) {
                    job.cancel(null);
                }
                this.stopSelf();
            }
        }
        super.onTaskRemoved(intent);
    }
}
