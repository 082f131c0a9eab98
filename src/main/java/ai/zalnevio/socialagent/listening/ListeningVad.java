/*
 * Detects voice in 20 ms frames of 16-bit PCM with the native listening_vad detector, or with an
 * RMS energy threshold when the handle is 0. processFrame tracks speech times and silence and says
 * when a segment should close; close frees the native handle. Nothing here resets totalMs, so
 * after 10000 ms every call returns true.
 */
package ai.zalnevio.socialagent.listening;

public final class ListeningVad implements AutoCloseable {
    public boolean hasSpeech;
    public int silenceMs;
    public Long speechStartTime;
    public Long firstSpeechTime;
    public int totalMs;
    public final long nativeHandle;
    public final short[] pcmBuffer;

    static {
        System.loadLibrary("listening_vad");
    }

    public ListeningVad() {
        super();
        this.nativeHandle = this.create();
        this.pcmBuffer = new short[320];
    }

    private final native long create();

    private final native void destroy(long handle);

    @Override
    public final void close() {
        long handle = this.nativeHandle;
        if(handle != 0L) {
            this.destroy(handle);
        }
    }

    private final native boolean process(long handle, short[] samples);

    public final boolean processFrame(byte[] frame, long timestamp) {
        // Each frame is 320 samples of 16-bit little-endian PCM and counts as 20 ms.
        short[] buffer = this.pcmBuffer;
        float energy = 0.0f;
        for(int i = 0; i < buffer.length; ++i) {
            // Sample i comes from bytes 2i and 2i+1, so frame needs at least 640 bytes; the
            // rescale below maps -32768 to -32767 and 16384 to 16383.
            float sample = ((float)(((short)(0xFF & frame[i * 2] | frame[i * 2 + 1] << 8)))) / 32768.0f;
            this.pcmBuffer[i] = (short)(32767.0f * sample);
            energy += sample * sample;
        }
        // Without a native detector, fall back to an RMS energy threshold.
        boolean speech = this.nativeHandle == 0L ? ((float)Math.sqrt(energy / ((float)this.pcmBuffer.length))) > 0.006f : this.process(this.nativeHandle, this.pcmBuffer);
        this.totalMs += 20;
        if(speech) {
            if(this.speechStartTime == null) {
                this.speechStartTime = timestamp;
            }
            if(this.firstSpeechTime == null) {
                this.firstSpeechTime = this.speechStartTime;
            }
            this.silenceMs = 0;
            this.hasSpeech = true;
        }
        else {
            this.silenceMs += 20;
        }
        // After 1500 ms of silence the next speech gets a new start time, while firstSpeechTime
        // keeps the first.
        if(this.silenceMs >= 1500) {
            this.speechStartTime = null;
        }
        return this.totalMs >= 10000 || this.hasSpeech && this.silenceMs >= 500;
    }
}
