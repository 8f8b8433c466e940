/*
 * Test harness for the custom contact chooser. A type spinner switches a flex layout between
 * fourteen option spinners and an empty state. The confirm button reads those spinners strictly by
 * child index 0 to 13 into a ChooserConfig and launches the chooser through IntentLauncher. When
 * onNewIntent runs, the chosen contacts and groups are copied from the application's shared
 * selection into this activity's lists and printed into the result view, and ChooserParamHolder is
 * reset. On the next launch those lists can be passed back as initial or excluded data.
 */
package com.garsadex.pockettest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.config.ChooserConfig;
import com.garsadex.pocket.roster.activity.chooser.option.HeaderStyle;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.flexlayout.FlexboxLayout;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class TestComChooserActivity extends FragmentActivity {

    Button confirmButton;
    TextView resultView;

    /**
     * Filled only in onNewIntent. A config receives these same list objects, not copies, so the
     * next result clears what an earlier config pointed to.
     */
    List<Contact> selectedContacts = new ArrayList<Contact>();
    List<Group> selectedGroups = new ArrayList<Group>();
    Spinner typeSpinner;
    FlexboxLayout optionsLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_comchooser);

        initViews();


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        selectedContacts.clear();
        selectedGroups.clear();

        StringBuilder sb = new StringBuilder();
        // A missing extra defaults to 0, which skips the copy. The lists then stay cleared and the
        // result shows only the type line.
        int type = intent.getIntExtra("has_choose_type", 0);
        // Each piece ends with a newline, and the pieces after this one begin with a comma.
        sb.append("EXTRA_HAS_CHOOSED_TYPE=" + type).append("\n");

        if (type == 1) {
            // Results are copied from the application-wide selection, not read from the intent.
            if (CollectionUtils.isNotEmpty(MoaApplication.getInstance().getContactSelection().getSelectedContacts())) {
                selectedContacts.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
            }

            sb.append(",contacts.size()=" + selectedContacts.size()).append("\n");
            sb.append(",contacts=" + selectedContacts.toString()).append("\n");

            if (CollectionUtils.isNotEmpty(MoaApplication.getInstance().getChosenGroups())) {
                selectedGroups.addAll(MoaApplication.getInstance().getChosenGroups());
            }

            sb.append(",groups.size()=" + selectedGroups.size()).append("\n");
            sb.append(",groups=" + selectedGroups.toString()).append("\n");
        }

        resultView.setText(sb.toString());


        // Called only after the results have been copied out above.
        ChooserParamHolder.resetAll();

    }

    private void initViews() {
        TitleBar.createTitleWithListener(this, R.string.contact_choose, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }, new Object[]{ImageButton.class, R.drawable.new_back_btn});

        resultView = (TextView) findViewById(R.id.result);
        confirmButton = (Button) findViewById(R.id.bt);
        typeSpinner = (Spinner) findViewById(R.id.type);

        // Position 0 has to stay the customize type, because the item-selected listener switches
        // on position and the confirm check compares against that text.
        fillSpinner(typeSpinner, new String[]{ChooserType.TYPE_CHOOSE_CUSTOMIZE.toString(), ChooserType.TYPE_CHOOSE_PERSON_NORMAL.toString()}, 0);
        // customize
        populateCustomize();


        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 rebuilds every option spinner with its default, dropping earlier
                // choices. Position 1 empties the options, after which confirm does nothing
                // because the selected type no longer matches the customize text.
                switch (position) {
                    case 0:
                        populateCustomize();
                        break;
                    case 1:
                        clearCustomize();
                        break;
                    default:
                        populateCustomize();
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each option is read by its child index, so the order of addView calls in
                // populateCustomize must match these indices. Reordering or removing a spinner
                // there shifts every read here. A selected label entry falls back to the default
                // passed to parseBoolean or parseInt.
                if (typeSpinner.getSelectedItem().toString().equals(ChooserType.TYPE_CHOOSE_CUSTOMIZE.toString())) {
                    // The title spinner starts on its label, so by default the literal text
                    // "title" becomes the title.
                    String title = ((Spinner)optionsLayout.getChildAt(0)).getSelectedItem().toString();
                    // The label text fails to parse and gives 0; choosing "12" gives 12.
                    int extensionsTag = parseInt(((Spinner)optionsLayout.getChildAt(1)).getSelectedItem().toString(),0);
                    ChooserConfig config = new ChooserConfig(TestComChooserActivity.this, extensionsTag, title);
                    config.selfChecked = parseBoolean(((Spinner)optionsLayout.getChildAt(2)).getSelectedItem().toString(), false);
                    config.autoDeleted = parseBoolean(((Spinner)optionsLayout.getChildAt(3)).getSelectedItem().toString(), false);
                    config.single = parseBoolean(((Spinner)optionsLayout.getChildAt(4)).getSelectedItem().toString(), false);
                    config.showAll = parseBoolean(((Spinner)optionsLayout.getChildAt(5)).getSelectedItem().toString(), true);
                    config.showImGroup = parseBoolean(((Spinner)optionsLayout.getChildAt(6)).getSelectedItem().toString(), false);
                    config.showOrganGroupOnly = parseBoolean(((Spinner)optionsLayout.getChildAt(7)).getSelectedItem().toString(), false);
                    config.showPersonOnly = parseBoolean(((Spinner)optionsLayout.getChildAt(8)).getSelectedItem().toString(), false);
                    // This spinner starts on its label, so the default true applies until "false"
                    // or "true" is picked explicitly.
                    config.showSearch = parseBoolean(((Spinner)optionsLayout.getChildAt(9)).getSelectedItem().toString(), true);
                    // valueOf throws on the label text, so when the label (index 0) is selected
                    // here or at index 12 the config keeps its default. Both start at index 1.
                    if (((Spinner)optionsLayout.getChildAt(10)).getSelectedItemPosition() > 0) {
                        config.headerType = (HeaderStyle.valueOf(((Spinner)optionsLayout.getChildAt(10)).getSelectedItem().toString()));
                    }

                    // Index 11 starts on its label, which matches neither text, so by default no
                    // initial or excluded data is passed.
                    if( ((Spinner)optionsLayout.getChildAt(11)).getSelectedItem().toString().equals("selectedContacts & selectedGroups")) {
                        config.selectedContacts = selectedContacts;
                        config.selectedGroups = selectedGroups;
                    }
                    else if( ((Spinner)optionsLayout.getChildAt(11)).getSelectedItem().toString().equals("filterContacts & filterGroups")) {
                        config.excludedContacts = selectedContacts;
                        config.excludedGroups = selectedGroups;
                    }

                    if (((Spinner)optionsLayout.getChildAt(12)).getSelectedItemPosition() > 0) {
                        config.chosenType = ChooseMode.valueOf(((Spinner)optionsLayout.getChildAt(12)).getSelectedItem().toString());
                    }

                    config.animateScale = parseBoolean(((Spinner)optionsLayout.getChildAt(13)).getSelectedItem().toString(), false);

                    Log.i("tester",config.toString());

                    IntentLauncher.CommonNavigator.startCustomChooser(TestComChooserActivity.this, config);

                }
            }
        });
    }

    // //////////////////////////////////////////////////// customize


    void populateCustomize() {
        // The layout is looked up again on every call. removeAllViews runs first so that switching
        // back to customize does not add a second set of spinners.
        optionsLayout = (FlexboxLayout)findViewById(R.id.fl_type_customize);
        optionsLayout.removeAllViews();

        optionsLayout.setVisibility(View.VISIBLE);

        // In every option spinner, item 0 is a label and the second argument is the index selected
        // at first.
        optionsLayout.addView(createSpinner(new String[]{"title", "111111", "22222"}, 0));


        optionsLayout.addView(createSpinner(new String[]{"extensionsTag", "0","1","2","3","4","5","6","7","8","9",
                "10","11","12","13","14","15","16","17"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isSelfChecked", "false","true"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isAutoDeleted", "false","true"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isSingle", "false","true"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isShowAll", "true","false"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isShowImGroup", "false","true"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isShowOrganGroupOnly", "false","true"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isShowPersonOnly", "false","true"}, 0));
        optionsLayout.addView(createSpinner(new String[]{"isShowSearch", "false","true"}, 0));
        // Index 10 starts on item 1, so a real header style is selected by default.
        optionsLayout.addView(createSpinner(new String[]{"headerType 测试必须给值", "TYPE_DEFAULT","TYPE_HEADER_SELF"}, 1));
        optionsLayout.addView(createSpinner(new String[]{"设置初始化数据", "selectedContacts & selectedGroups","filterContacts & filterGroups"}, 0));
        // Index 12 likewise starts on item 1, a real mode rather than the label.
        optionsLayout.addView(createSpinner(new String[]{"filter时的显示 mHasChoosedType", "TYPE_NONE","TYPE_HIDE","TYPE_DISABLE","TYPE_UNCHECK_DISABLE"}, 1));
        optionsLayout.addView(createSpinner(new String[]{"isAnimateScale", "false","true"}, 0));



    }

    /**
     * Leaves the layout visible but empty.
     */
    void clearCustomize() {
        optionsLayout = (FlexboxLayout)findViewById(R.id.fl_type_customize);
        optionsLayout.removeAllViews();
        optionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only the exact lowercase strings count; a label such as "isSingle" returns defValue.
     */
    boolean parseBoolean( String text, boolean defValue ) {
        if( "true".equals(text) ) {
            return true;
        }
        else if( "false".equals(text) ) {
            return false;
        }
        else {
            return defValue;
        }
    }

    /**
     * Any exception from parsing, not only a format error, yields the default.
     */
    int parseInt( String text, int defVue ) {
        int i = defVue;
        try {
            i = Integer.valueOf(text);
        } catch(Exception ex) {
            // pass
        }

        return i;
    }

    Spinner createSpinner( String[] textItems, int defaultSelectIndex ) {
        return fillSpinner(null, textItems, defaultSelectIndex);
    }


    /**
     * Creates a spinner when given null, otherwise reuses the given one. In both cases the
     * adapter, visibility, selection and layout parameters are replaced, with the parameters set
     * to full width and content height.
     */
    Spinner fillSpinner(Spinner spinner, String[] strings, int selectionItem) {
        if (spinner == null) {
            spinner = new Spinner(this);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setVisibility(View.VISIBLE);
        spinner.setSelection(selectionItem, true);

        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return spinner;
    }


}
