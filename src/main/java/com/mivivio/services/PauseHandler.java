package com.mivivio.services;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler that keeps the messages arriving while it is paused (e.g. while its screen is in the
 * background) and handles them once resumed.
 */
public abstract class PauseHandler extends Handler
{
	private final List<Message> messageQueue = new ArrayList<Message>();
	private boolean paused;

	public final void pause()
	{
		paused = true;
	}

	public final void resume()
	{
		paused = false;
		while (!messageQueue.isEmpty())
		{
			sendMessage(messageQueue.remove(0));
		}
	}

	/**
	 * @return true to keep a message that arrives while paused, false to drop it
	 */
	protected abstract boolean storeMessage(Message message);

	/**
	 * handles a message while not paused
	 */
	protected abstract void processMessage(Message message);

	@Override
	public final void handleMessage(Message msg)
	{
		if (!paused)
		{
			processMessage(msg);
		}
		else if (storeMessage(msg))
		{
			// the handled message is recycled afterwards: keep a copy
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			messageQueue.add(copy);
		}
	}
}
