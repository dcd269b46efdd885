/*
 * Caches smart-match messages for the logged-in user as a list of raw JSON entries, newest first.
 * A lookup map is keyed by kind prefix and id, a blacklist map sits beside it, and a typed list of
 * HomePost wrappers is rebuilt from the JSON. appendData merges a received batch: it skips
 * blacklisted keys, moves repeated keys to the front, and trims the list to 100 entries. Every
 * change writes the whole state to a per-user file with saveToDisk and at once re-imports it with
 * fromSaveDict, so dataSource mirrors what was written. The blacklist lives in its own file, and
 * MsgMgr is notified after changes.
 */
package com.oblato.zozo.model.Home;

import android.util.Log;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.model.Login;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief M类，作为智能匹配消息本地缓存，基本以字典方式操作，对内使用字典数据，对外使用列表数据。
 */
public class SmartMatchBuf {
	public static final String SMARTMATCHBUFDATASAVEPATH = "smbuf_";//智能匹配存档根
	public static final String SMARTMATCHFILTERSAVEPATH = "smflt_";//智能匹配黑名单存档根（人p.[globalkey],公司e.[comid]）
	public static final String SMRECORD_UNREAD = "unread";//智能匹配消息新条目 标签
	
	//保留100条数据，超过删除，先进先出
	private static final int SMMAXRECORDS = 100;//智能匹配消息记录最大保留数目
	
	/**
	 * Last batch id seen; appendData compares the incoming id with it to decide whether enterprise
	 * and goods entries are processed.
	 */
	public int lastid = 0;
	/**
	 * Count of entries added since the last clearUnread; it is saved with the entries and restored
	 * by fromSaveDict.
	 */
	public int unread = 0;
	/**
	 * Typed view rebuilt by fromSaveDict from the saved JSON list, in the same order.
	 */
	public List<HomePost> dataSource = new ArrayList<HomePost>();//消息数据存放源头
	/**
	 * Blacklist keyed like dupCheckDict ("p." or "e." plus id), with the raw id as value; it is
	 * written whole to pathFilter on each new key.
	 */
	public Map<String,Long> filterDict = new HashMap<String,Long>();
	/**
	 * Raw JSON entries, newest at the front, written under "pipei". They are the same instances
	 * held as values in dupCheckDict, so remove(o) finds them by identity.
	 */
	public LinkedList<Object> dictdataSource = new LinkedList<Object>();
	/**
	 * Maps "e."+comid, "p."+globalkey or "g."+goods id to the entry's JSONObject, keeping at most
	 * one entry per key.
	 */
	public Map<String,Object> dupCheckDict = new HashMap<String,Object>();
	
	/**
	 * Both paths are fixed when the object is built from the current login's globalkey, so each
	 * user gets separate files and a login must exist before construction.
	 */
	public String pathSave =  ZozoApp.getInstance().getCacheDataPath() + SMARTMATCHBUFDATASAVEPATH + Login.instance().globalkey;
	public String pathFilter =  ZozoApp.getInstance().getCacheDataPath() + SMARTMATCHFILTERSAVEPATH + Login.instance().globalkey;
	
	//存盘
	public void saveToDisk(JSONObject jo) {
		// A null object writes nothing; otherwise the file is overwritten in full, and I/O errors
		// are only printed.
		if (jo != null) {
			File file = new File(pathSave);
			try {
				String svdatstr = jo.toString();
				FileOutputStream fileout = new FileOutputStream(file); 
				PrintStream outStream = new PrintStream(fileout);
				outStream.print(svdatstr);
				outStream.close();
				fileout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	//从盘载入
	public void loadFromDisk() {
		File file = new File(pathSave);
		// With no file nothing is loaded and the in-memory state is left as is.
		if (file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				InputStreamReader ir = new InputStreamReader(is);
				BufferedReader read = new BufferedReader(ir);
				String line = "";
				String linestr = "";
				try {
					while((line = read.readLine())!= null){
						// Lines are joined without separators, which is enough for the single-line
						// text written by saveToDisk.
						linestr += line;
					}
				} finally {
					read.close();
					ir.close();
					is.close();
				}
				// A read or parse failure is caught below before fromSaveDict runs, so the
				// previous state stays.
				JSONObject jo = new JSONObject(linestr);
				fromSaveDict(jo);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//存盘
	public void saveFilterToDisk(JSONObject jo) {
		if (jo != null) {
			File file = new File(pathFilter);
			try {
				String svdatstr = jo.toString();
				FileOutputStream fileout = new FileOutputStream(file); 
				PrintStream outStream = new PrintStream(fileout);
				outStream.print(svdatstr);
				outStream.close();
				fileout.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
	}
	
	//从盘载入
	public void loadFilterFromDisk() {
		File file = new File(pathFilter);
		if (file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				InputStreamReader ir = new InputStreamReader(is);
				BufferedReader read = new BufferedReader(ir);
				String line = "";
				String linestr = "";
				try {
					while((line = read.readLine())!= null){
						linestr += line;
					}
				} finally {
					read.close();
					ir.close();
					is.close();
				}
				JSONObject jo = new JSONObject(linestr);
				// The map is cleared only after the file has been read and parsed, so a failed
				// read keeps the current blacklist.
				filterDict.clear();
				Iterator<String> it = jo.keys();
				while (it.hasNext()) {
					String key = String.valueOf(it.next());
					long v = jo.optLong(key);
					// Only positive ids are kept, so a key saved with value 0, for example by
					// blacklistPerson(0), is dropped on reload.
					if (v > 0) {
						filterDict.put(key, v);
						Log.d("[ZOZO]", "FILTER DICT k:" + key + " v:" + v);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	//从存盘字典数据导入
	public void fromSaveDict(JSONObject saveDict) {
		if (saveDict != null) {
			// All three structures are rebuilt together from "pipei" so they stay in step; an
			// entry whose type is not 1, 2 or 3 is left out of all of them.
			dataSource.clear();
			dupCheckDict.clear();
			dictdataSource.clear();
			JSONArray array = saveDict.optJSONArray("pipei");
			if ((array != null) && (array.length() > 0)) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jo = array.optJSONObject(i);
					if (jo != null) {
						HomePost hp = new HomePost();
						// Type maps to hptype as follows: 1 (enterprise) gives 3, 2 (person) gives
						// 2, and 3 (goods) gives 4.
						int type = jo.optInt("type");
						if (type == 1) {//企业消息
							NearbyEnt ne = new NearbyEnt();
							ne.fromJson(jo);
							hp.pdata = ne;
							hp.hptype = 3;
							dataSource.add(hp);
							// The same jo instance goes into both dupCheckDict and dictdataSource,
							// so a later removal by value hits the listed entry.
							dupCheckDict.put("e." + ne.comid, jo);
							dictdataSource.add(jo);
						} else if (type == 2) {//个人消息
							NearbyPerson np = new NearbyPerson();
							np.fromJson(jo);
							hp.pdata = np;
							hp.hptype = 2;
							dataSource.add(hp);
							dupCheckDict.put("p." + np.globalkey, jo);
							dictdataSource.add(jo);
						} else if (type == 3) {//物品消息
							GoodsPost gp = new GoodsPost();
							gp.fromJson(jo);
							hp.pdata = gp;
							hp.hptype = 4;
							dataSource.add(hp);
							dupCheckDict.put("g." + gp.gid, jo);
							dictdataSource.add(jo);
						}
					}
					
				}
			}
			// A missing key yields 0 for both lastid and unread.
			lastid = saveDict.optInt("lastid");
			unread = saveDict.optInt("unread");
		}
	}
	
	//从接收数据中更新数据
	public void appendData(JSONObject recvdic) {
		if (recvdic != null) {
			//比较ID是否有更新
			boolean idsame = false;
			int lid = recvdic.optInt("lastid");
			// An unchanged lastid skips enterprise and goods entries below, but person entries are
			// still merged.
			if (lid == lastid) {
				idsame = true;
			} else {
				lastid = lid;
			}
			JSONArray array = recvdic.optJSONArray("pipei");
			if ((array != null) && (array.length() > 0)) {
				int newnum = 0;
				boolean needsv = false;
				Log.i("[ZOZO]", "解析智能匹配-->idsame:" + idsame + "data size:" + array.length());
				Log.i("[ZOZO]", "解析智能匹配-->" + array.toString());
				for (int i = 0; i <array.length(); i++) {
					JSONObject jo = array.optJSONObject(i);
					if (jo != null) {
						
						int type = jo.optInt("type");
						
						if (type == 1) {//企业类型
							if (!idsame) {
								long comid = jo.optLong("comid");
								String ek = "e." + comid;
								if (!filterDict.containsKey(ek)) {
									// An existing entry with this key is removed and the new JSON
									// is put at the front, so a repeat moves to the top instead of
									// being listed twice.
									Object o  = dupCheckDict.get(ek);
									if (o != null) {
										dictdataSource.remove(o);
										dictdataSource.addFirst(jo);
										dupCheckDict.remove(ek);
										dupCheckDict.put(ek, jo);
									} else {
										dictdataSource.addFirst(jo);
										dupCheckDict.put(ek, jo);
									}
									// Enterprise and goods entries add to unread even when they
									// replace an existing one.
									newnum++;
									needsv = true;
								}	
							}
						} else if (type == 2) {//个人类型
							long globalkey = jo.optLong("globalkey");
							String pk = "p." + globalkey;
							if (!filterDict.containsKey(pk)) {
								Object o  = dupCheckDict.get(pk);
								if (o != null) {
									dictdataSource.remove(o);
									dictdataSource.addFirst(jo);
									dupCheckDict.remove(pk);
									dupCheckDict.put(pk, jo);
								} else {
									dictdataSource.addFirst(jo);
									dupCheckDict.put(pk,jo);
									// A person already cached moves to the front without raising
									// unread; only a first-time person counts.
									newnum++;
								}
								needsv = true;
							}	
						} else if (type == 3) {//物品类型
							if (!idsame) {
								int gid = jo.optInt("sjid");
								String gk = "g." + gid;
								if (!filterDict.containsKey(gk)) {
									Object o  = dupCheckDict.get(gk);
									if (o != null) {
										dictdataSource.remove(o);
										dictdataSource.addFirst(jo);
										dupCheckDict.remove(gk);
										dupCheckDict.put(gk, jo);
									} else {
										dictdataSource.addFirst(jo);
										dupCheckDict.put(gk, jo);
									}
									newnum++;
									needsv = true;
								}	
							}
						}
					}
				}
				// When every entry was filtered or skipped, nothing is saved or announced, and a
				// changed lastid stays only in memory.
				if (needsv) {
					unread += newnum;
					// New entries go to the front, so removing from the end drops the oldest: 103
					// entries give ndel 3 and three removeLast calls, leaving 100.
					if (dictdataSource.size() > SMMAXRECORDS) {
						//更多于100条，删除多于部分,先进先出
						int ndel = dictdataSource.size() - SMMAXRECORDS;
						for (; ndel > 0; ndel--) {
							dictdataSource.removeLast();
						}
						Log.d("[ZOZO]", "智能匹配数据超过 " + SMMAXRECORDS + " 条，删除多余。");
					}
					// The array is built from the list before fromSaveDict clears and refills it
					// from that same saved object.
					JSONArray ja = new JSONArray(dictdataSource);
					JSONObject saveDict = new JSONObject();
					try {
						saveDict.put("pipei", ja);
						saveDict.put("lastid", lastid);
						saveDict.put("unread", unread);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					saveToDisk(saveDict);
					fromSaveDict(saveDict);
					//通知更新缓存
					MsgMgr.instance(null).doUpdateSmartMatch();
				}
			}
		
		}
	}
	
	//清空新提醒记录
	public void clearUnread() {
		// Does nothing when unread is already zero; otherwise it saves, reloads and sends both the
		// home-data and the smart-match updates.
		if (unread != 0) {
			unread = 0;
			JSONArray ja = new JSONArray(dictdataSource);
			JSONObject saveDict = new JSONObject();
			try {
				saveDict.put("pipei", ja);
				saveDict.put("lastid", lastid);
				saveDict.put("unread", unread);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			saveToDisk(saveDict);
			fromSaveDict(saveDict);
			//通知更新缓存
			MsgMgr.instance(null).callUpdateHomeData();
			MsgMgr.instance(null).doUpdateSmartMatch();
		}
	}
	
	//加入黑名单
	public void blacklistPerson(long gk) {
		String pk = "p." + gk;
		// The filter file is rewritten only when the key is new, but a cached entry is removed
		// either way, and later appendData batches skip this key.
		if (!filterDict.containsKey(pk)) {
			filterDict.put(pk, gk);
			JSONObject jf = new JSONObject(filterDict);
			saveFilterToDisk(jf);
		}
		//去除数据
		Object o  = dupCheckDict.get(pk);
		// With no cached entry nothing is saved; otherwise the removal is saved and reloaded
		// before the home view is asked to refresh.
		if (o != null) {
			dupCheckDict.remove(pk);
			dictdataSource.remove(o);
			JSONArray ja = new JSONArray(dictdataSource);
			JSONObject saveDict = new JSONObject();
			try {
				saveDict.put("pipei", ja);
				saveDict.put("lastid", lastid);
				saveDict.put("unread", unread);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			saveToDisk(saveDict);
			fromSaveDict(saveDict);
			//通知更新缓存
			MsgMgr.instance(null).callUpdateHomeData();	
		}
	}
	
	//加入黑名单
	public void blacklistEnt(long comid) {
		String ek = "e." + comid;
		// Same steps as blacklistPerson, using the "e." key.
		if (!filterDict.containsKey(ek)) {
			filterDict.put(ek, comid);
			JSONObject jf = new JSONObject(filterDict);
			saveFilterToDisk(jf);
		}
		//去除数据
		Object o  = dupCheckDict.get(ek);
		if (o != null) {
			dupCheckDict.remove(ek);
			dictdataSource.remove(o);
			JSONArray ja = new JSONArray(dictdataSource);
			JSONObject saveDict = new JSONObject();
			try {
				saveDict.put("pipei", ja);
				saveDict.put("lastid", lastid);
				saveDict.put("unread", unread);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			saveToDisk(saveDict);
			fromSaveDict(saveDict);
			//通知更新缓存
			MsgMgr.instance(null).callUpdateHomeData();	
		}
	}
	
	//去除企业匹配数据
	public void removeAEntData(long comid) {
		// Removes the cached enterprise entry without blacklisting it, so a later batch can add it
		// back.
		String ek = "e." + comid;
		Object o  = dupCheckDict.get(ek);
		if (o != null) {
			dupCheckDict.remove(ek);
			dictdataSource.remove(o);
			JSONArray ja = new JSONArray(dictdataSource);
			JSONObject saveDict = new JSONObject();
			try {
				saveDict.put("pipei", ja);
				saveDict.put("lastid", lastid);
				saveDict.put("unread", unread);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			saveToDisk(saveDict);
			fromSaveDict(saveDict);
			//通知更新缓存
			MsgMgr.instance(null).callUpdateHomeData();
		}
	}
	
	//去除物品匹配数据
	public void removeAGoods(int gid) {
		// Removes the cached goods entry without blacklisting it; an unknown key changes nothing.
		String gk = "g." + gid;
		Object o  = dupCheckDict.get(gk);
		if (o != null) {
			dupCheckDict.remove(gk);
			dictdataSource.remove(o);
			JSONArray ja = new JSONArray(dictdataSource);
			JSONObject saveDict = new JSONObject();
			try {
				saveDict.put("pipei", ja);
				saveDict.put("lastid", lastid);
				saveDict.put("unread", unread);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			saveToDisk(saveDict);
			fromSaveDict(saveDict);
			//通知更新缓存
			MsgMgr.instance(null).callUpdateHomeData();
		}
	}
	
	/**
	 * State starts empty; loadFromDisk and loadFilterFromDisk fill it from the files.
	 */
	public SmartMatchBuf() {
		
	}
}
