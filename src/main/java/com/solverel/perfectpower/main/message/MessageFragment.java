/*
 * Lists the user's messages in a pull-to-refresh list that the server fills page by page, and lets
 * the user open a message, delete one with a long press, or mark all of them as read. Network
 * callbacks never touch views directly; they post numeric codes to the handler, which shows or
 * hides the progress HUD, redraws rows, ends the pull animation, shows errors or reloads page one.
 * The list, the adapter and the page counter index are shared by all requests. An index of 1 means
 * a reload that replaces the list, and higher values append to it. The application object carries
 * the unread count, the tapped position and the read flag set by the detail screen, which
 * refreshlist consumes.
 */
package com.solverel.perfectpower.main.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.adapter.MsgInfoAdapter;
import com.solverel.perfectpower.base.BaseFragment;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.model.MsgModel;
import com.solverel.perfectpower.util.GsonUtils;
import com.solverel.perfectpower.view.Dialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息界面fragment
 */
public class MessageFragment extends BaseFragment {
    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;
    @ViewInject(R.id.part_titlebar_right_text)
    private TextView mRightTv;
    @ViewInject(R.id.fragment_msg_pulllist)
    private PullToRefreshListView mMsgLv;
    /**
     * The adapter is built with this same instance, so changing the list and then posting code 3
     * is all it takes to redraw the rows.
     */
    private ArrayList<MsgModel> mMsgList = new ArrayList<MsgModel>();
    private MsgInfoAdapter mAdapter;
    private String type;
    private boolean isFirst;
    /**
     * Page number sent as pageModel.pageIndex. It starts at 1 and grows only through pull-up.
     */
    private int index;

    /**
     * Codes: 1 shows progress, 2 hides it, 3 redraws rows, 4 ends the pull animation, 5 shows the
     * network error, 6 reloads from page one, 7 reattaches the adapter, 8 shows the delete success
     * notice, and 9 fetches the unread count. Messages run one at a time, in the order they were
     * sent, on the looper of the thread that built the fragment. A sequence like 2, 4, 5 therefore
     * hides the progress, stops the pull and then shows the error.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SVProgressHUD.show(mContext);
                    break;
                case 2:
                    SVProgressHUD.dismiss(mContext);
                    break;
                case 3:
                    mAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    mMsgLv.onRefreshComplete();
                    break;
                case 5:
                    SVProgressHUD.showErrorWithStatus(mContext,
                            getString(R.string.web_error));
                    break;
                case 6:
                    // 删除、全部已读后从第一页重新加载，否则当前页被重复追加
                    index = 1;
                    httpgetmsglist();
                    break;
                case 7:
                    mMsgLv.setAdapter(mAdapter);
                    break;
                case 8:
                    SVProgressHUD.showSuccessWithStatus(mContext,
                            "Delete Success!");
                    break;
                case 9:
                    httpgetmsglistnum();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_msg, container, false);
        // Injection must come before initdata and initview, which use the annotated list and title
        // views.
        ViewUtils.inject(this, v);
        initdata();
        initview(v);
        return v;
    }

    @Override
    public void initdata() {
        // Starts on page one. The adapter is created here because initview, which runs next,
        // attaches it to the list.
        index = 1;
        isFirst = true;
        mAdapter = new MsgInfoAdapter(mContext, mMsgList, type);
        // Progress is shown directly here and hidden by code 2 when the first page answers,
        // whether it succeeds or fails.
        SVProgressHUD.show(mContext);
        httpgetmsglist();
    }

    private void initindicator() {
        ILoadingLayout startLabels;
        // (true, false) selects the labels of the top, pull-down indicator; (false, true) below
        // selects the bottom, pull-up one.
        startLabels = mMsgLv.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.LSCommon_down_pullrefresh));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getString(R.string.LSCommon_refreshing));// 刷新时
        startLabels.setReleaseLabel(getString(R.string.LSCommon_to_refresh));// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels;
        endLabels = mMsgLv.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getString(R.string.LSCommon_up_pullrefresh));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getString(R.string.LSCommon_refreshing));// 刷新时
        endLabels.setReleaseLabel(getString(R.string.LSCommon_to_refresh));// 上拉达到一定距离时，显示的提示
    }

    @Override
    public void initview(View v) {
        mTitleTv.setText(R.string.home_message);
        mRightTv.setText("Mark as read");

        mMsgLv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts from page one, so the response replaces the whole
                // list.
                index = 1;
                httpgetmsglist();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the next page, e.g. index 2 becomes 3. If that page fails or
                // comes back empty, the response steps index back to 2.
                index++;
                httpgetmsglist();
            }
        });

        mMsgLv.setAdapter(mAdapter);
        initindicator();
        setclick();
    }

    /**
     * Applies the outcome of the detail screen without a server round trip: when the read was
     * confirmed, the row at the stored tapped position is marked "1" and redrawn. msgposition must
     * still index that same row in mMsgList.
     */
    public void refreshlist() {

        if (mApplication.isRead) {
            mMsgList.get(mApplication.msgposition).setIsRead("1");
            handler.sendEmptyMessage(3);
        }

    }

    @Override
    public void setclick() {
        // Tapping the right title text opens the mark-all-read confirmation handled in onClick.
        mRightTv.setOnClickListener(this);
        mMsgLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // the list has a header row, so item positions are shifted by one
                mApplication.msgposition = position - 1;
                // The extra key must match the one MessageDetailActivity reads in initdata, or the
                // detail screen shows no message.
                Intent todetail = new Intent(mContext,
                        MessageDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("solverelMsgDetail", mMsgList.get(position - 1));
                todetail.putExtras(bundle);
                startActivity(todetail);
            }
        });

        // The long press is set on the inner ListView. Returning true consumes the gesture, so the
        // item click above does not also open the detail screen.
        mMsgLv.getRefreshableView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   final int position, long id) {

                        Dialog.showSelectDialog(mContext, "",
                                "Delete this message?", "Cancle", "Delete",
                                new Dialog.DialogClickListener() {
                                    @Override
                                    public void confirm() {
                                        // The raw list position is passed on; httpdeletemsg
                                        // subtracts one itself for the header row.
                                        httpdeletemsg(mMsgList.get(position - 1)
                                                .getMessageId(), position);
                                    }

                                    @Override
                                    public void cancel() {
                                    }
                                });

                        return true;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.part_titlebar_right_text:
                // The mark-all request is sent only after the user confirms.
                Dialog.showSelectDialog(mContext, "",
                        "Are you sure you want to make the current unread messages have been read?",
                        "Cancel", "Mark as read", new Dialog.DialogClickListener() {
                            @Override
                            public void confirm() {
                                httpallread();
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                break;
        }
    }

    /**
     * On result "0" the row is removed locally. Code 6 then reloads page one, which clears and
     * refills the list from the server, and code 8 shows the success notice. Any other result, a
     * parse error or a network failure hides the progress, ends the pull and shows the error.
     */
    private void httpdeletemsg(String messageid, final int position) {
        SVProgressHUD.show(mContext);
        RequestParams param = new RequestParams();
        param.addBodyParameter("userId", userid);
        param.addBodyParameter("messageId", messageid);
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userdeleteMsgById", param,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        LogUtils.i("---msgdelete---" + result.result);
                        try {
                            String data = new JSONObject(result.result)
                                    .getString("result");
                            if ("0".equals(data)) {
                                mMsgList.remove(position - 1);
                                handler.sendEmptyMessage(6);
                                handler.sendEmptyMessage(8);
                            } else {
                                handler.sendEmptyMessage(2);
                                handler.sendEmptyMessage(4);
                                handler.sendEmptyMessage(5);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                            handler.sendEmptyMessage(4);
                            handler.sendEmptyMessage(5);
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtils.i("---msgwrong---" + msg);
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(4);
                        handler.sendEmptyMessage(5);

                    }
                });
    }

    /**
     * Posts to the same list endpoint without a page index and keeps only the unread count. The
     * count is stored in the application object, handed to the main activity through updatemsgnum,
     * and the rows are redrawn. A parse error only hides the progress.
     */
    private void httpgetmsglistnum() {
        RequestParams param = new RequestParams();
        param.addBodyParameter("userId", userid);
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/usergetMsgByUserId", param,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        handler.sendEmptyMessage(2);
                        try {
                            JSONObject js = new JSONObject(result.result);
                            // Any result other than "0" shows the network error; the count is read
                            // only on success.
                            String data = js.getString("result");
                            if ("0".equals(data)) {
                                mApplication.unread = js.getString("count");
                                // the answer can come after the fragment has left its activity
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity())
                                            .updatemsgnum();
                                }
                                handler.sendEmptyMessage(3);
                            } else {
                                handler.sendEmptyMessage(5);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(5);
                    }
                });
    }

    /**
     * Fetches page index. On result "0" it first publishes the unread count, then clears the list
     * if index is 1, appends each parsed item and redraws. Example: three items on page 1 replace
     * the list, and three more on page 2 make six rows.
     */
    private void httpgetmsglist() {
        RequestParams param = new RequestParams();
        param.addBodyParameter("userId", userid);
        // Sent as text, e.g. "2" for the second page.
        param.addBodyParameter("pageModel.pageIndex", "" + index);
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/usergetMsgByUserId", param,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        LogUtils.i("---msg---" + result.result);
                        handler.sendEmptyMessage(2);
                        try {
                            JSONObject js = new JSONObject(result.result);
                            String data = js.getString("result");
                            if ("0".equals(data)) {
                                // The count is read from every successful page, so a pull-up also
                                // updates the unread number.
                                mApplication.unread = js.getString("count");
                                // the answer can come after the fragment has left its activity
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity())
                                            .updatemsgnum();
                                }

                                if (mMsgList != null) {
                                    if (index == 1) {
                                        mMsgList.clear();
                                    }
                                }
                                // Each array element is turned into a MsgModel through its JSON
                                // text.
                                JSONArray jsarray = js.getJSONArray("list");
                                for (int i = 0; i < jsarray.length(); i++) {
                                    MsgModel msg = GsonUtils.json2Bean(jsarray
                                            .get(i).toString(), MsgModel.class);
                                    mMsgList.add(msg);
                                }
                                // an empty page is asked for again by the next pull-up
                                if (jsarray.length() == 0 && index > 1) {
                                    index--;
                                }

                                handler.sendEmptyMessage(3);
                                handler.sendEmptyMessage(4);
                            } else {
                                handler.sendEmptyMessage(2);
                                handler.sendEmptyMessage(4);
                                handler.sendEmptyMessage(5);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                            handler.sendEmptyMessage(4);
                            handler.sendEmptyMessage(5);
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtils.i("---msgwrong---" + msg);
                        // a page that did not load is asked for again by the next pull-up
                        if (index > 1) {
                            index--;
                        }
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(4);
                        handler.sendEmptyMessage(5);

                    }
                });
    }

    /**
     * Shows progress through code 1 and asks the server to mark every message of the user as read.
     * Success does not hide the progress itself; it posts code 6, and the page-one reload hides
     * the progress when it answers. A parse error or a network failure hides the progress and
     * shows the error.
     */
    private void httpallread() {
        handler.sendEmptyMessage(1);
        RequestParams param = new RequestParams();
        param.addBodyParameter("userId", userid);
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userbatchReadMsgById", param,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {

                        LogUtils.i("---allread---" + result.result);
                        try {
                            String data = new JSONObject(result.result)
                                    .getString("result");
                            if ("0".equals(data)) {
                                // Code 6 sets index back to 1 and reloads, so the rows show their
                                // read state as the server now reports it.
                                handler.sendEmptyMessage(6);
                            } else {
                                handler.sendEmptyMessage(2);
                                handler.sendEmptyMessage(4);
                                handler.sendEmptyMessage(5);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(2);
                            handler.sendEmptyMessage(5);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessage(5);
                    }
                });

    }
}
