/*
 * Shows a first-run screen where the user picks one option for each push tag, using a fixed set of
 * table rows whose spinner, row and border views are found by resource names ending in the tag's
 * index. onCreate loads the tag list and registers a local locale-change receiver. onCreateView
 * inflates the layout and calls initPushTagView, which binds each tag to its spinner, shows as
 * many rows as there are tags and hides the rest. Spinner selections are written straight into the
 * PushTag objects, and the OK button either hands the list to the host or saves it locally before
 * moving on. A locale change rebuilds the rows from settings and keeps earlier choices by tag id.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.push.NotificationsConstants;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.PushTag;
import jp.co.velralio.tamago.clicker.model.PushTagElement;
import jp.co.velralio.tamago.clicker.view.adapter.PushTagOptionArrayAdapter;
import jp.co.velralio.tamago.clicker.view.custom.PushTagSpinner;

/**
 * The hosting context must implement PushTagInitialSettingsFragmentCallback, which onAttach
 * enforces, and the OK button's clicks are routed to onClick through this class.
 */
public class PushTagInitialSettingsFragment extends Fragment implements OnClickListener {
    /**
     * sendPushTagList is called only when push is enabled, the network is available and the
     * settings still need showing. showNextActivity is called in every other path, including
     * straight from initPushTagView when there is nothing to show.
     */
    public interface PushTagInitialSettingsFragmentCallback  {
        void sendPushTagList(List<PushTag> pushTagList);
        void showNextActivity();
    }

    private final static String TAG = PushTagInitialSettingsFragment.class.getSimpleName();

    /**
     * All of these are resource names, resolved to ids at run time through ResourceUtils rather
     * than through generated R constants.
     */
    private final static String PUSHTAGINITIALSETTINGS_FRAGMENT_LAYOUT_ID = "zclicker_fragment_pushtaginitialsettings";
    private final static String PUSHTAGINITIALSETTINGS_TEXT_ID = "zclicker_pushtaginitialsettings_text";
    private final static String PUSHTAGINITIALSETTINGS_PUSHTAG_TABLELAYOUT_ID = "zclicker_pushtaginitialsettings_pushtag";
    private final static String PUSHTAGINITIALSETTINGS_OKBUTTON_ID = "zclicker_pushtaginitialsettings_okbutton";

    /**
     * These three names get the tag index appended before lookup, so tag 2 uses
     * "zclicker_spinner_pushtag" + 2. The spinner name without a suffix is also used as the item
     * layout for the adapter.
     */
    private final static String PUSHTAGINITIALSETTINGS_TABLEROW_ID = "zclicker_tablerow_pushtag";
    private final static String PUSHTAGINITIALSETTINGS_SPINNER_ID = "zclicker_spinner_pushtag";
    private final static String PUSHTAGINITIALSETTINGS_BORDER_ID = "zclicker_border_pushtag";

    private TableLayout pushTagLayout;
    private TextView pushTagText;
    private Button okButton;

    /**
     * Root view from onCreateView, kept so that updatePushTagsUI can rebind rows later. It is null
     * before the view exists, and in that case updatePushTagsUI returns early.
     */
    private View pushTagInitialSettingsFragment;
    private PushTagInitialSettingsFragmentCallback callback;

    /**
     * The spinner listeners mutate these PushTag objects in place, and onClick saves or sends this
     * same list.
     */
    private List<PushTag> pushTagList;
    private List<PushTagSpinner> pushTagSpinners;
    /**
     * Index of the spinner whose touch began, read back from the spinner's tag. It is -1 when no
     * spinner is being opened and is reset when a spinner closes.
     */
    private int openedSpinnerId = -1;

    /**
     * isPushEnabled is read once in onCreate. onBackgroundMode is true between onPause and
     * onResume.
     */
    private boolean isPushEnabled = false;
    private boolean onBackgroundMode = false;
    private PushTagInitialSettingsBroadcastReceiver pushTagInitialSettingsBroadcastReceiver;

    public PushTagInitialSettingsFragment() {
        this.pushTagSpinners = new ArrayList<PushTagSpinner>();
    }

    /**
     * When PushTagManager says the settings need not be shown, this only tells the host to move on
     * and leaves every row unbound.
     */
    private void initPushTagView(View view) {
        if (PushTagManager.sharedInstance().shouldShowPushTagSettings(getActivity()) == false) {
            if (this.callback != null) {
                this.callback.showNextActivity();
            }
            return;
        }

        // The list from the manager is the one the spinners edit and onClick later uses.
        this.pushTagList = PushTagManager.sharedInstance().getPushTagList();
        // Cleared so that spinnerDialogOpened only checks spinners bound in this pass.
        this.pushTagSpinners.clear();
        int pushTagSize = this.pushTagList.size();

        int i;
        for (i = 0; i < pushTagSize; i++) {
            final PushTag pushTag = this.pushTagList.get(i);

            // A missing spinner for index i skips binding, but the row and border visibility below
            // are still set for that index.
            final PushTagSpinner spinner = ((PushTagSpinner) view.findViewById(ResourceUtils.getResourceId(
                    this.getActivity(), PUSHTAGINITIALSETTINGS_SPINNER_ID + i, ResourceType.VIEW)));
            if (spinner != null) {
                PushTagOptionArrayAdapter spinnerArrayAdapter = new PushTagOptionArrayAdapter(this.getActivity(),
                        ResourceUtils.getResourceId(this.getActivity(), PUSHTAGINITIALSETTINGS_SPINNER_ID,
                                ResourceType.LAYOUT), pushTag.getOptions());
                spinnerArrayAdapter.init(pushTag.getTitle(), false);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_2);

                spinner.setAdapter(spinnerArrayAdapter);
                spinner.setPrompt(pushTag.getTitle().getDisplayName());

                // indexOfOptionId returns -1 when the saved option id matches no option, for
                // example "NONE" from updatePushTagsUI.
                int tagIndex = PushTagManager.indexOfOptionId(pushTag.getSelectedOptionId(), pushTag.getOptions());
                if (tagIndex == -1) {
                    // Left the first item selected.
                    tagIndex = 0;
                }

                // Copied into a final local so the posted Runnable can capture it.
                final int selectedIndex = tagIndex;
                spinner.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The spinner have finalized, reset the position to prevent from calling onItemSelected
                                spinner.setSelection(selectedIndex, false);
                            }
                        }
                );

                spinner.setOnItemSelectedListener(
                        new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The position maps directly into pushTag.getOptions(), because
                                // the adapter was built from that same list.
                                String selectedOptionId = pushTag.getOptions().get(position).getId();
                                pushTag.setSelectedOptionId(selectedOptionId);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                // Do nothing
                            }
                        }
                );

                // The index is stored autoboxed as an Integer and cast back in the touch listener
                // to identify this spinner.
                spinner.setTag(i);
                spinner.setOnTouchListener(
                        new OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                // On DOWN, if a spinner is already recorded and any dialog is
                                // open, the touch is consumed so a second dialog cannot open. For
                                // example, with spinner 0 open, touching spinner 1 finds
                                // openedSpinnerId 0 and an open dialog, so nothing happens.
                                // Otherwise this spinner is recorded.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    if (openedSpinnerId != -1) {
                                        if (spinnerDialogOpened() == true) {
                                            // do not open spinner dialog
                                            return true;
                                        }
                                    }

                                    openedSpinnerId = (Integer) spinner.getTag();
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // On UP the touch is consumed unless this spinner recorded the
                                    // DOWN and no dialog is open yet. This stops an UP whose DOWN
                                    // landed on another spinner from opening this one.
                                    if (openedSpinnerId != (Integer) spinner.getTag() || spinnerDialogOpened() == true) {
                                        // ignore the touch unless it belongs to the spinner being opened
                                        return true;
                                    }
                                }

                                // Returning false lets the spinner handle the event normally and
                                // open its dialog.
                                return false;
                            }
                        }
                );

                spinner.setSpinnerEventsListener(
                        new PushTagSpinner.OnSpinnerEventsListener() {
                            @Override
                            public void onSpinnerOpened() {
                            }

                            @Override
                            public void onSpinnerClosed() {
                                // Clearing the record lets the next DOWN on any spinner be
                                // accepted.
                                openedSpinnerId = -1;
                            }
                        });

                this.pushTagSpinners.add(spinner);
            }

            TableRow tableRow = ((TableRow) view.findViewById(ResourceUtils.getResourceId(this.getActivity(),
                    PUSHTAGINITIALSETTINGS_TABLEROW_ID + i, ResourceType.VIEW)));
            if (tableRow != null) {
                tableRow.setVisibility(View.VISIBLE);
            }

            // Border i sits below row i, so only rows before the last one show a border. With 3
            // tags, borders 0 and 1 are shown.
            if (i < pushTagSize - 1) {
                View border = view.findViewById(ResourceUtils.getResourceId(this.getActivity(),
                        PUSHTAGINITIALSETTINGS_BORDER_ID + i, ResourceType.VIEW));
                if (border != null) {
                    border.setVisibility(View.VISIBLE);
                }
            }
        }

        // Rows past the tag count, up to PUSH_TAG_MAX_SIZE, are hidden.
        for (i = pushTagSize; i < NotificationsConstants.PUSH_TAG_MAX_SIZE; i++) {
            TableRow tableRow = ((TableRow) view.findViewById(ResourceUtils.getResourceId(this.getActivity(),
                    PUSHTAGINITIALSETTINGS_TABLEROW_ID + i, ResourceType.VIEW)));
            if (tableRow != null) {
                tableRow.setVisibility(View.GONE);
            }
        }

        // Borders from index pushTagSize - 1 through 3 are hidden. With 3 tags this hides borders
        // 2 and 3, including the one under the last visible row.
        for (i = pushTagSize - 1; i < 4; i++) {
            View border = view.findViewById(ResourceUtils.getResourceId(this.getActivity(),
                    PUSHTAGINITIALSETTINGS_BORDER_ID + i, ResourceType.VIEW));
            if (border != null) {
                border.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true as soon as any bound spinner reports that its dialog is open.
     */
    private boolean spinnerDialogOpened() {
        for (PushTagSpinner spinner: this.pushTagSpinners) {
            if (spinner.isOpened() == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registered only with LocalBroadcastManager in onCreate, so it hears ACTION_LOCALE_CHANGED
     * only when it is broadcast inside the app.
     */
    class PushTagInitialSettingsBroadcastReceiver extends BroadcastReceiver {
        private PushTagInitialSettingsBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
                // While paused nothing is done here. onResume rebuilds instead if
                // LocalizationUtils still reports the change. Clearing the flag here stops
                // onResume from rebuilding a second time.
                if (onBackgroundMode == false) {
                    LocalizationUtils.sharedInstance().setLocaleChanged(false);
                    updatePushTagsUI();
                }
            }
        }
    }

    /**
     * Reloads tags from settings in the new language and carries each tag's previous selection
     * across by matching title ids. A tag that is new after the reload gets "NONE", which
     * initPushTagView shows as the first option.
     */
    private void updatePushTagsUI() {
        if (pushTagInitialSettingsFragment == null) {
            return;
        }

        List<PushTag> currentPushTagList;
        if (this.pushTagList != null) {
            // The old list is copied so its objects and selections can still be read after
            // pushTagList is replaced.
            currentPushTagList = new ArrayList<>(this.pushTagList);
        } else {
            currentPushTagList = null;
        }

        List<PushTag> newPushTagList = PushTagManager.sharedInstance().getPushTagListFromSettings(this.getActivity());
        this.pushTagList = null;
        if (newPushTagList != null) {
            this.pushTagList = new ArrayList<>(newPushTagList);
        }

        if (this.pushTagList != null) {
            for (PushTag pushTag: this.pushTagList) {
                int tagIndex = PushTagManager.indexOfPushTag(pushTag.getTitle().getId(), currentPushTagList);
                String selectedOptionId = "NONE";
                if (tagIndex != -1) {
                    PushTag currentTag = currentPushTagList.get(tagIndex);
                    selectedOptionId = currentTag.getSelectedOptionId();
                }
                pushTag.setSelectedOptionId(selectedOptionId);
            }
        }

        // Rebinds the spinners against the stored root view.
        this.initPushTagView(this.pushTagInitialSettingsFragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback fails here with a message naming the
        // context.
        try {
            this.callback = (PushTagInitialSettingsFragmentCallback)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PushTagInitialSettingsFragmentCallback");
        }
    }

    @Override
    public void onClick(View view) {
        // There are three paths. With push on and a network, the list is sent through the host, or
        // the host just moves on if the settings are no longer needed. With push on and no
        // network, the list is saved locally, queued as unsent, and the host moves on. With push
        // off, the list is only saved and the host moves on.
        if (view == this.okButton) {
            if (this.isPushEnabled == true) {
                if (NetworkUtil.isNetworkAvailable(this.getActivity()) == true) {
                    if (PushTagManager.sharedInstance().shouldShowPushTagSettings(this.getActivity()) == true) {
                        if (this.callback != null) {
                            this.callback.sendPushTagList(this.pushTagList);
                        }
                    } else {
                        this.callback.showNextActivity();
                    }
                } else {
                    PushTagManager.updateSavedPushTagList(this.getActivity(), this.pushTagList, null);
                    PushTagManager.sharedInstance();
                    PushTagManager.addToUnsentList(getActivity(), pushTagList);
                    this.callback.showNextActivity();
                }

            } else {
                PushTagManager.updateSavedPushTagList(this.getActivity(), this.pushTagList, null);
                this.callback.showNextActivity();
            }

            // Runs after whichever branch above was taken, so the flag is set even after the host
            // has been asked to move on.
            PushTagManager.setPushTagInitialSettingsAlreadySet(this.getActivity(), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, such as pushTagList and the receiver, across
        // configuration changes, and onCreate is not run again for it.
        this.setRetainInstance(true);

        this.isPushEnabled = BookmarkClicker.isPushEnabled(this.getActivity());
        // A copy of the manager's list. initPushTagView later replaces it with the manager's list
        // when it binds rows.
        this.pushTagList = new ArrayList<>(PushTagManager.sharedInstance().getPushTagList());

        pushTagInitialSettingsBroadcastReceiver = new PushTagInitialSettingsBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(pushTagInitialSettingsBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getResourceId(this.getActivity(),
                PUSHTAGINITIALSETTINGS_FRAGMENT_LAYOUT_ID, ResourceType.LAYOUT), container, false);
        this.pushTagInitialSettingsFragment = view;

        this.pushTagText = (TextView) view.findViewById(ResourceUtils.getResourceId(this.getActivity(),
                PUSHTAGINITIALSETTINGS_TEXT_ID, ResourceType.VIEW));
        this.pushTagLayout = (TableLayout) view.findViewById(ResourceUtils.getResourceId(this.getActivity(),
                PUSHTAGINITIALSETTINGS_PUSHTAG_TABLELAYOUT_ID, ResourceType.VIEW));
        // This runs before the OK button is looked up. Even when it sends the host to the next
        // screen, the view is still finished and returned.
        this.initPushTagView(this.pushTagInitialSettingsFragment);

        this.okButton = (Button) view.findViewById(ResourceUtils.getResourceId(this.getActivity(),
                PUSHTAGINITIALSETTINGS_OKBUTTON_ID, ResourceType.VIEW));
        this.okButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(pushTagInitialSettingsBroadcastReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the receiver ignore locale changes until onResume.
        onBackgroundMode = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        onBackgroundMode = false;

        // Catches a locale change that was flagged while paused and rebuilds once, clearing the
        // flag first.
        if (LocalizationUtils.sharedInstance().isLocaleChanged() == true) {
            LocalizationUtils.sharedInstance().setLocaleChanged(false);
            updatePushTagsUI();
        }
    }
}
