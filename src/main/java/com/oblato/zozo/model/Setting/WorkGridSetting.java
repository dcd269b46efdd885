/*
 * Persists the user's ordered list of work-grid entries and holds the fixed catalogue they come
 * from. WGIDEFAULTS lists every known type with its image and title, while INITIAL_WGIDEFAULTS is
 * the three-entry starting layout that initDefault copies in. fromJson rebuilds gridList from
 * saved records, refreshes their image and title ids from the catalogue and sorts them by idx.
 * checkDataValid then rejects any type outside 1 to 13, which sends loadFromFile to the base
 * failure path and resets the list to the initial layout. dataChanged replaces the list in memory
 * and does not save.
 */
package com.oblato.zozo.model.Setting;

import com.oblato.zozo.R;
import com.oblato.zozo.model.Home.WorkGridItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkGridSetting extends BaseSetting
{
    /**
     * Exclusive upper bound for checkDataValid: only types 1 through 13 pass. A new type constant
     * at 14 or above would fail validation unless this is raised.
     */
    public static final int WGITYPE_MAX = 14;
    
    public static final int WGITYPE_SMARTMATCH      = 1;
    public static final int WGITYPE_KUCUN           = 2;
    public static final int WGITYPE_GOODSCHECK      = 3;
    public static final int WGITYPE_KAOQIN          = 4;
    public static final int WGITYPE_REPORT          = 5;
    
    public static final int WGITYPE_MEETING         = 6;
    public static final int WGITYPE_LDXX            = 7;
    public static final int WGITYPE_VOTE            = 8;
    public static final int WGITYPE_CHECKIN         = 9;
    public static final int WGITYPE_COMACCOUNT      = 10;
    
    public static final int WGITYPE_NEARBYCOM       = 11;
    
    public static final int WGITYPE_GOODS           = 12;
        
    public static final int WGITYPE_SHIFU           = 13;
    
    /**
     * Each of the 13 types from 1 to 13 appears once, so the lookup in fromJson finds a match for
     * every type that checkDataValid accepts.
     */
    public static final WorkGridItem[] WGIDEFAULTS =
    {
        // 代表简称和图片的ResID 以及 type
        WorkGridItem.fromValue(R.drawable.work_smartmatch,      R.string.workgrid_smartmatch,       WGITYPE_SMARTMATCH,     0),
        WorkGridItem.fromValue(R.drawable.work_comaccount,      R.string.workgrid_comaccount,       WGITYPE_COMACCOUNT,     1),
        WorkGridItem.fromValue(R.drawable.work_kucun,           R.string.workgrid_kucun,            WGITYPE_KUCUN,          2),
        WorkGridItem.fromValue(R.drawable.work_shifu,           R.string.workgrid_shifu,            WGITYPE_SHIFU,          3),
        WorkGridItem.fromValue(R.drawable.work_goodscheck,      R.string.workgrid_goodscheck,       WGITYPE_GOODSCHECK,     4),
        WorkGridItem.fromValue(R.drawable.work_kaoqin,          R.string.workgrid_kaoqin,           WGITYPE_KAOQIN,         5),
        WorkGridItem.fromValue(R.drawable.work_report,          R.string.workgrid_report,           WGITYPE_REPORT,         6),
        WorkGridItem.fromValue(R.drawable.work_meeting,         R.string.workgrid_meeting,          WGITYPE_MEETING,        7),
        WorkGridItem.fromValue(R.drawable.work_ldxx,            R.string.workgrid_ldxx,             WGITYPE_LDXX,           8),
        WorkGridItem.fromValue(R.drawable.work_vote,            R.string.workgrid_vote,             WGITYPE_VOTE,           9),
        WorkGridItem.fromValue(R.drawable.work_checkin,         R.string.workgrid_checkin,          WGITYPE_CHECKIN,        10),
        WorkGridItem.fromValue(R.drawable.work_nearbycom,       R.string.workgrid_nearbycom,        WGITYPE_NEARBYCOM,      11),
        WorkGridItem.fromValue(R.drawable.work_goods,           R.string.workgrid_goods,            WGITYPE_GOODS,          12),
    };
    
    /**
     * initDefault adds these same objects to gridList, so changing a field on a list entry after a
     * reset also changes the element in this array.
     */
    public static final WorkGridItem[] INITIAL_WGIDEFAULTS =
    {
        // 代表简称和图片的ResID 以及 type
        WorkGridItem.fromValue(R.drawable.work_shifu,           R.string.workgrid_shifu,            WGITYPE_SHIFU,          0),
        WorkGridItem.fromValue(R.drawable.work_smartmatch,      R.string.workgrid_smartmatch,       WGITYPE_SMARTMATCH,     1),
        WorkGridItem.fromValue(R.drawable.work_kaoqin,          R.string.workgrid_kaoqin,           WGITYPE_KAOQIN,         2),
    };

        
    public List<WorkGridItem> gridList;
    
    public WorkGridSetting()
    {
        super();
        
        // Unlike the other settings classes, the constructor does not call initDefault. gridList
        // stays empty until a load fills it or falls back to the defaults, and a file whose data
        // array is empty leaves it empty.
        gridList = new ArrayList<WorkGridItem>();
    }
    
    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException
    {
        if (jsonObject != null)
        {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0)
            {
                // fromJson expects an empty gridList: records are appended, so loading twice into
                // one object doubles the entries.
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject json = jsonArray.optJSONObject(i);
                    if (json != null)
                    {
                        WorkGridItem wgi = new WorkGridItem();
                        wgi.fromJson(json);
                        
                        // 如果存在于默认数组 需要 覆盖原有 的图片资源 和 简称Resid
                        for (int k = 0; k < WGIDEFAULTS.length; k++)
                        {
                            // Only the image and title come from the catalogue; the type and the
                            // other fields read by wgi.fromJson keep their saved values. A type
                            // with no match keeps whatever image and title ids fromJson left.
                            if (wgi.type == WGIDEFAULTS[k].type)
                            {
                                wgi.imageid = WGIDEFAULTS[k].imageid;
                                wgi.titleid = WGIDEFAULTS[k].titleid;
                                break;
                            }
                        }
                        
                        gridList.add(wgi);
                    }
                }
                
                // Orders by ascending idx. Collections.sort is stable, so entries with equal idx
                // keep their file order.
                Collections.sort(gridList, new GridSortByIdx());
            }            
        }
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject localItemObject = new JSONObject();
        
        JSONArray jsonArray = new JSONArray();
        if (gridList.size() > 0)
        {
            for (WorkGridItem wgi : gridList)
            {
                JSONObject record = wgi.toJson();
                
                jsonArray.put(record);
            }
        }

        localItemObject.put("total", jsonArray.length());
        localItemObject.put("data", jsonArray);

        return localItemObject;
    }

    @Override
    public void initDefault()
    {
        // Clearing first matters after a rejected load: fromJson may already have appended
        // records, and these are fully replaced by the three initial entries.
        gridList.clear();
        
        for (int i = 0; i < INITIAL_WGIDEFAULTS.length; i++)
        {
            gridList.add(INITIAL_WGIDEFAULTS[i]);
        }
    }
    
    @Override
    protected boolean checkDataValid()
    {
        // For example, a saved type of 0 or 14 makes this return false, and loadFromFile then
        // replaces the whole list. An empty list counts as valid.
        if (gridList.size() > 0)
        {
            for (WorkGridItem wgi : gridList)
            {
                if (wgi.type <= 0 || wgi.type >= WGITYPE_MAX)
                {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    public void dataChanged(List<WorkGridItem> dataList)
    {
        // A null list is ignored. Otherwise the list's items are copied by reference into
        // gridList, so later changes to the dataList object itself do not affect the setting.
        if (dataList != null)
        {
            gridList.clear();
            
            gridList.addAll(dataList);
        }
    }
    
    public static class GridSortByIdx implements Comparator<WorkGridItem>
    {
        public int compare(WorkGridItem lhs, WorkGridItem rhs)
        {
            // Returns 1, 0 or -1 for a greater, equal or smaller idx, which gives ascending order.
            return lhs.idx > rhs.idx ? 1
                    : (lhs.idx == rhs.idx ? 0 : -1);
        }
    }
    
    public static int getAppHintStringId(int type)
    {
        // Stays 0 for any type without a case, such as 0 or 14, so callers should check for 0
        // before using the result.
        int stringid = 0;
        
        switch (type)
        {
        case WGITYPE_SMARTMATCH:
            stringid = R.string.workgrid_smartmatch_hint;
            break;
            
        case WGITYPE_KUCUN:
            stringid = R.string.workgrid_kucun_hint;
            break;
        case WGITYPE_GOODSCHECK:
            stringid = R.string.workgrid_goodscheck_hint;
            break;
        case WGITYPE_KAOQIN:
            stringid = R.string.workgrid_kaoqin_hint;
            break;
        case WGITYPE_REPORT:
            stringid = R.string.workgrid_report_hint;
            break;
        
        case WGITYPE_MEETING:
            stringid = R.string.workgrid_meeting_hint;
            break;
        case WGITYPE_LDXX:
            stringid = R.string.workgrid_ldxx_hint;
            break;
        case WGITYPE_VOTE:
            stringid = R.string.workgrid_vote_hint;
            break;
        case WGITYPE_CHECKIN:
            stringid = R.string.workgrid_checkin_hint;
            break;
        case WGITYPE_COMACCOUNT:
            stringid = R.string.workgrid_comaccount_hint;
            break;
        
        case WGITYPE_NEARBYCOM:
            stringid = R.string.workgrid_nearbycom_hint;
            break;
            
        case WGITYPE_GOODS:
            stringid = R.string.workgrid_goods_hint;
            break;
            
        case WGITYPE_SHIFU:
            stringid = R.string.workgrid_shifu_hint;
            break;
            
        default:
            break;
        }
        
        return stringid;
    }
    
    public static boolean canRemove(int type)
    {
        return true;
    }

}
