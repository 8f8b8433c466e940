package com.garsadex.pocket.store.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.annotation.Backup;
import com.garsadex.pocket.common.annotation.FormEntity;
import com.garsadex.pocket.common.annotation.FormField;
import com.garsadex.pocket.common.annotation.FormMethod;
import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.common.annotation.Validate;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.store.vo.WebAppStoreItemVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseSubmitActivity;
import com.garsadex.pocket.uin.widget.IsolatedFormButton;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;

@FormEntity(value = WebAppStoreItemVo.class)
public class WebAppStoreNewOrEditActivity extends BaseSubmitActivity {

    /**
     * Compared with 1 by setupPictureLayout, which decides the title, whether the delete button
     * shows, and the cancel message.
     */
    private int mode;

    /**
     * Never null after parseIntent: a blank instance is created when no item was passed.
     */
    private WebAppStoreItemVo item;

    /**
     * The two patterns pair with the two messages by index: a one-character name such as "a"
     * matches the first pattern but not the second, so it maps to the too-short message.
     */
    @Backup
    @FormField(order = 3, viewType = 2, valueType = 1)
    @Validate(regex = {"(.|\\s)+", "(.|\\s){2,}"}, message = {R.string.web_app_new_or_edit_name_empty_tip, R.string.web_app_new_or_edit_name_too_short_tip}, order = 1)
    private TextEditableForm nameForm;

    @Backup
    @FormField(order = 4, viewType = 2, valueType = 1)
    @Validate(regex = "(.|\\s)+", message = R.string.web_app_new_or_edit_url_empty_tip, order = 2)
    private TextEditableForm urlForm;

    /**
     * Has no FormField, so it is not built like the text fields; its value is the fileKey text set
     * in attachIcon, and validation needs that text to be non-empty.
     */
    @Backup
    @Validate(regex = "(.|\\s)+", message = R.string.web_app_new_or_edit_icon_empty_tip, valueType = 1, order = 3)
    private TextImageNormalForm iconForm;

    private IsolatedFormButton deleteButton;

    @FormMethod(order = 1, type = FormUtils.EntityMethodType.BUILD)
    public Long buildVoId() {
        long voId;
        // Keeping an existing nonzero voId lets an edited entry keep its identity; new entries get
        // a freshly generated id.
        if (item != null && item.voId != 0) {
            voId = item.voId;
            AppLogger.info("webapp", "mData.voId=" + voId);
        } else {
            voId = WebAppStoreItemVo.IdConvertor.generateId();
            AppLogger.info("webapp", "WebAppStoreItemVo.Convertor.buildVoId=" + voId);
        }
        return voId;
    }

    @FormMethod(order = 2, type = FormUtils.EntityMethodType.BUILD)
    public Long buildServerId() {
        // Zero marks an entry not yet on the server, which the manage screen uses to decide
        // whether a deletion needs a server id.
        return item != null && item.serverId > 0 ? item.serverId : 0;
    }

    @FormMethod(order = 5, type = FormUtils.EntityMethodType.BUILD)
    public Attachment buildIcon() {
        // The attachment lives in the view's tag, set by attachIcon; it is null if no icon was
        // ever attached.
        return (Attachment) iconForm.getTag();
    }

    @FormMethod(order = 5, type = FormUtils.EntityMethodType.ATTACH)
    public void attachIcon(Object value) {
        // The tag is stored even when conversion fails, but the visible value and preview change
        // only when the picture has a non-empty fileKey, so the icon validation can still fail.
        iconForm.setTag(value);
        ImJsonParser.ImPictureOrFile picture = AttachmentConverter.toPictureOrFile((Attachment) value);
        if (picture != null && !TextUtils.isEmpty(picture.fileKey)) {
            iconForm.setValue(picture.fileKey);
            iconForm.setValueHint("");
            iconForm.setExtraIcon(getImageWorker(), picture.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.applyEnterAnimation(this);
    }

    @Override
    protected Intent parseIntent(Intent intent) {
        super.parseIntent(intent);
        // 0: new, 1: edit
        mode = intent.getIntExtra("extra_mode", 0);
        Parcelable data = intent.getParcelableExtra("extra_data");
        if (data != null) {
            item = (WebAppStoreItemVo) data;
        }
        if (item == null) {
            item = new WebAppStoreItemVo();
        }
        return intent;
    }

    @Override
    public void finish() {
        AndroidUtils.applyExitAnimation(this);
        super.finish();
    }

    @Override
    protected String getTitleText() {
        // setupPictureLayout is true in edit mode (mode 1), so the edit title is chosen there and
        // the new title otherwise.
        return setupPictureLayout() ? getString(R.string.web_app_edit_title) : getString(R.string.web_app_new_title);
    }

    @Override
    protected Object[] getLoadingArgs() {
        return new Object[]{TextView.class, R.string.cancel,
                TitleBar.separatorMarker,
                TextView.class, R.string.finish};
    }

    @Override
    protected Integer provideLayoutId() {
        return R.layout.activity_web_app_store_new_or_edit;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        nameForm = (TextEditableForm) findViewById(R.id.form_name);
        urlForm = (TextEditableForm) findViewById(R.id.form_url);
        iconForm = (TextImageNormalForm) findViewById(R.id.form_icon);
        iconForm.setValueVisible(false);
        deleteButton = (IsolatedFormButton) findViewById(R.id.form_delete);
        nameForm.setName(R.string.web_app_form_name);
        urlForm.setName(R.string.websites);
        iconForm.setName(R.string.web_app_form_icon);
        deleteButton.setText(getString(R.string.delete));
    }

    @Override
    protected void setupEmptyState() {
        super.setupEmptyState();
        // Delete is offered only in edit mode; in new mode the button is hidden.
        if (setupPictureLayout()) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem();
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        iconForm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 30840: request code for choosing an icon
                IntentLauncher.StoreNavigator.openWebAppIconChooser(WebAppStoreNewOrEditActivity.this, 30840, iconForm.getValue());
            }
        });

    }

    @Override
    protected void onFormDataReady(Object data) {
        // This is the item the form framework built from the fields and BUILD methods; the caller
        // reads it under the extra_return_data key.
        WebAppStoreItemVo item = (WebAppStoreItemVo) data;
        Intent intent = new Intent();
        intent.putExtra("extra_return_data", item);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void initViews() {
        finish();
    }

    @Override
    protected void onFormValid() {
        // Asks before leaving, with the message chosen by mode; yes finishes without calling
        // setResult, so the caller receives RESULT_CANCELED.
        final MoaAlertDialog dialog = new MoaAlertDialog.Builder(this).setMessage(setupPictureLayout() ? getString(R.string.cancel_new2) : getString(R.string.cancel_new3)).setPositiveText(getString(R.string.yes)).setNegativeText(getString(R.string.no)).create();
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected int getFormId() {
        return 0;
    }

    private boolean setupPictureLayout() {
        return mode == 1;
    }

    private void deleteItem() {
        Intent intent = new Intent();
        // Returns the item as it was received, not the edited form values, so the caller uses the
        // original serverId to record the deletion.
        intent.putExtra("extra_is_deleted", true);
        intent.putExtra("extra_return_data", item);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onDataReady() {
        super.onDataReady();
        // The received item, blank in new mode, is bound into the fields before initForm runs.
        bindFormField(item, 0);
        initForm();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30840) {
            // A cancelled chooser leaves the current icon unchanged.
            if (resultCode == RESULT_OK) {
                Attachment resultIcon = data.getParcelableExtra("extra_return_data");
                attachIcon(resultIcon);
            }
        }
    }
}
