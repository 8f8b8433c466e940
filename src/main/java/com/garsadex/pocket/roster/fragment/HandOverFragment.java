/*
 * Shows who is leaving and the first chosen handover contact, and opens a single-choice person
 * chooser when the handover row is tapped. The chosen contact does not come back here: the host
 * activity receives it through onNewIntent under tag 15, fills the list it passed to
 * setHandOverContacts, and then calls refresh. refresh runs from onCreateView and from
 * setPersonToLeave. It does nothing until the view exists, so values set earlier show up once the
 * view is created.
 */
package com.garsadex.pocket.roster.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 离职前选择工作交接人: 显示离职的人和已选的交接人, 点交接人一行打开选人界面(单选, 结果以 extension_tag 15
 * 回到宿主页面的 onNewIntent, 宿主填好交接人列表后调用 refresh)
 */
public class HandOverFragment extends Fragment {

    /** 选人结果的标识, 宿主据此认出交接人的选择 */
    public static final int CHOOSE_TAG_HANDOVER = 15;

    /**
     * Same list object the host holds and fills after a choice. Only element 0 is ever displayed.
     */
    private List<Contact> handOverContacts;
    /**
     * Shown in the top label, and also passed to the chooser as the one contact that cannot be
     * picked.
     */
    private Contact personToLeave;
    /**
     * Stays null until onCreateView runs. refresh uses it to tell whether the views exist yet.
     */
    private TextView leavingText;
    private TextView handOverText;

    /**
     * 交接人列表由宿主持有, 这里只显示
     */
    public void setHandOverContacts(List<Contact> handOverContacts) {
        this.handOverContacts = handOverContacts;
    }

    /**
     * Calls refresh straight away so an already created view updates. Before the view exists the
     * call does nothing, and onCreateView shows the value later.
     */
    public void setPersonToLeave(Contact personToLeave) {
        this.personToLeave = personToLeave;
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_handover, container, false);
        leavingText = (TextView) view.findViewById(R.id.tv_leaving_name);
        handOverText = (TextView) view.findViewById(R.id.tv_handover_name);
        handOverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseHandOverMan();
            }
        });
        // Shows values the host set before the view existed, such as the person set through
        // setPersonToLeave.
        refresh();
        return view;
    }

    /**
     * A null or empty handover list clears the handover text. With two or more contacts, only the
     * first name is formatted into the string.
     */
    public void refresh() {
        if (leavingText == null) {
            return;
        }
        leavingText.setText(personToLeave == null ? "" : getString(R.string.handover_leaving_person, personToLeave.name));
        if (handOverContacts == null || handOverContacts.isEmpty()) {
            handOverText.setText(null);
        } else {
            handOverText.setText(getString(R.string.handover_man, handOverContacts.get(0).name));
        }
    }

    /**
     * Clears the app-wide contact selection and the chooser parameters first, so picks or settings
     * left by an earlier chooser do not carry into this one.
     */
    private void chooseHandOverMan() {
        MoaApplication.getInstance().getContactSelection().clear();
        ChooserParamHolder.resetAll();
        // 离职的人自己不能被选为交接人
        ArrayList<Contact> excluded = new ArrayList<Contact>();
        if (personToLeave != null) {
            excluded.add(personToLeave);
        }
        // Single choice, with the excluded list shown under TYPE_DISABLE. The extension tag is how
        // the host tells this result apart from other chooser results.
        ChooserParamHolder params = new ChooserParamHolder.Builder()
                .withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withExtensionTag(CHOOSE_TAG_HANDOVER)
                .withSingleChoice(true).withActivity(getActivity()).withChooseType(ChooseMode.TYPE_DISABLE)
                .withContactList(excluded).withTitleName(getString(R.string.title_select_handover_men)).build();
        Intent intent = new Intent(getActivity(), CommonChooseActivity.class);
        // The chooser reads its parameters from the extra "choose_param".
        intent.putExtra("choose_param", params);
        startActivity(intent);
    }
}
