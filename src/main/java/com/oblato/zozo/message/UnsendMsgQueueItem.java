/*
 * Pairs an unsent TMessage with an actionTime value for queueing.
 */
package com.oblato.zozo.message;

import com.oblato.zozo.db.entity.TMessage;

public class UnsendMsgQueueItem {
	public TMessage unsent;
	public long actionTime;
}
