/*
 * Shows a plain text screen whose content lives entirely in the fragment_state layout; the
 * fragment keeps no state and does nothing beyond inflating it.
 */
package com.solverel.perfectpower.main.more;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;

/**************
 * @Description: 声明：纯文本，内容在布局中(state_text)
 *************/
public class StateFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing true would return container instead.
        return inflater.inflate(R.layout.fragment_state, container, false);
    }
}
