/*
 * Closes a URLConnection's input stream and, for HTTP, disconnects it, as a one-shot cancel that
 * can run on the shared single-thread executor. The cancelled flag, guarded by this object's
 * monitor, makes run act at most once. It also makes setStream close any stream handed in
 * afterwards.
 */
package app.image;

import app.access.RuntimeThreadFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StreamCloser implements Runnable {
        /**
         * One worker with a queue of 8. AbortPolicy throws RejectedExecutionException once one
         * task runs and 8 wait. The 10-second keep-alive affects no thread, since the pool never
         * grows past its single core thread.
         */
        public final static ThreadPoolExecutor sharedExecutor =
        new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(8),
                new RuntimeThreadFactory(2),
                new ThreadPoolExecutor.AbortPolicy());
        public final URLConnection connection;
    public boolean cancelled;
    public InputStream stream;

    public StreamCloser(URLConnection connection)
        {
            this.connection = connection;
        }
        public void setStream(InputStream candidate) {
            synchronized (this)
            {
                if (!cancelled)
                {
                    stream = candidate;
                    return;
                }
            }
            // Already cancelled: the late stream is closed right away.
            if (candidate != null)
            {
                try
                {
                    candidate.close();
                }
                catch (Exception ignored)
                {
                }
            }

        }
        @Override
        public void run()
        {
            InputStream active;
            synchronized (this)
            {
                if (cancelled)
                {
                    return;
                }
                cancelled = true;
                active = stream;
                stream = null;
            }
            // Closing happens outside the monitor, so a slow close does not block setStream.
            try
            {
                if (active != null) {
                    active.close();
                }
            }
            catch (Exception ignored)

            {

            }
            finally
            {
                // Disconnect runs even when there was no stream to close.
                if (connection instanceof HttpURLConnection)
                {
                    try
                    {
                        ((HttpURLConnection) connection).disconnect();
                    }
                    catch (RuntimeException ignored)
                    {
                    }
                }
            }
        }
    }
