package com.oblato.zozo.support;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.oblato.zozo.R;

/**
 * The "load more" footer of a list: a tap on it asks the LoadMore for the next page. Call init
 * before the list gets its adapter.
 */
public class FootUpdate {

	public interface LoadMore {
		void loadMore();
	}

	private View mFooter;

	public FootUpdate() {
	}

	public void init(ListView listView, LayoutInflater inflater, final LoadMore loadMore) {
		mFooter = inflater.inflate(R.layout.listview_foot_update, listView, false);
		mFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore.loadMore();
			}
		});
		listView.addFooterView(mFooter, null, false);
	}
}
