/*
 * Edits either the first name or the address of the signed-in user, chosen by the type string
 * passed in the arguments. The field is filled from MyInfo, and every keystroke writes the text
 * straight back into MyInfo, so no save step happens here. The type string also serves as the
 * field's hint.
 */
package com.solverel.perfectpower.main.more;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;

/**************
 * @Description: 编辑姓名或地址；输入直接写回MyInfo，由MoreBaseAvticity的保存检查比较BaseInfo
 *************/
public class MoreEditNextFragment extends BaseFragment {

    @ViewInject(R.id.fragment_more_edit_next_edit)
    private EditText mEditEt;

    /**
     * Bundle key for the edit type.
     */
    private static String Type = "EditType";

    private String type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more_edit_next, container, false);
        ViewUtils.inject(this, v);
        // initdata must run first, because initview and the watcher both branch on type.
        initdata();
        initview(v);
        inputlistener();
        return v;
    }

    //实例化
    public MoreEditNextFragment newInstance(String type) {
        Bundle bundle = new Bundle();
        bundle.putString(Type, type);
        MoreEditNextFragment fragment = new MoreEditNextFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initdata() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getString(Type);
        }
    }

    private boolean isName() {
        // Any type other than the localized edit_name string, including null, selects the address
        // field.
        return getString(R.string.edit_name).equals(type);
    }

    @Override
    public void initview(View v) {
        mEditEt.setHint(type);
        String old = isName() ? mApplication.MyInfo.getFirstName() : mApplication.MyInfo.getAddress();
        // A null field is shown as empty text.
        mEditEt.setText(old == null ? "" : old);
        // Puts the cursor after the loaded text.
        mEditEt.setSelection(mEditEt.getText().length());
    }

    @Override
    public void inputlistener() {
        mEditEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change overwrites the field with the full current text, so clearing the box
                // stores an empty string.
                if (isName()) {
                    mApplication.MyInfo.setFirstName(s.toString());
                } else {
                    mApplication.MyInfo.setAddress(s.toString());
                }
            }
        });
    }
}
