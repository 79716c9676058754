/*
 * Runs a subclass's work on a new thread and reports its boolean outcome to a Handler as a
 * Message, with arg1 set to 0 on success and 1 on failure.
 */
package com.mivivio.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public abstract class BaseTask implements Runnable {
	protected Context context;
	protected Handler handler;

	public BaseTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		if (runInBackground()) {
			sendMessageToActivity(true);
		} else {
			sendMessageToActivity(false);
		}
	}

	public void execute() {
		Thread connectionthread = new Thread(this);
		connectionthread.start();
	}

	public abstract boolean runInBackground();

	private void sendMessageToActivity(boolean success) {
		// With a null handler the outcome is silently dropped.
		if (handler != null) {
			Message msg = new Message();
			if (success) {
				msg.arg1 = 0;
			} else {
				msg.arg1 = 1;
			}
			handler.sendMessage(msg);
		}
	}
}
