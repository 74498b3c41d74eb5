package kr.co.belbevo;

import android.os.Handler;
import android.os.Message;

/**
 * 가장 기본적인 AsyncTask
 * 
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class AsyncThread<Params, Progress, Result> extends Thread implements Runnable
{

	/**
	 * Indicates the current status of the task. Each status will be set only
	 * once during the lifetime of a task.
	 */
	enum Status
	{
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that {@link AsyncThread#onPostExecute} has finished.
		 */
		FINISHED,
	}

	static final int MESSAGE_POST_RESULT = 30;

	private Status status = Status.PENDING;
	private boolean isCancel = false;

	/**
	 * Created with the constructing thread's Looper, so the task has to be built on a thread that
	 * has one, usually the UI thread.
	 */
	final InternalHandler internalHandler = new InternalHandler();

	Params[] params;

	/**
	 * 최초 실행후 시작한다.
	 * 
	 * @param params
	 * @return
	 */
	public AsyncThread<Params, Progress, Result> execute(Params... params)
	{
		// A task runs only once; a second execute throws whichever state it is in.
		if (status != Status.PENDING)
		{
			switch (status)
			{
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
			}
		}

		status = Status.RUNNING;

		this.params = params;

		// onPreExecute runs on the calling thread before the worker starts.
		onPreExecute();

		start();

		return this;
	}

	/**
	 * 현재 Task의 상태를 알 수 있다.
	 * 
	 * @return
	 */
	public final Status getStatus()
	{
		return status;
	}

	/**
	 * Task가 중단되었는지를 리턴한다
	 * 
	 * @return
	 */
	public final boolean isCancelled()
	{
		return isCancel;
	}

	/**
	 * Task 를 중단시킨다.
	 * 
	 * @return
	 */
	public final boolean cancel()
	{
		// Only sets a flag: doInBackground keeps running, and the flag decides whether finish
		// calls onCancell or onPostExecute.
		isCancel = true;
		return isCancel;
	}

	/**
	 * Task 를 중단시킨다.
	 * 
	 * @param mayInterruptIfRunning
	 * @return
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		isCancel = true;
		return isCancel;
	}

	@Override
	public void run()
	{
		Result result = doInBackground(params);
		// 결과 리턴하기위해 핸들러(UI스레드)에게 결과 전송
		Message message = internalHandler.obtainMessage(MESSAGE_POST_RESULT);
		message.obj = new AsyncResult<Result>(this, result);
		internalHandler.sendMessage(message);
	}

	protected void onPreExecute()
	{

	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result)
	{
	}

	protected void onCancell()
	{
	}

	protected void onCancell(Result result)
	{
		onCancell();
	}
	
	/**
	 * 	백그라운드에서 끝난후 처리하는 메세지 핸들러
	 * @param result
	 */
	private void finish(Result result){
		if(isCancelled()){
			onCancell(result);
		}else{
			onPostExecute(result);
		}
		
		// Status becomes FINISHED only after the callback, on the handler thread.
		status = Status.FINISHED;
	}
	
	private static class InternalHandler extends Handler{
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			AsyncResult asyncResult = null;
			
			switch(msg.what){
				case MESSAGE_POST_RESULT:
					asyncResult = (AsyncResult)msg.obj;
					asyncResult.thread.finish(asyncResult.result);
					break;
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	static class AsyncResult<Result>{
		final AsyncThread thread;
		final Object result;
		public AsyncResult(AsyncThread thread, Result result) {
			this.thread = thread;
			this.result = result;
		}
	}
}
