/*
 * Shows the wallet transaction history in pages fetched from the server. sendRequest posts
 * "getpaylist" with tdid 0 for the first page, or the tdid of the last loaded record to continue.
 * The records replace or extend dataSource. HistAdapter draws each TradeModel with a title, a sign
 * and a colour chosen by tdtype. Drawing the last row calls loadMore, which asks for the next page
 * only when the previous page was full and no request is running. Tapping a row opens
 * H3_11_SmallChangeDetailActivity with the row's shown title and amount plus the trade's fields.
 */
package com.oblato.zozo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.shifu.H3_11_SmallChangeDetailActivity;
import com.oblato.zozo.activity.util.StringUtil;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.TradeModel;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 钱包交易记录
 */


public class F8_2_MoneyHistoryActivity extends BaseActivity {

    /**
     * Filled by the request callback and read by HistAdapter; it is cleared only when a first page
     * arrives with records.
     */
    private List<TradeModel> dataSource=new ArrayList<>();//历史记录

    private HistAdapter adapter;
    private ListView histListView;

    /**
     * bCanLoadMore turns true only after a page of 20 or more records. isLoading blocks
     * overlapping requests. willLoadMore chooses between the lasttdid cursor with appending and
     * tdid 0 with replacing.
     */
    boolean bCanLoadMore = false; // 是否可以加载更多
    boolean isLoading = false;
    boolean willLoadMore = false;
    private int lasttdid=0;//已加载的最后一条记录的tdid


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.f8_2_activity_money_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        histListView =(ListView)findViewById(R.id.histlist);
        adapter = new HistAdapter(this);
        histListView.setAdapter(adapter);

        // First load: willLoadMore is false, so tdid 0 is sent and the list is replaced.
        sendRequest();

        histListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Title and amount are read from the row's text views, so the detail screen gets
                // the same strings the list shows. The detail screen opens only if
                // StringUtil.isValid accepts both.
                TradeModel trade = dataSource.get(position);

                //得到listview的数据值
                TextView mTxtType = (TextView) view.findViewById(R.id.title);
                TextView mTxtMoney = (TextView) view.findViewById(R.id.info);
                String type = mTxtType.getText().toString();
                String money = mTxtMoney.getText().toString();

                if (trade != null && StringUtil.isValid(type) && StringUtil.isValid(money)) {
                    Intent intent = new Intent(F8_2_MoneyHistoryActivity.this, H3_11_SmallChangeDetailActivity.class);
                    intent.putExtra("type", type);
                    // time is taken as seconds; multiplying by the long literal 1000L gives
                    // milliseconds in a long.
                    intent.putExtra("time", Global.getTimeFull(trade.time * 1000L));
                    intent.putExtra("ordernumber", trade.tradeid);
                    intent.putExtra("tdid", trade.tdid);
                    intent.putExtra("money", money);
                    startActivity(intent);

                    Log.e("[ZOZO]", "tradeid"+  trade.tradeid);
                    Log.e("[ZOZO]", "tdid"+  trade.tdid);

                }
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Called from getView when the last row is drawn. It requests a page only if none is loading
     * and the last page was full.
     */
    public void loadMore() {
        if (!isLoading && bCanLoadMore) {
            Log.d("[ZOZO]", "shifu loadMore");
            willLoadMore = true;
            sendRequest();

        }
    }

    private void sendRequest() {
        if (!isLoading) {
            isLoading = true;
            showProgressBar(true);

            RequestParams params = new RequestParams();
            params.put("type", "getpaylist");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);

            //加载更多时从上次最后一条记录的tdid继续，否则tdid传0
            if(willLoadMore){
                params.put("tdid", lasttdid);
            }else{
                params.put("tdid", 0);
            }

            WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    // Reset before parsing so any reply, including an error, allows the next
                    // request.
                    isLoading = false;
                    showProgressBar(false);

                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("[ZOZO]", "sendRequest:" +json.toString());
                        if (status == 1) {
                            JSONArray dataArray = json.optJSONArray("data");
                            // An empty or missing array stops further paging and leaves the
                            // current list as it is.
                            if (dataArray != null && dataArray.length() > 0) {

                                // On a first-page load, old rows are replaced instead of being
                                // kept.
                                if (!willLoadMore) {
                                    dataSource.clear();
                                }

                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject tradeJson = dataArray.optJSONObject(i);
                                    if (tradeJson != null) {
                                        TradeModel tm = new TradeModel();
                                        tm.fromJson(tradeJson);
                                        dataSource.add(tm);
                                    }
                                }
                                // Cursor for the next page: if the last record added has tdid 512,
                                // the next loadMore sends tdid 512.
                                lasttdid = dataSource.get(dataSource.size() - 1).tdid;

                                // 20 acts as the page size: a page of 20 allows another load, a
                                // page of 13 ends paging.
                                if (dataArray.length() >= 20) {
                                    bCanLoadMore = true;
                                } else {
                                    bCanLoadMore = false;
                                }

                                adapter.notifyDataSetChanged();

                            } else {
                                bCanLoadMore = false;
                            }
                        } else if (status == 200) {
                            showMiddleToast(R.string.error_wrong_pay_pwd);
                        } else {
                            showMiddleToast(R.string.pay_query_moneyhist_failed);
                        }
                    }
                }

                @Override
                public void done() {

                }
            });
        }
    }


    /**
     * Reads dataSource directly, so notifyDataSetChanged must follow every change to that list.
     */
    private class HistAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private Context ctx = null;

        public HistAdapter(Context context) {
            ctx = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataSource == null ? 0 : dataSource.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an index outside 0 to size-1 instead of throwing.
            return position < getCount() && position >= 0 ? dataSource.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AFViewHolder vh = null;

            TradeModel trade = dataSource.get(position);

            // New rows are inflated once and their views cached in an AFViewHolder tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.f8_2_hist_item, parent, false);

                vh = new AFViewHolder();

                vh.title = (TextView) convertView.findViewById(R.id.title);
                vh.time = (TextView) convertView.findViewById(R.id.time);
                vh.info = (TextView) convertView.findViewById(R.id.info);

                convertView.setTag(vh);
            } else {
                vh = (AFViewHolder) convertView.getTag();
            }

            //tdtype：1充值,2收款,3资金解冻,4收入,11提现,12和14资金冻结,13支付订单,31红包增加,36红包消费
            vh.time.setText(Global.getTimeFull(trade.time * 1000L));

            //根据tdtype设置标题、金额和颜色
            String sinfo = "";

            // Incoming types 1, 2, 3, 4 and 31 get a plus sign and font_green. Outgoing types 11,
            // 12, 13, 14 and 36 get a minus sign and menu_normal_color. Any other type gets an
            // empty title and an empty amount.
            if (trade.tdtype == 1) {
                vh.title.setText("充值");
                // Example: money 12.5 gives "+ 12.50", formatted in the default locale.
                sinfo = String.format("+ %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.font_green));
            } else if (trade.tdtype == 2) {
                vh.title.setText("收款");
                sinfo = String.format("+ %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.font_green));
            } else if (trade.tdtype == 3) {
                vh.title.setText("资金解冻");
                sinfo = String.format("+ %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.font_green));
            } else if (trade.tdtype == 4) {
                vh.title.setText("收入");
                sinfo = String.format("+ %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.font_green));
            } else if (trade.tdtype == 11) {
                vh.title.setText("提现");
                sinfo = String.format("- %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.menu_normal_color));
            } else if (trade.tdtype == 12 || trade.tdtype == 14) {
                vh.title.setText("资金冻结");
                sinfo = String.format("- %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.menu_normal_color));
            } else if (trade.tdtype == 13) {
                vh.title.setText("支付订单");
                sinfo = String.format("- %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.menu_normal_color));
            } else if (trade.tdtype == 31) {
                vh.title.setText("红包增加");
                sinfo = String.format("+ %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.font_green));
            } else if (trade.tdtype == 36) {
                vh.title.setText("红包消费");
                sinfo = String.format("- %.2f", trade.money);
                vh.info.setTextColor(getResources().getColor(R.color.menu_normal_color));
            } else {
                vh.title.setText("");
            }

            vh.info.setText(sinfo);

            // True only for the last row (size minus position equals 1), so scrolling to the end
            // triggers loadMore.
            if ((dataSource.size() - position) <= 1) {
                loadMore();
            }
            return convertView;
        }
    }

    /**
     * Caches a row's three text views so getView does not repeat findViewById on recycled rows.
     */
    static class AFViewHolder {

        TextView title;//标题
        TextView time;//日期
        TextView info;//金额
    }

}
