/*
 * Keeps one process-wide instance holding the task list and balance figures. getShifuV and
 * getUserMe create their objects on the first call and return the same ones afterwards. The public
 * constructor still allows separate instances.
 */
package com.oblato.zozo.model;

import java.util.ArrayList;
import java.util.List;

public class ShifuMe {
	private static ShifuMe inst = new ShifuMe();
	public static ShifuMe instance() {return inst;}
	public List<Shifu> dataSource;
	public double usable; //金额
	public double frozen;
	public double taskfrozen;
	private ShifuV shifuV = null;
	private ShifuUser me = null;
	public boolean bsetpwd;
	
	public ShifuMe() {
		dataSource = new ArrayList<Shifu>();
		shifuV = null;
		me = null;
		bsetpwd = false;
	}
	
	public ShifuV getShifuV() {
		if (shifuV == null) {
			shifuV = new ShifuV();
		}
		return shifuV;
	}
	
	public ShifuUser getUserMe() {
		if (me == null) {
			me = new ShifuUser();
		}
		return me;
	}
}
