package com.sohu.newsclientyouthdigest.nui;

import java.util.ArrayList;

/**
 * One group of the subscription list: its title (the pubType, or the navigation title for "my
 * subscriptions") and the Subscribe rows under it.
 */
public class AllSubscribe {

	private String type;
	private ArrayList<Subscribe> subscribes = new ArrayList<Subscribe>();

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public ArrayList<Subscribe> getSubscribes() {
		return subscribes;
	}
	public void setSubscribes(ArrayList<Subscribe> subscribes) {
		this.subscribes = subscribes;
	}
	public Subscribe getSubscribe(int index) {
		return subscribes.get(index);
	}
	public void setSubscribe(int index, Subscribe subscribe) {
		subscribes.set(index, subscribe);
	}
	public int getSubscribesSize() {
		return subscribes.size();
	}
}
