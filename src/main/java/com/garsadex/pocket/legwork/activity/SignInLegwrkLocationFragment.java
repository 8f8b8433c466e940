/*
 * Handles signing in a field visit. It takes location fixes, gets the server time, shows that time
 * beside the address, lets the user pick a customer and saves a draft visit record.
 * locationCallback only stores the first fix; a later accepted fix is kept as location and starts
 * fetchServerTime, whose reply sets signTime and makes the address clickable. Results from the
 * customer list and the map screen come back through onCustomerPicked and applyLocationExtras.
 * confirmSignIn needs a location, a non-zero signTime and a positive customerSid before
 * saveLegwork posts the record, and the activity closes once the save succeeds.
 */
package com.garsadex.pocket.legwork.activity;

import com.garsadex.pocket.MoaApplication;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragment;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.location.AddressResolver;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.location.LocationAddress;

public class SignInLegwrkLocationFragment extends BaseFragment implements View.OnClickListener {
    /**
     * -1 means no customer chosen; confirmSignIn rejects any value of 0 or below.
     */
    public long customerSid = -1;
    private final String TAG = SignInLegwrkLocationFragment.class.getSimpleName();
    /**
     * Minimum gap after the repeat fix before another fix is accepted, measured from
     * lastLocateMillis.
     */
    private long locateIntervalMillis = 5000;
    private boolean located;

    private long signTime;
    private long lastLocateMillis;
    private LocationInfo location;
    /**
     * Counts calls to locationCallback; only the first call is treated as the reference fix.
     */
    private int locateCount;
    private Double lastLatitude;
    private Double lastLongitude;
    private OnLocatedCallback locationListener;

    private TextView addressView;
    private TextImageNormalForm customerField;
    private Button confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is only kept when the host implements OnLocatedCallback; it is what
        // locationCallback notifies on a repeat fix.
        if (context instanceof OnLocatedCallback) {
            locationListener = (OnLocatedCallback) context;
        } else {
            AppLogger.info(TAG, "context is not instanceof LocateWithoutCache");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_location_sign_in, container, false);

        customerField = (TextImageNormalForm) view.findViewById(R.id.sign_customer);
        addressView = (TextView) view.findViewById(R.id.sign_address_content);
        confirmButton = (Button) view.findViewById(R.id.button_confirm);

        // The address cannot be tapped until the server time has arrived; fetchServerTime attaches
        // the click listener then.
        addressView.setOnClickListener(null);

        customerField.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        return view;
    }

    /**
     * Changes the editable look and the click listener together, so a locked field cannot open the
     * customer list.
     */
    public void setCustomerEditable(boolean editableState) {
        if (editableState) {
            customerField.setEditable(true);
            customerField.setOnClickListener(this);
        } else {
            customerField.setEditable(false);
            customerField.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Trace: call 1 stores the coordinates and returns. On call 2, coordinates matching call 1 set
     * located, notify the host and return without keeping the fix; different ones are accepted at
     * once. On call 3, if located and less than 5000 ms have passed since lastLocateMillis, the
     * fix is dropped, otherwise it is accepted.
     */
    public void locationCallback(LocationInfo location, LocationAddress address) {
        ++locateCount;
        if (locateCount >= 2) {
            if (null != lastLatitude && null != lastLongitude) {
                // same position as the first fix: notify the host once and wait for another fix
                if (lastLatitude == location.latitude && lastLongitude == location.longitude && !located) {
                    located = true;
                    locationListener.onLocated();
                    return;
                }
                if (located && System.currentTimeMillis() - lastLocateMillis < locateIntervalMillis) {
                    return;
                }
            } else {
                AppLogger.info(TAG, "lastLat == null || lastLon == null while locateTimes = " + locateCount);
            }
            // An accepted fix replaces location, closes the activity's loading dialog, marks it as
            // locating and asks for the server time again, so each accepted fix refreshes
            // signTime.
            this.location = location;
            LegwrkLocationActivity activity = (LegwrkLocationActivity) getActivity();
            activity.dismissLoadingDialog();
            activity.locating = true;
            fetchServerTime();
        } else {
            // Only the first fix is stored here, so every later comparison is against it and not
            // against the previous fix.
            lastLatitude = location.latitude;
            lastLongitude = location.longitude;
        }
    }

    /**
     * The reply is moved onto the UI thread and ignored once the activity is gone or finishing. On
     * an error or a null time, signTime keeps its old value, so confirmSignIn will ask again while
     * it is still 0.
     */
    private void fetchServerTime() {
        LegWorkService.getServerTime(new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                if (!result.isError) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Long time = (Long) result.data;
                            if (time != null) {
                                signTime = time;
                                updateAddress(location);
                                addressView.setOnClickListener(SignInLegwrkLocationFragment.this);
                            }
                        }
                    });
                } else {
                    showToastRes(R.string.please_wait_fail_timing);
                }
            }
        });
    }

    /**
     * Resolves the address when info.address is empty; otherwise it shows info.addressWithoutProvince
     * directly. The resolved text is stored in addressWithoutProvince, not in address.
     */
    private void updateAddress(final LocationInfo info) {
        if (TextUtils.isEmpty(info.address)) {
            new AddressResolver(info.latitude, info.longitude).resolveAddress(getActivity(), new AddressResolver.AddressListener() {
                @Override
                public void onResolved(String address) {
                    // The address is resolved asynchronously, and getResources throws once the
                    // fragment is detached, so late replies are dropped.
                    if (!isAdded()) return;
                    addressView.setTextColor(getResources().getColor(R.color.public_link_text_color));
                    // The shown text is the formatted signTime, two spaces, then the address.
                    addressView.setText(DateUtils.format(signTime, DateUtils.TIME_PATTERN) + "  " + address);
                    if (info != null) {
                        info.addressWithoutProvince = address;
                    }
                }
            });
        } else {
            addressView.setTextColor(getResources().getColor(R.color.public_link_text_color));
            addressView.setText(DateUtils.format(signTime, DateUtils.TIME_PATTERN) + "  " + info.addressWithoutProvince);
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_customer:
                // The current position is passed only when a fix exists; otherwise the flag is
                // false and the position is null.
                IntentLauncher.CustomerNavigator.openCustomerListNearby(getActivity(), LegwrkLocationActivity.class,
                        location != null, location != null ? new MapPosition(location.latitude, location.longitude, location.addressWithoutProvince) : null, false, 1);
                break;
            case R.id.sign_address_content: {
                // Without a fix, 0, 0 and an empty address are sent.
                IntentLauncher.CommonNavigator.openLegworkRefreshMap(getActivity(), signTime, true, false, 2,
                        getString(R.string.title_visit_place), location != null ? location.longitude : 0d,
                        location != null ? location.latitude : 0d, location != null ? location.addressWithoutProvince : "");
            }
            break;
            case R.id.button_confirm:
                confirmSignIn();
                break;
            default:
                break;
        }
    }

    /**
     * The lookup runs on a new thread, and the result is applied on the UI thread. The local
     * customerSid shadows the field, which is written only when the customer is found. Any
     * exception is swallowed, so the earlier selection stays.
     */
    public void onCustomerPicked(Intent intent) {
        if (intent != null && intent.hasExtra("extra_customer_sid_selected")) {
            final long customerSid = intent.getLongExtra("extra_customer_sid_selected", 0);
            new Thread() {
                @Override
                public void run() {
                    try {
                        final Customer customer = new CustomerService().getCustomer(customerSid);
                        AndroidUtils.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                if (customer == null) {
                                    showToastRes(R.string.customer_not_visible_or_not_exist);
                                } else {
                                    customerField.setValue(customer.name);
                                    SignInLegwrkLocationFragment.this.customerSid = customerSid;
                                }
                            }
                        });
                    } catch (Exception ignored) {

                    }
                }

            }.start();
        }
    }

    public void applyLocationExtras(Intent data) {
        if (data != null) {
            String loc = data.getStringExtra("extra_legwork_location");
            // A time extra replaces signTime even when no location string arrives or no fix exists
            // yet.
            signTime = data.getLongExtra("extra_time", signTime);
            if (loc != null) {
                // "longitude,latitude[,address]"
                String[] split = loc.split(",");
                // Format is longitude first, e.g. "113.9,22.5,Main St" sets longitude 113.9,
                // latitude 22.5 and address "Main St". Values are applied only to an existing fix. A
                // non-numeric part makes parseDouble throw NumberFormatException.
                if (split != null && split.length >= 2 && location != null) {
                    ((LegwrkLocationActivity) getActivity()).locating = true;
                    location.longitude = Double.parseDouble(split[0]);
                    location.latitude = Double.parseDouble(split[1]);
                    if (split.length >= 3) {
                        location.addressWithoutProvince = split[2];
                    }
                    // The coordinates and address now come from the map result, so the shown text
                    // is refreshed from them.
                    updateAddress(location);
                }
            }
        }
    }

    /**
     * Checks run in this order: location, then time, then customer. A missing time also starts a
     * new fetch, but the user has to tap again once it arrives.
     */
    public void confirmSignIn() {
        if (location == null) {
            showCenterToastRes(R.string.please_wait_while_locating);
            return;
        }

        if (this.signTime == 0L) {
            showCenterToastRes(R.string.please_wait_while_timing);
            fetchServerTime();
            return;
        }

        if (customerSid <= 0) {
            showCenterToastRes(R.string.please_select_customer);
            return;
        }

        // The progress dialog is closed in saveLegwork's reply, whether the save failed or not.
        showProgressRes(R.string.save_now);
        saveLegwork();
    }

    private void saveLegwork() {
        LegWork work = buildLegWork();
        LegWorkService.addLegWork(work, new RequestSingleCallbackImpl() {
            @Override
            public void onSingleResult(ResultCallback.CallbackResult<?> result) {
                dismissProgress();
                Activity activity = getActivity();
                // The progress dialog is closed before this check, so it does not stay up when the
                // activity is already gone.
                if (activity == null) {
                    return;
                }
                if (!result.isError) {
                    activity.finish();
                } else {
                    new ErrorHandler().showError(activity, result.errorCode);
                }
            }
        });
    }

    /**
     * Reads location without a null check, so it relies on confirmSignIn having checked it. The
     * record is saved as a draft with one location count, and its creator is the current user id
     * as a string.
     */
    private LegWork buildLegWork() {
        LegWork legWork = new LegWork();
        legWork.createdBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
        legWork.lwtime = signTime;
        legWork.mapPosition = new MapPosition(location.latitude, location.longitude, location.addressWithoutProvince);
        legWork.customerId = customerSid;
        legWork.dataType = LegWork.DataType.DRAFT;
        legWork.locationTimes = 1;
        return legWork;
    }

    /**
     * This is the only place lastLocateMillis is set. While it is 0, the time since it is far
     * above 5000 ms, so no fix after the repeat fix is dropped.
     */
    public void setLastLocateMillis(long lastLocateMillis) {
        this.lastLocateMillis = lastLocateMillis;
    }

    /**
     * Both fields must be set before a click; the click closes the dialog and then finishes the
     * fragment's activity.
     */
    static class DismissAndFinishClickListener implements View.OnClickListener {
        MoaAlertDialog alertDialog;
        SignInLegwrkLocationFragment fragment;

        @Override
        public void onClick(final View view) {
            this.alertDialog.dismiss();
            this.fragment.getActivity().finish();
        }
    }
}
