/*
 * Enumerates message cell kinds: an invalid kind, a hint kind, then a FROMME/TOME pair for each
 * content type. Reordering or inserting constants shifts every later ordinal.
 */
package com.oblato.zozo.message;

public enum MsgCellType {
	MCT_INVALID,	// 0
	MCT_HINT,		// 1

	MCT_TEXT_FROMME,
	MCT_TEXT_TOME,
	
	MCT_VOICE_FROMME,
	MCT_VOICE_TOME,
	
	MCT_EMOTION_FROMME,
	MCT_EMOTION_TOME,
	
	MCT_PICTURE_FROMME,
	MCT_PICTURE_TOME,
	
	MCT_VIDEO_FROMME,
	MCT_VIDEO_TOME,
	
	MCT_FILE_FROMME,
	MCT_FILE_TOME,
	
	MCT_MAP_FROMME,
	MCT_MAP_TOME,
	
	MCT_NAMECARD_FROMME,
	MCT_NAMECARD_TOME,
	
	MCT_GIF_FROMME,
	MCT_GIF_TOME,

}
