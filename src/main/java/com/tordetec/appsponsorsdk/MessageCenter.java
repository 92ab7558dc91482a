/*
 * Keeps one shared instance. Receivers are matched to messages with Class.isInstance, so a
 * receiver registered for a supertype or an interface also gets its subtypes.
 */
package com.tordetec.appsponsorsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands messages from the ad activities to the receivers registered for the message's class, on
 * the sender's thread.
 */
public class MessageCenter {
	public interface IMessage {
		String getMessage();
		Object getObject();
	}

	public interface IMessageReciver {
		void onMessage(IMessage message);
	}

	private static final MessageCenter sInstance = new MessageCenter();

	/**
	 * Parallel lists: index i pairs a receiver with its class. A receiver registered twice is
	 * called twice when both classes match, and there is no way to remove one.
	 */
	private final List<IMessageReciver> mReceivers = new ArrayList<IMessageReciver>();
	private final List<Class<?>> mMessageClasses = new ArrayList<Class<?>>();

	public static MessageCenter getInstance() {
		return sInstance;
	}

	public synchronized void registerMessageReciver(IMessageReciver receiver, Class<?> messageClass) {
		mReceivers.add(receiver);
		mMessageClasses.add(messageClass);
	}

	public void sendMessage(IMessage message) {
		// Matches are copied under the lock and called after it is released, so a receiver may
		// register or send without holding it. One registered during delivery misses this message,
		// and a null message matches no class.
		List<IMessageReciver> receivers = new ArrayList<IMessageReciver>();
		synchronized (this) {
			for (int i = 0; i < mReceivers.size(); i++) {
				if (mMessageClasses.get(i).isInstance(message)) {
					receivers.add(mReceivers.get(i));
				}
			}
		}
		for (IMessageReciver receiver : receivers) {
			receiver.onMessage(message);
		}
	}
}
