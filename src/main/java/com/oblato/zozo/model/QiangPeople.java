/*
 * Holds one applicant's profile and rating counters for a listing, as plain getters and setters
 * with no checks. Being Serializable, a whole object can be put into an Intent extra or a Bundle.
 */
package com.oblato.zozo.model;

/* 抢单人: one worker who applied for a shifu order */
public class QiangPeople implements java.io.Serializable {

	/**
	 * Starts at 0 rather than null, so getGlobalkey never returns null unless a subclass changes
	 * it.
	 */
	private Long globalkey = 0L;
	private String name;
	private String avatar;
	private int level;
	private int experience;
	private int completenum;
	private int haoping;
	private int zhongping;
	private int chaping;
	private int tid;
	/**
	 * Stored as given; the unit is set by whoever fills it.
	 */
	private long time;

	public QiangPeople() {

	}

	public Long getGlobalkey() {
		return globalkey;
	}

	/**
	 * Takes an int and widens it to Long, so any key beyond the int range can't be stored through
	 * this setter.
	 */
	public void setGlobalkey(int globalkey) {
		this.globalkey = (long) globalkey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getExperience() {
		return experience;
	}

	public void setExperience(int experience) {
		this.experience = experience;
	}

	public int getCompletenum() {
		return completenum;
	}

	public void setCompletenum(int completenum) {
		this.completenum = completenum;
	}

	public int getHaoping() {
		return haoping;
	}

	public void setHaoping(int haoping) {
		this.haoping = haoping;
	}

	public int getZhongping() {
		return zhongping;
	}

	public void setZhongping(int zhongping) {
		this.zhongping = zhongping;
	}

	public int getChaping() {
		return chaping;
	}

	public void setChaping(int chaping) {
		this.chaping = chaping;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
