/*
 * Shows one page of emotions as a grid and feeds each tap into an EnterLayout input bar. init
 * stores the list, the target layout, the Type and the item sizes. onCreateView then builds a
 * seven-column GridView whose EmotionsAdapter reports taps back through the IEMView callbacks. On
 * recreation, the list, Type and sizes come back from the saved Bundle. The EnterLayout is looked
 * up again from a host activity that implements IntfEnterEmojiLayout.
 */
package com.oblato.zozo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.view.emoji.Emotion;
import com.oblato.zozo.view.emoji.EmotionsAdapter;
import com.oblato.zozo.view.emoji.interf.IEMView;
import com.oblato.zozo.view.layout.EnterLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji Tab
 */
public class EmojiFragment extends Fragment implements IEMView {


    private EnterLayout mEnterLayout;
    private List<Emotion> mEmojiData;
    /**
     * Index of the last emotion: a list of 21 gives 20, and an empty list gives -1.
     */
    private int deletePos;

    private int mItemLayout = R.layout.gridview_emotion_emoji;
    private int mGridViewColumns;
    private int itemHeight = 0;
    private int itemPadding = 0;
    private LayoutInflater mInflater;
    private Type mType;

    public EmojiFragment() {
    }

    @Override
    public void onItemClick(Emotion bean) {
        // Event type 0 inserts the emotion and type 1 deletes one character; any other type does
        // nothing.
        if (bean.getEventType()==0){
            mEnterLayout.insertEmoji(bean);
        }else if (bean.getEventType()==1){
        //1,删除图标
            mEnterLayout.deleteOneChar();
        }

    }

    @Override
    public void onItemDisplay(Emotion bean) {
    }

    @Override
    public void onPageChangeTo(int position) {
    }

    /**
     *  初始化表情列表
     */

    public void init(List<Emotion> emojis,
                     EnterLayout enterLayout,
                     Type type,
                     int itemHeight,
                     int itemPadding){
        // Must be called before the view is created, because onCreateView reads the list and the
        // column count. Without init the grid has 0 columns and no data; onCreate calls it again
        // after a recreation.
        mEmojiData = emojis;
        deletePos = emojis.size()-1;
        mEnterLayout = enterLayout;
        this.itemHeight = itemHeight;
        this.itemPadding = itemPadding;
        mType = type;

        mItemLayout =  R.layout.gridview_emotion_emoji;
        mGridViewColumns = 7;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the system builds the page without init, so it takes back what
        // onSaveInstanceState kept.
        if (savedInstanceState != null) {
            // The EnterLayout is not stored in the Bundle, so the field's current value is passed
            // through here, and onCreateView fetches the layout from the activity afterwards.
            init((List<Emotion>) savedInstanceState.getSerializable("emojis"), mEnterLayout,
                    (Type) savedInstanceState.getSerializable("type"),
                    savedInstanceState.getInt("itemHeight"), savedInstanceState.getInt("itemPadding"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is wrapped in an ArrayList so the Bundle receives a Serializable container
        // whatever List type init was given. Its Emotion elements must also be serializable when
        // the state is written.
        outState.putSerializable("emojis", new ArrayList<Emotion>(mEmojiData));
        outState.putSerializable("type", mType);
        outState.putInt("itemHeight", itemHeight);
        outState.putInt("itemPadding", itemPadding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.emoji_gridview, container, false);
        // 获取输入框
        if (savedInstanceState != null) {
            Activity activity = getActivity();
            if (activity instanceof IntfEnterEmojiLayout) {
                mEnterLayout = ((IntfEnterEmojiLayout) activity).getEnterLayout();
            }
        }

        GridView gridView = (GridView) v.findViewById(R.id.gridView);
        gridView.setNumColumns(mGridViewColumns);
        EmotionsAdapter adapter = new EmotionsAdapter(getContext(), mEmojiData);
        // itemPadding is given in dp and converted to pixels here, while itemHeight is passed on
        // unchanged.
        adapter.setHeight(itemHeight, Helper.dip2px(getContext(), itemPadding));
        gridView.setAdapter(adapter);
        adapter.setOnItemListener(this);
        gridView.setAdapter(adapter);

        return v;
    }

    public enum Type {
        Small, Big
    }

    /**
     * Host activities implement this interface so a recreated page can reach the input bar, which
     * cannot be kept in a Bundle.
     */
    public interface IntfEnterEmojiLayout {
        EnterLayout getEnterLayout();
    }

}
