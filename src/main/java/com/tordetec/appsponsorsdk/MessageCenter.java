package com.tordetec.appsponsorsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands messages from the ad activities to the PopupAd that started them. Each controller id has
 * its own instance, so messages of one PopupAd never reach another.
 */
public class MessageCenter {

	public interface IMessage {
		public String getMessage();
		public Object getObject();
	}

	public interface IMessageReceiver {
		public void onMessage(IMessage message);
	}

	private static final Map<Integer, MessageCenter> sInstances = new HashMap<Integer, MessageCenter>();

	private final Map<Class<?>, List<IMessageReceiver>> mReceivers = new HashMap<Class<?>, List<IMessageReceiver>>();

	public static synchronized MessageCenter getInstance(int controllerId) {
		MessageCenter center = sInstances.get(controllerId);
		if (center == null) {
			center = new MessageCenter();
			sInstances.put(controllerId, center);
		}
		return center;
	}

	public synchronized void registerMessageReceiver(IMessageReceiver receiver, Class<?> messageClass) {
		List<IMessageReceiver> receivers = mReceivers.get(messageClass);
		if (receivers == null) {
			receivers = new ArrayList<IMessageReceiver>();
			mReceivers.put(messageClass, receivers);
		}
		receivers.add(receiver);
	}

	public void sendMessage(IMessage message) {
		List<IMessageReceiver> receivers;
		synchronized (this) {
			List<IMessageReceiver> registered = mReceivers.get(message.getClass());
			if (registered == null) {
				return;
			}
			receivers = new ArrayList<IMessageReceiver>(registered);
		}
		for (IMessageReceiver receiver : receivers) {
			receiver.onMessage(message);
		}
	}
}
