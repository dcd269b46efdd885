/*
 * Carries the frames decoded in one call; frames counts the buffers in bbList.
 */
package com.oblato.zozo.xframe;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class XFramePacket {
	public ArrayList<ByteBuffer> bbList;
	public int frames;
}
