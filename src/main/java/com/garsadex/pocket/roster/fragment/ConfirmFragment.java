/*
 * Shows a message and a check box. The host calls isConfirmed before submitting, and the user gets
 * a toast when the box is unchecked. setMessage is read when the view is created, so it must be
 * called before then for the message to show.
 */
package com.garsadex.pocket.roster.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.ToastUtils;

/**
 * 提交前的确认页: 一段说明和"我已确认"勾选框, 勾选后才能提交
 */
public class ConfirmFragment extends Fragment {

    private Context context;
    /** 确认的事项(调用方的标识) */
    private int type;
    private int messageRes;
    private CheckBox confirmBox;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_confirm, container, false);
        TextView message = (TextView) view.findViewById(R.id.tv_confirm_message);
        // A zero resource id keeps the layout's own text.
        if (messageRes != 0) {
            message.setText(messageRes);
        }
        confirmBox = (CheckBox) view.findViewById(R.id.cb_confirm);
        return view;
    }

    /**
     * 是否已勾选确认; 未勾选时提示
     */
    public boolean isConfirmed() {
        // Before onCreateView runs, confirmBox is null, so this reports false and shows the toast.
        boolean confirmed = confirmBox != null && confirmBox.isChecked();
        if (!confirmed) {
            // Falls back to the hosting activity when no context was set.
            ToastUtils.showToast(context != null ? context : getActivity(), R.string.leave_confirm_unchecked);
        }
        return confirmed;
    }
}
