package com.oblato.zozo.view.emoji;

/**
 * One set of emotions shown in the emotion pager: line rows of row columns per page, with the
 * spacing (dip) and cell padding (dip) of its grid, and optionally a delete key in the last cell.
 */
public class EmotionSet {

	private String name;
	private int line;
	private int row;
	private int horizontalSpacing = 0;
	private int verticalSpacing = 0;
	private int itemPadding = 0;
	private String iconUri;
	private boolean showDelBtn = false;
	private Emotion[] emotionList;

	public EmotionSet(String name, int line, int row) {
		this.name = name;
		this.line = line;
		this.row = row;
	}

	public String getName() {
		return name;
	}

	public int getLine() {
		return line;
	}

	public int getRow() {
		return row;
	}

	public int getHorizontalSpacing() {
		return horizontalSpacing;
	}

	public int getVerticalSpacing() {
		return verticalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public int getItemPadding() {
		return itemPadding;
	}

	public void setItemPadding(int itemPadding) {
		this.itemPadding = itemPadding;
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	public boolean isShowDelBtn() {
		return showDelBtn;
	}

	public void setShowDelBtn(boolean showDelBtn) {
		this.showDelBtn = showDelBtn;
	}

	public Emotion[] getEmotionList() {
		return emotionList;
	}

	public void setEmotionList(Emotion[] emotionList) {
		this.emotionList = emotionList;
	}
}
