/*
 * Runs a callback on a background thread once or repeatedly after a delay given in seconds. The
 * thread polls uptime, fires when the time elapsed since startTime reaches intervalMs, then resets
 * startTime and sleeps one interval. cancel stops the loop by clearing running.
 */
package e.f.view;

import android.os.SystemClock;

import app.ui.log.Logger;

import java.util.Date;

public class LoopTimer
{
    public Thread thread;
    public boolean running;
    public long lastTick;
    public long startTime;
    public long intervalMs;
    public Callback callback;
    public Object[] args;
    public boolean repeating;

    public LoopTimer(Date date, float duration, Callback callback, Object[] args, boolean repeating)
    {
        this.running = true;
        // Seconds become whole milliseconds, truncated: 0.5f gives 500 and 0.0015f gives 1.
        this.intervalMs = (long)((duration)*1000);
        this.callback = callback;
        this.args = args;
        this.repeating = repeating;
        // startTime is compared with SystemClock.uptimeMillis, so the date must carry that clock's
        // value, as create supplies.
        this.startTime = date.getTime();

        this.thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (LoopTimer.this.running)
                {
                    LoopTimer.this.lastTick = SystemClock.uptimeMillis();

                    // With interval 500 and start 1000, the first pass sees about 0 elapsed and
                    // skips, sleeps 500, then fires, so the first tick lands about one interval
                    // after creation.
                    if ((LoopTimer.this.lastTick - LoopTimer.this.startTime) >= LoopTimer.this.intervalMs)
                    {
                        try
                        {
                            LoopTimer.this.callback.onTick(LoopTimer.this, LoopTimer.this.args);
                        }
                        catch (Throwable t)
                        {
                            // A throwing callback is logged and the loop keeps running.
                            Logger.error("NSTimer::run", t);
                        }

                        if (!LoopTimer.this.repeating)
                        {
                            LoopTimer.this.cancel();
                        }
                    }

                    LoopTimer.this.startTime = LoopTimer.this.lastTick;
                    
                    try
                    {
                        // An interrupted sleep is ignored; only running ends the loop, checked
                        // after each sleep.
                        Thread.sleep(LoopTimer.this.intervalMs);
                    }
                    catch (Throwable t) { }
                }
            }
        });
        this.thread.start();
    }

    @Override
    public void finalize() throws Throwable
    {
        try { this.cancel(); } catch (Throwable t) { }

        super.finalize();
    }

    public void cancel()
    {
        this.running = false;
        this.thread = null;
        this.callback = null;
        this.args = null;
    }

    public static LoopTimer create(float duration, Callback callback, Object[] args, boolean repeating)
    {
        LoopTimer timer = new LoopTimer(new Date(SystemClock.uptimeMillis()), duration, callback, args, repeating);

        return timer;
    }

    public interface Callback
    {
        public void onTick(LoopTimer timer, Object[] args);
    }
}
