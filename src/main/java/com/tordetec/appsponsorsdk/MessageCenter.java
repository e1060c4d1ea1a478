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

	public interface IMessageReciver {
		public void onMessage(IMessage message);
	}

	private static final Map<Integer, MessageCenter> sInstances = new HashMap<Integer, MessageCenter>();

	private final Map<Class<?>, List<IMessageReciver>> mRecivers = new HashMap<Class<?>, List<IMessageReciver>>();

	public static synchronized MessageCenter getInstance(int controllerId) {
		MessageCenter center = sInstances.get(controllerId);
		if (center == null) {
			center = new MessageCenter();
			sInstances.put(controllerId, center);
		}
		return center;
	}

	public synchronized void registerMessageReciver(IMessageReciver reciver, Class<?> messageClass) {
		List<IMessageReciver> recivers = mRecivers.get(messageClass);
		if (recivers == null) {
			recivers = new ArrayList<IMessageReciver>();
			mRecivers.put(messageClass, recivers);
		}
		recivers.add(reciver);
	}

	public void sendMessage(IMessage message) {
		List<IMessageReciver> recivers;
		synchronized (this) {
			List<IMessageReciver> registered = mRecivers.get(message.getClass());
			if (registered == null) {
				return;
			}
			recivers = new ArrayList<IMessageReciver>(registered);
		}
		for (IMessageReciver reciver : recivers) {
			reciver.onMessage(message);
		}
	}
}
