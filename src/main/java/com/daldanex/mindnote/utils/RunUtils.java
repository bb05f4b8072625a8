/*
 * runNoStrict starts the runnable on a new thread and blocks until it ends, so the work runs off
 * the calling thread while the caller still waits for it. An interrupt while waiting is rethrown
 * unchecked. Promise runs a body on a new thread and posts either its result to the then callback
 * or its exception to the Catch callback, back on the thread that created it. Starting is itself
 * posted, so then and Catch chained onto the constructor call are set before the body runs.
 * Without a callback, the matching outcome is dropped.
 */
package com.daldanex.mindnote.utils;

import android.os.Handler;
import android.util.AndroidRuntimeException;

public class RunUtils {

    public static void runNoStrict(Runnable runnable){
        Thread thread = new Thread(runnable);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AndroidRuntimeException(e);
        }
    }

    public static class Promise<R>{
        private Handler handler;
        private PromiseBody<R> body;
        private PromiseResult<R> result;
        private PromiseCatch errHandler;


        public Promise(PromiseBody body){
            // A Handler created with no arguments binds to the current thread's Looper. That
            // thread therefore needs one, and every callback later runs on it.
            handler = new Handler();
            this.body = body;
            handler.post(this::doPromise);
        }
        private void doPromise(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        R r  = body.run();
                        // result and errHandler are read when the body finishes. Callbacks set
                        // after that point are not called.
                        if(result!=null){
                            handler.post(()-> result.run(r));
                        }
                    } catch (Exception e) {
                        if(errHandler!=null){
                            handler.post(()-> errHandler.run(e));
                        }
                    }
                }
            }).start();
        }

        public Promise then(PromiseResult<R> result){
            this.result = result;
            return this;
        }

        public Promise Catch(PromiseCatch handler){
            this.errHandler = handler;
            return this;
        }


        @FunctionalInterface
        public interface PromiseBody<T>{
            T run() throws Exception;
        }
        @FunctionalInterface
        public interface PromiseResult<T>{
            void run(T data);
        }


        @FunctionalInterface
        public interface PromiseCatch{
            void run(Exception ex);
        }
    }
}
