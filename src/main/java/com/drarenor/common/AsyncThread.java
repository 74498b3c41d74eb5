/*
 * Runs one background job on its own thread and hands the result back through an Android Handler,
 * like AsyncTask. execute moves the task from PENDING to RUNNING, calls onPreExecute on the
 * calling thread and starts the thread. run calls doInBackground and posts the result, wrapped in
 * an AsyncResult, to internalHandler. On the handler's thread, finish calls onCancell or
 * onPostExecute depending on the cancel flag, then marks the task FINISHED. An instance can be
 * executed only once.
 */
package com.drarenor.common;

import android.os.Handler;
import android.os.Message;

abstract public class AsyncThread<Params, Progress, Result> extends Thread implements Runnable {
	
	protected void onPreExecute() {
		
	}

	abstract protected Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {

	}

	protected void onCancell() {

	}

	/**
	 * By default this passes to the no-argument onCancell, so a subclass may override either form.
	 */
	protected void onCancell(Result result) {
		onCancell();
	}

	
	enum Status { PENDING, RUNNING, FINISHED }
	private Status status = Status.PENDING;
    private boolean isCancel = false;
    Params[] params;
    
    /**
     * A second call throws IllegalStateException: the task stays RUNNING until finish delivers the
     * result, and is FINISHED after that.
     */
    public AsyncThread<Params, Progress, Result> execute(Params... params) {
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }
        status = Status.RUNNING;
        this.params = params;
        onPreExecute();
        start();
        return this;
    }
    
    public final Status getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return isCancel;
    }

    /**
     * This only sets a flag; doInBackground still runs to the end. The flag only makes finish call
     * onCancell instead of onPostExecute.
     */
    public final boolean cancel() {
    	isCancel = true;
        return isCancel;
    }
    
    public final boolean cancel(boolean canceFlag) {
    	isCancel = true;
        return isCancel;
    }

    static final int MESSAGE_POST_RESULT = 0x1e;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * object, so that thread runs finish and the callbacks. That thread must have a Looper.
     */
    final InternalHandler internalHandler = new InternalHandler();
    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            AsyncResult result = null;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result = (AsyncResult) msg.obj;
                    result.thread.finish(result.result);
                    break;
            }
        }
    }
    
    @Override
    public void run() {
        Result result = doInBackground(params);
        Message message = internalHandler.obtainMessage(MESSAGE_POST_RESULT);
        message.obj = new AsyncResult(this, result);
        internalHandler.sendMessage(message);
    }
    
    final private void finish(Result result) {
        if (isCancelled()) {
        	onCancell(result);
        } else {
        	onPostExecute(result);
        }
        status = Status.FINISHED;
    }
    
    static class AsyncResult {
        final AsyncThread thread;
        final Object result;
        public AsyncResult(AsyncThread thread, Object result) {
            this.thread = thread;
            this.result = result;
        }
    }

}
