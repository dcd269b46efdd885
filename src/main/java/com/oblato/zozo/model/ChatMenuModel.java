/*
 * Holds an imgID, a title and an idx for one chat menu entry; createInstance just forwards to the
 * three-argument constructor.
 */
package com.oblato.zozo.model;

public class ChatMenuModel {
	public int imgID;
	public String title;
	public int idx;
	
	public static  ChatMenuModel createInstance(int imgID,String title,int idx) {
		return new ChatMenuModel(imgID, title,idx);
	}
	public ChatMenuModel() {
		super();
	}
	public ChatMenuModel(int imgID, String title,int idx) {
		super();
		this.imgID = imgID;
		this.title = title;
		this.idx=idx;
	}
	
	
}
